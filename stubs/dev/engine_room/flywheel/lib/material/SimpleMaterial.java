// Stand-in for the host's class dev.engine_room.flywheel.lib.material.SimpleMaterial (Flywheel): a material built from
// its settings.
package dev.engine_room.flywheel.lib.material;

import dev.engine_room.flywheel.api.material.CardinalLightingMode;
import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.material.Transparency;
import dev.engine_room.flywheel.api.material.WriteMask;

import net.minecraft.resources.ResourceLocation;

public record SimpleMaterial(ResourceLocation texture, boolean mipmap, boolean backfaceCulling,
        boolean ambientOcclusion, LightShaders light, CutoutShaders cutout, FogShaders fog, Transparency transparency,
        WriteMask writeMask, boolean useLight, boolean useOverlay, CardinalLightingMode cardinalLightingMode)
        implements Material {

    public static Builder builder() {
        return new Builder();
    }

    /** A builder starting from the settings of a simple material. */
    public static Builder builderOf(Material material) {
        Builder builder = new Builder();
        // Only a SimpleMaterial is copied in this stub, and any other material gives a builder
        // with the defaults, unlike Flywheel, which copies the settings of any material.
        if (material instanceof SimpleMaterial from) {
            builder.texture(from.texture).mipmap(from.mipmap).backfaceCulling(from.backfaceCulling)
                    .ambientOcclusion(from.ambientOcclusion).light(from.light).cutout(from.cutout).fog(from.fog)
                    .transparency(from.transparency).writeMask(from.writeMask).useLight(from.useLight)
                    .useOverlay(from.useOverlay).cardinalLightingMode(from.cardinalLightingMode);
        }
        return builder;
    }

    public static final class Builder {
        /**
         * No default texture here, so a build without texture() gives a null texture, while
         * Flywheel's builder starts from the block atlas.
         */
        private ResourceLocation texture;
        private boolean mipmap = true;
        private boolean backfaceCulling = true;
        private boolean ambientOcclusion = true;
        private LightShaders light = LightShaders.SMOOTH;
        private CutoutShaders cutout = CutoutShaders.OFF;
        private FogShaders fog = FogShaders.LINEAR;
        private Transparency transparency = Transparency.OPAQUE;
        private WriteMask writeMask = WriteMask.COLOR_DEPTH;
        private boolean useLight = true;
        private boolean useOverlay = true;
        private CardinalLightingMode cardinalLightingMode = CardinalLightingMode.ENTITY;

        public Builder texture(ResourceLocation texture) {
            this.texture = texture;
            return this;
        }

        public Builder mipmap(boolean mipmap) {
            this.mipmap = mipmap;
            return this;
        }

        public Builder backfaceCulling(boolean backfaceCulling) {
            this.backfaceCulling = backfaceCulling;
            return this;
        }

        public Builder ambientOcclusion(boolean ambientOcclusion) {
            this.ambientOcclusion = ambientOcclusion;
            return this;
        }

        public Builder light(LightShaders light) {
            this.light = light;
            return this;
        }

        public Builder cutout(CutoutShaders cutout) {
            this.cutout = cutout;
            return this;
        }

        public Builder fog(FogShaders fog) {
            this.fog = fog;
            return this;
        }

        public Builder transparency(Transparency transparency) {
            this.transparency = transparency;
            return this;
        }

        public Builder writeMask(WriteMask writeMask) {
            this.writeMask = writeMask;
            return this;
        }

        public Builder useLight(boolean useLight) {
            this.useLight = useLight;
            return this;
        }

        public Builder useOverlay(boolean useOverlay) {
            this.useOverlay = useOverlay;
            return this;
        }

        public Builder cardinalLightingMode(CardinalLightingMode cardinalLightingMode) {
            this.cardinalLightingMode = cardinalLightingMode;
            return this;
        }

        public SimpleMaterial build() {
            return new SimpleMaterial(texture, mipmap, backfaceCulling, ambientOcclusion, light, cutout, fog,
                    transparency, writeMask, useLight, useOverlay, cardinalLightingMode);
        }
    }
}
