// Stand-in for the host's class net.minecraft.client.renderer.RenderStateShard (Minecraft): one piece of GL state
// with its setup and clear steps. The shared shards carry no GL work in the stand-in.
package net.minecraft.client.renderer;

public class RenderStateShard {
    protected static final RenderStateShard RENDERTYPE_LIGHTNING_SHADER =
            new RenderStateShard("rendertype_lightning_shader", () -> {}, () -> {});
    protected static final RenderStateShard TRANSLUCENT_TRANSPARENCY =
            new RenderStateShard("translucent_transparency", () -> {}, () -> {});
    protected static final RenderStateShard COLOR_WRITE = new RenderStateShard("color_write", () -> {}, () -> {});
    protected static final RenderStateShard COLOR_DEPTH_WRITE =
            new RenderStateShard("color_depth_write", () -> {}, () -> {});
    protected static final RenderStateShard LEQUAL_DEPTH_TEST =
            new RenderStateShard("lequal_depth_test", () -> {}, () -> {});
    protected static final RenderStateShard NO_CULL = new RenderStateShard("no_cull", () -> {}, () -> {});

    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void setupRenderState() {
        setupState.run();
    }

    public void clearRenderState() {
        clearState.run();
    }

    @Override
    public String toString() {
        return name;
    }
}
