// Stand-in for the host's enum com.mojang.blaze3d.shaders.FogShape (Mojang): how fog distance is measured.
package com.mojang.blaze3d.shaders;

public enum FogShape {
    SPHERE,
    CYLINDER;

    /** The value the shaders' FogShape uniform takes. */
    public int getIndex() {
        return ordinal();
    }
}
