/*
 * Builds a two-pane panel for managing whether a target player is trusted on owned portals. It has
 * a paged portal list on one side and, for the selected portal, a trust toggle on the other. The
 * view is rendered entirely from an Overview snapshot. Each interaction calls an Actions method
 * and passes the returned Result to PortalPanel.refresh.
 */
package at.pelnolin.vystormportals;

import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Core Panel view of the two-pane trust manager for owned portals. */
final class TrustPanel {
  static final String NAME = "portal-access";

  static Panel panel(PortalPanel.Text t, Overview o, Actions actions) {
    // Items are keyed by row id, so onSelect can cast the id back to String and pass it to choose.
    Ui.ListView list =
        ((Ui.ListView)
                Ui.list("trust-portals")
                    .empty(t.get("menu.empty"))
                    .items(
                        o.rows(),
                        row ->
                            Ui.listItem(row.id(), row.id())
                                .icon(Ui.item(row.trusted() ? Material.LIME_DYE : Material.GRAY_DYE))
                                .subtitle(
                                    t.get(
                                        row.publicAccess() ? "menu.public" : "menu.private")))
            .selected(o.selected() == null ? null : o.selected().id())
            .grow(2))
            .onSelect((PanelAction a, Object id) -> PortalPanel.refresh(a, actions.choose(a.player(), (String) id)));

    Ui.Box detail = (Ui.Box) Ui.col().grow(3);
    // With no selected row the detail column is added empty.
    if (o.selected() != null) {
      // The toggle handler captures r, so it always sets trust for the portal that was selected
      // when the panel was built.
      Row r = o.selected();
      detail.children(
          Ui.heading(r.id()),
          ((Ui.Section) Ui.section(t.get("panel.trust-title"))
              .list()
              .id("trust-settings"))
              .child(
                  Ui.toggle(
                          "trusted",
                          t.get("trust-menu.entry", "player", o.target()))
                      .description(t.get("panel.trust-help", "player", o.target()))
                      .value(r.trusted())
                      .onChange(
                          (a, value) ->
                              PortalPanel.refresh(
                                  a, actions.trust(a.player(), r.id(), (Boolean) value)))));
    }
    // The page index is shown 1-based. For example, page 0 of 3 reads as page 1 of 3.
    Panel panel =
        Panel.page(t.get("trust-menu.title", "player", o.target()))
            .subtitle(t.get("menu.title", "page", o.page() + 1, "pages", o.pages()))
            .icon(Ui.item(Material.ENDER_EYE))
            .size(Panel.Size.LARGE)
            .child(Ui.row().gap(8).children(list, detail));
    if (o.page() > 0) {
      panel.footer(
          Ui.button("previous")
              .label(t.get("menu.previous"))
              .ghost()
              .onClick(a -> PortalPanel.refresh(a, actions.page(a.player(), o.page() - 1))));
    }
    // Next appears only while another page remains. With page 2 and pages 3, 2 + 1 < 3 fails, so
    // no button is shown.
    if (o.page() + 1 < o.pages()) {
      panel.footer(
          Ui.button("next")
              .label(t.get("menu.next"))
              .ghost()
              .onClick(a -> PortalPanel.refresh(a, actions.page(a.player(), o.page() + 1))));
    }
    return panel.footer(
        Ui.button("close")
            .label(t.get("menu.close"))
            .ghost()
            .onClick(
                a -> {
                  // Closes the panel with a no-op follow-up, then reports success.
                  a.closeAndThen(p -> {});
                  return Result.ok();
                }));
  }

  record Row(String id, boolean trusted, boolean publicAccess) {}

  /**
   * The page field is zero-based, and pages is the total count.
   */
  record Overview(
      String target, List<Row> rows, Row selected, int page, int pages) {}

  /**
   * Each callback returns a Result that the panel passes to refresh to re-render.
   */
  interface Actions {
    Result choose(Player player, String id);

    Result page(Player player, int page);

    Result trust(Player player, String id, boolean trusted);
  }
}
