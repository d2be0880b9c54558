// Replacement of Vystorm Core for the console server: what opening a panel showed.
package Vystorm.vystorm_core.panel;

public enum PanelOpenResult { NONE, PANEL, FALLBACK }
