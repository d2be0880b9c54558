// Replacement of Vystorm Core for the console server: the outcome of registering a command label.
package Vystorm.vystorm_core.commands;

/** labelConflict: null when the plain label is ours, else who holds it (then only owner:label works). */
public record CommandRegistration(String labelConflict) {}
