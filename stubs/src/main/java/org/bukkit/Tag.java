// Stand-in of Paper/Bukkit for the console server: material tags.
package org.bukkit;

import standin.server.StandTag;

public interface Tag<T extends Keyed> extends Keyed {
    Tag<Material> DOORS = StandTag.materials("doors", m -> m.name().endsWith("_DOOR"));
    Tag<Material> REPLACEABLE = StandTag.materials("replaceable", Material::isReplaceableKind);

    boolean isTagged(T item);
}
