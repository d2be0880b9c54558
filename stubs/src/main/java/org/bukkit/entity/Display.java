// Stand-in of Paper/Bukkit for the console server: display entities.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
    void setBrightness(Brightness brightness);
    Brightness getBrightness();
    void setTransformation(Transformation transformation);
    Transformation getTransformation();

    final class Brightness {
        private final int blockLight, skyLight;

        public Brightness(int blockLight, int skyLight) { this.blockLight = blockLight; this.skyLight = skyLight; }
        public int getBlockLight() { return blockLight; }
        public int getSkyLight() { return skyLight; }
    }
}
