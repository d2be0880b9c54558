// Stand-in of Paper/Bukkit for the console server: translation, rotations and scale of a display entity.
package org.bukkit.util;

import org.joml.AxisAngle4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Transformation {
    private final Vector3f translation, scale;
    private final Quaternionf leftRotation, rightRotation;

    public Transformation(Vector3f translation, AxisAngle4f leftRotation, Vector3f scale, AxisAngle4f rightRotation) {
        this(translation, new Quaternionf(leftRotation), scale, new Quaternionf(rightRotation));
    }
    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = new Vector3f(translation); this.leftRotation = new Quaternionf(leftRotation);
        this.scale = new Vector3f(scale); this.rightRotation = new Quaternionf(rightRotation);
    }
    /**
     * Unlike Bukkit's toString, this one leaves out both rotations.
     */
    @Override public String toString() { return "Transformation{translation=" + translation + ", scale=" + scale + "}"; }
}
