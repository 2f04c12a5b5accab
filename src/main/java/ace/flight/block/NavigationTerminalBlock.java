/*
 * Block for the navigation terminal, built on the profile-holder block's slot handling. It adds
 * three block-state properties and makes a NavigationTerminalBlockEntity for each placed block.
 * The block entity is what writes the frame, progress and enabled values later.
 */
package ace.flight.block;

import ace.flight.navigation.NavigationTerminalVisuals;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * The navigation terminal. Its state shows the screen's animation frame, the progress bar and
 * whether the terminal is enabled; the block entity keeps them up to date.
 */
public class NavigationTerminalBlock extends NavigationProfileHolderBlock {
    /**
     * Used by codec(); the block keeps no fields beyond its properties.
     */
    public static final MapCodec<NavigationTerminalBlock> CODEC = simpleCodec(NavigationTerminalBlock::new);
    /**
     * Frames run 0..FRAMES-1, so one value per frame.
     */
    public static final IntegerProperty ANIMATION_FRAME =
            IntegerProperty.create("animation_frame", 0, NavigationTerminalVisuals.FRAMES - 1);
    /**
     * Inclusive 0..PROGRESS_STEPS, which gives PROGRESS_STEPS + 1 values, the empty bar among
     * them.
     */
    public static final IntegerProperty PROGRESS =
            IntegerProperty.create("progress", 0, NavigationTerminalVisuals.PROGRESS_STEPS);
    public static final BooleanProperty ENABLED = BooleanProperty.create("enabled");

    public NavigationTerminalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A new terminal starts on frame 0, with no progress, disabled.
        registerDefaultState(defaultBlockState().setValue(ANIMATION_FRAME, 0).setValue(PROGRESS, 0)
                .setValue(ENABLED, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // All three must be added here, or the setValue calls in the constructor have no property
        // to set.
        builder.add(ANIMATION_FRAME, PROGRESS, ENABLED);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NavigationTerminalBlockEntity(pos, state);
    }
}
