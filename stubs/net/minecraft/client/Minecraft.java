// Stand-in for the host's class net.minecraft.client.Minecraft (Minecraft): the client. The stand-in client has no
// window; the host gives it its connection, level and player when it joins the server.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.Connection;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    @Nullable
    public LocalPlayer player;
    @Nullable
    public ClientLevel level;
    @Nullable
    public MultiPlayerGameMode gameMode = new MultiPlayerGameMode();
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final GameRenderer gameRenderer = new GameRenderer();
    @Nullable
    public Screen screen;
    /** What the player looks at, as the last tick's pick found it; null when nothing. */
    @Nullable
    public HitResult hitResult;
    private final Window window = new Window();
    @Nullable
    private Connection connection;
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final RenderTarget mainRenderTarget = new RenderTarget();
    private final ResourceManager resourceManager = new ResourceManager();
    private final BlockColors blockColors = BlockColors.createDefault();
    /**
     * Empty here; the game fills it with ItemColors.createDefault.
     */
    private final ItemColors itemColors = new ItemColors();
    private final ModelManager modelManager = new ModelManager();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(new BlockModelShaper(modelManager));
    private final SoundManager soundManager = new SoundManager();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public Window getWindow() {
        return window;
    }

    /** Shows a screen (null closes the open one), laid out for the window's GUI-scaled size. */
    public void setScreen(@Nullable Screen next) {
        // A null screen just closes here; the game instead opens the title screen when no level is
        // loaded or the death screen for a dead player, and posts NeoForge's ScreenEvent.Opening.
        if (screen != null) {
            screen.removed();
        }
        screen = next;
        if (next != null) {
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    @Nullable
    public Connection getConnection() {
        return connection;
    }

    public void setConnection(@Nullable Connection connection) {
        this.connection = connection;
    }

    /**
     * One client tick: the pick of what the player looks at, the open screen, the level's block entities, the sounds,
     * then ClientTickEvent.Post.
     */
    public void tick() {
        // The game's tick also ticks the game mode, entities, HUD and particles, and posts
        // ClientTickEvent.Pre first; only Post is posted here.
        gameRenderer.pick(1.0F);
        if (screen != null) {
            screen.tick();
        }
        if (level != null) {
            level.tickBlockEntities();
        }
        soundManager.tick(false);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public ItemColors getItemColors() {
        return itemColors;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }
}
