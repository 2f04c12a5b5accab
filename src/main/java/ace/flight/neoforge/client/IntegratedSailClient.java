/*
 * Client-side hooks for the three integrated-sail copycat blocks. After model baking, every
 * block-state model and the inventory item model of each block is replaced in the baked map by an
 * IntegratedSailModel wrapping the baked original. Block and item color handlers are registered so
 * that tints come from the copied material rather than the sail itself. Both hooks run on the mod
 * event bus on the client only.
 */
package ace.flight.neoforge.client;

import ace.flight.neoforge.FlightBlocksNeoForge;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.decoration.copycat.CopycatBlock;
import com.simibubi.create.content.decoration.copycat.CopycatBlockEntity;
import com.simibubi.create.foundation.model.ModelSwapper;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtUtils;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

// Model/tint wrapping for the integrated-sail copycats.
@EventBusSubscriber(modid = "create_flight_control", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class IntegratedSailClient {
    @SubscribeEvent
    public static void models(ModelEvent.ModifyBakingResult event) {
        for (var block : List.of(
                FlightBlocksNeoForge.COPYCAT_INTEGRATED_SAIL_I,
                FlightBlocksNeoForge.COPYCAT_INTEGRATED_SAIL_II,
                FlightBlocksNeoForge.COPYCAT_INTEGRATED_SAIL_III
        )) {
            wrapModels(event.getModels(), ModelSwapper.getAllBlockStateModelLocations(block.get()));
            wrapModels(event.getModels(), List.of(new ModelResourceLocation(block.getId(), "inventory")));
        }
    }

    /**
     * Locations with no baked model are skipped, and models that are already IntegratedSailModel
     * are left as they are, so running this twice over the same map never nests wrappers.
     */
    static void wrapModels(Map<ModelResourceLocation, BakedModel> models, Iterable<ModelResourceLocation> locations) {
        for (var location : locations) {
            var original = models.get(location);
            if (original != null && !(original instanceof IntegratedSailModel)) {
                models.put(location, new IntegratedSailModel(original));
            }
        }
    }

    @SubscribeEvent
    @SuppressWarnings("deprecation")
    public static void itemColors(RegisterColorHandlersEvent.Item event) {
        // Returns -1, meaning no tint, when the stack has no block-entity data or its stored
        // material is the copycat base. Otherwise it asks the block color table for the material's
        // color with no level or position.
        event.register((stack, tint) -> {
            var data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
            if (data == null)
                return -1;
            var material = NbtUtils.readBlockState(
                    BuiltInRegistries.BLOCK.asLookup(),
                    data.copyTag().getCompound("Material")
            );
            if (AllBlocks.COPYCAT_BASE.has(material))
                return -1;
            return Minecraft.getInstance().getBlockColors().getColor(material, null, null, tint);
        }, FlightBlocksNeoForge.COPYCAT_INTEGRATED_SAIL_I_ITEM.get(), FlightBlocksNeoForge.COPYCAT_INTEGRATED_SAIL_II_ITEM.get(), FlightBlocksNeoForge.COPYCAT_INTEGRATED_SAIL_III_ITEM.get());
    }

    @SubscribeEvent
    public static void colors(RegisterColorHandlersEvent.Block event) {
        // Create's own copycat color handler; it is delegated to only after the block entity is
        // confirmed to hold a custom material.
        var materialColor = CopycatBlock.wrappedColor();
        event.register((state, level, pos, tint) -> {
                    // The material lives on the block entity, so both a level and a position are
                    // needed; without them, or with no custom material, the block is left
                    // untinted.
                    var copycat = level != null && pos != null
                            && level.getBlockEntity(pos) instanceof CopycatBlockEntity be
                            && be.hasCustomMaterial();
                    if (!copycat) {
                        return -1;
                    }
                    return materialColor.getColor(state, level, pos, tint);
                }, FlightBlocksNeoForge.COPYCAT_INTEGRATED_SAIL_I.get(), FlightBlocksNeoForge.COPYCAT_INTEGRATED_SAIL_II.get(), FlightBlocksNeoForge.COPYCAT_INTEGRATED_SAIL_III.get()
        );
    }
}
