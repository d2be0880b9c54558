// Stand-in of Paper/Bukkit for the console server: display entities.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
    void setBrightness(Brightness brightness);
    void setTransformation(Transformation transformation);

    final class Brightness {
        private final int blockLight, skyLight;

        public Brightness(int blockLight, int skyLight) { this.blockLight = blockLight; this.skyLight = skyLight; }
    }
}
