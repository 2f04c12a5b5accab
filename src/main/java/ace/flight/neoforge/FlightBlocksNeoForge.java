/*
 * Declares every registry entry of the mod as a static field on NeoForge DeferredRegisters, so the
 * holders exist once the class loads and are filled after register binds the registers to the mod
 * event bus. Entries the common code reads are wrapped with toHooks, which queues a PendingHook.
 * After each RegisterEvent, a lowest-priority listener hands every newly bound object to its
 * PlatformHooks field and drops that hook. Block entity types look up their blocks lazily inside
 * suppliers, so they rely on blocks being bound before block entity types are registered.
 */
package ace.flight.neoforge;

import ace.flight.block.AltitudeHoldBlockEntity;
import ace.flight.block.AngularVelocityCouplerBlockEntity;
import ace.flight.block.AttitudeDisplayBlockEntity;
import ace.flight.block.AttitudeHoldBlockEntity;
import ace.flight.block.CreativeFlightControlComputerBlockEntity;
import ace.flight.block.CreativeFlightControlComputerMenu;
import ace.flight.block.CreativeSmallSmartVectorThrusterBlock;
import ace.flight.block.CreativeSmallSmartVectorThrusterBlockEntity;
import ace.flight.block.DistanceCouplerBlockEntity;
import ace.flight.block.FlightDeviceBlock;
import ace.flight.block.HudProjectorBlockEntity;
import ace.flight.block.IntegratedSailBlock;
import ace.flight.block.IntegratedSailBlockEntity;
import ace.flight.block.IntegratedSailMenu;
import ace.flight.block.FlightControlComputerAfnMenu;
import ace.flight.block.FlightControlComputerBlock;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.block.FlightControlComputerMenu;
import ace.flight.block.FlightControlRedstoneProxyBlock;
import ace.flight.block.FlightControlRedstoneProxyBlockEntity;
import ace.flight.block.FlightControlRedstoneProxyMenu;
import ace.flight.block.MouseFlightControllerBlock;
import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.block.MouseFlightControllerMenu;
import ace.flight.block.NavigationProfileBuilderBlock;
import ace.flight.block.NavigationProfileBuilderBlockEntity;
import ace.flight.block.NavigationProfileBuilderMenu;
import ace.flight.block.NavigationTerminalBlock;
import ace.flight.block.NavigationTerminalBlockEntity;
import ace.flight.block.NavigationTerminalMenu;
import ace.flight.block.SmallSmartVectorIonThrusterBlockEntity;
import ace.flight.block.SmallSmartVectorThrusterBlockEntity;
import ace.flight.block.SmartVectorEngineExtensionBlock;
import ace.flight.block.SmartVectorThrusterBlock;
import ace.flight.block.SmartVectorThrusterBlockEntity;
import ace.flight.block.SmartVectorThrusterMenu;
import ace.flight.block.VelocityCouplerBlockEntity;
import ace.flight.item.CalculatorItem;
import ace.flight.item.FlightControlToolGunItem;
import ace.flight.neoforge.arrester.ArresterDeviceBlock;
import ace.flight.neoforge.arrester.ArresterDeviceBlockEntity;
import ace.flight.neoforge.arrester.DeviceMenu;
import ace.flight.neoforge.sonic.SonicBoomPhysicsHandler;
import ace.flight.platform.PlatformHooks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Registers the mod's blocks, items, block entity types, menu types and sounds, and hands the objects the
 * common code needs to PlatformHooks once they are registered. Each entry is one declaration, e.g.
 * {@code BLOCKS.registerBlock(..)}, or {@code toHooks(MENU_TYPES.register(..), type -> PlatformHooks.X = type)}
 * for an object the common code reads.
 */
public final class FlightBlocksNeoForge {
    /**
     * Namespace shared by every register below; each id is this namespace plus the path given to
     * its register call.
     */
    private static final String MOD_ID = "create_flight_control";
    /** Hands to PlatformHooks whose object is not registered yet. */
    private static final List<PendingHook<?, ?>> PENDING_HOOKS = new ArrayList<>();

    /**
     * These registers and PENDING_HOOKS sit above all entries because static fields initialize in
     * text order. A toHooks call placed above PENDING_HOOKS would add to a null list and fail
     * class loading.
     */
    static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MOD_ID);
    static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);
    /**
     * Block entity types and menu types use the plain registry-key form, since only blocks and
     * items have specialised register classes here.
     */
    static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MOD_ID);
    static final DeferredRegister<MenuType<?>> MENU_TYPES = DeferredRegister.create(Registries.MENU, MOD_ID);
    static final DeferredRegister<SoundEvent> SOUND_EVENTS = DeferredRegister.create(Registries.SOUND_EVENT, MOD_ID);
    /** The mod's sounds, each with its sounds.json entry; the boom is heard as far as it is sent. */
    public static final DeferredHolder<SoundEvent, SoundEvent> SMART_VECTOR_THRUSTER_RUNNING =
            SOUND_EVENTS.register("smart_vector_thruster_running", SoundEvent::createVariableRangeEvent);
    /**
     * The range is read from SonicBoomPhysicsHandler.RANGE when the supplier runs during sound
     * registration. It is passed as a float, the type createFixedRangeEvent takes.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SONIC_BOOM =
            SOUND_EVENTS.register("sonic_boom",
                    id -> SoundEvent.createFixedRangeEvent(id, (float) SonicBoomPhysicsHandler.RANGE));

    /**
     * Plain full-size thruster block; its block entity type and menu are registered further down
     * under the same path.
     */
    static final DeferredBlock<SmartVectorThrusterBlock> SMART_VECTOR_THRUSTER =
            BLOCKS.registerBlock("smart_vector_thruster", SmartVectorThrusterBlock::new,
                    BlockBehaviour.Properties.of());
    /**
     * The small and ion thrusters reuse the creative small thruster's block class and differ only
     * by the block entity constructor passed in.
     */
    static final DeferredBlock<CreativeSmallSmartVectorThrusterBlock> SMALL_SMART_VECTOR_THRUSTER =
            BLOCKS.registerBlock("small_smart_vector_thruster",
                    properties -> new CreativeSmallSmartVectorThrusterBlock(properties,
                            SmallSmartVectorThrusterBlockEntity::new), BlockBehaviour.Properties.of());
    static final DeferredBlock<CreativeSmallSmartVectorThrusterBlock> SMALL_SMART_VECTOR_ION_THRUSTER =
            BLOCKS.registerBlock("small_smart_vector_ion_thruster",
                    properties -> new CreativeSmallSmartVectorThrusterBlock(properties,
                            SmallSmartVectorIonThrusterBlockEntity::new), BlockBehaviour.Properties.of());
    /**
     * Uses the class's one-argument constructor, unlike the two variants above that pass a block
     * entity constructor.
     */
    static final DeferredBlock<CreativeSmallSmartVectorThrusterBlock> CREATIVE_SMALL_SMART_VECTOR_THRUSTER =
            BLOCKS.registerBlock("creative_small_smart_vector_thruster", CreativeSmallSmartVectorThrusterBlock::new,
                    BlockBehaviour.Properties.of());
    /**
     * The engine extension is the only block handed to PlatformHooks. Its hook runs at the end of
     * the block RegisterEvent.
     */
    static final DeferredBlock<SmartVectorEngineExtensionBlock> SMART_VECTOR_ENGINE_EXTENSION =
            toHooks(BLOCKS.registerBlock("smart_vector_engine_extension", SmartVectorEngineExtensionBlock::new,
                            BlockBehaviour.Properties.of()),
                    block -> PlatformHooks.SMART_VECTOR_ENGINE_EXTENSION_BLOCK = block);
    /**
     * registerSimpleBlockItem gives each block item the same path as its block and default item
     * properties.
     */
    static final DeferredItem<BlockItem> SMART_VECTOR_THRUSTER_ITEM =
            ITEMS.registerSimpleBlockItem(SMART_VECTOR_THRUSTER);
    static final DeferredItem<BlockItem> SMALL_SMART_VECTOR_THRUSTER_ITEM =
            ITEMS.registerSimpleBlockItem(SMALL_SMART_VECTOR_THRUSTER);
    static final DeferredItem<BlockItem> SMALL_SMART_VECTOR_ION_THRUSTER_ITEM =
            ITEMS.registerSimpleBlockItem(SMALL_SMART_VECTOR_ION_THRUSTER);
    static final DeferredItem<BlockItem> CREATIVE_SMALL_SMART_VECTOR_THRUSTER_ITEM =
            ITEMS.registerSimpleBlockItem(CREATIVE_SMALL_SMART_VECTOR_THRUSTER);
    /**
     * The nozzle and the navigation profile are plain Item instances with no behaviour of their
     * own; common code reaches them through their PlatformHooks fields.
     */
    static final DeferredItem<Item> SMART_VECTOR_THRUSTER_NOZZLE =
            toHooks(ITEMS.registerItem("smart_vector_thruster_nozzle", Item::new, new Item.Properties()),
                    item -> PlatformHooks.SMART_VECTOR_THRUSTER_NOZZLE_ITEM = item);
    static final DeferredItem<Item> NAVIGATION_PROFILE =
            toHooks(ITEMS.registerItem("navigation_profile", Item::new, new Item.Properties()),
                    item -> PlatformHooks.NAVIGATION_PROFILE_ITEM = item);
    /**
     * Each device below declares its block, its item, its block entity type and, where it has one,
     * its menu type. The registry events, not this text order, decide when each entry is filled.
     */
    static final DeferredBlock<NavigationTerminalBlock> NAVIGATION_TERMINAL =
            BLOCKS.registerBlock("navigation_terminal", NavigationTerminalBlock::new, BlockBehaviour.Properties.of());
    static final DeferredItem<BlockItem> NAVIGATION_TERMINAL_ITEM = ITEMS.registerSimpleBlockItem(NAVIGATION_TERMINAL);
    /**
     * The builder lambda runs only when block entity types are registered, after blocks, so
     * NAVIGATION_TERMINAL.get() finds a bound block. build(null) passes no data-fixer type.
     */
    static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NavigationTerminalBlockEntity>>
            NAVIGATION_TERMINAL_BE = toHooks(BLOCK_ENTITY_TYPES.register("navigation_terminal",
                            () -> BlockEntityType.Builder.of(NavigationTerminalBlockEntity::new,
                                    NAVIGATION_TERMINAL.get()).build(null)),
                    type -> PlatformHooks.NAVIGATION_TERMINAL_BE_TYPE = type);
    /**
     * Each menu type wraps the menu class's constructor as its supplier and is published to
     * PlatformHooks once bound.
     */
    static final DeferredHolder<MenuType<?>, MenuType<NavigationTerminalMenu>> NAVIGATION_TERMINAL_MENU =
            toHooks(MENU_TYPES.register("navigation_terminal", () -> new MenuType<>(NavigationTerminalMenu::new)),
                    type -> PlatformHooks.NAVIGATION_TERMINAL_MENU_TYPE = type);
    /**
     * Each thruster gets its own block entity type, valid for exactly one block.
     */
    static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SmartVectorThrusterBlockEntity>>
            SMART_VECTOR_THRUSTER_BE = toHooks(BLOCK_ENTITY_TYPES.register("smart_vector_thruster",
                            () -> BlockEntityType.Builder.of(SmartVectorThrusterBlockEntity::new,
                                    SMART_VECTOR_THRUSTER.get()).build(null)),
                    type -> PlatformHooks.SMART_VECTOR_THRUSTER_BE_TYPE = type);
    /**
     * The small thruster's type builds SmallSmartVectorThrusterBlockEntity, the same class its
     * block was given as a constructor above.
     */
    static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SmallSmartVectorThrusterBlockEntity>>
            SMALL_SMART_VECTOR_THRUSTER_BE = toHooks(BLOCK_ENTITY_TYPES.register("small_smart_vector_thruster",
                            () -> BlockEntityType.Builder.of(SmallSmartVectorThrusterBlockEntity::new,
                                    SMALL_SMART_VECTOR_THRUSTER.get()).build(null)),
                    type -> PlatformHooks.SMALL_SMART_VECTOR_THRUSTER_BE_TYPE = type);
    /**
     * Likewise, the ion thruster's type builds the ion block entity that its block was given.
     */
    static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SmallSmartVectorIonThrusterBlockEntity>>
            SMALL_SMART_VECTOR_ION_THRUSTER_BE = toHooks(BLOCK_ENTITY_TYPES.register("small_smart_vector_ion_thruster",
                            () -> BlockEntityType.Builder.of(SmallSmartVectorIonThrusterBlockEntity::new,
                                    SMALL_SMART_VECTOR_ION_THRUSTER.get()).build(null)),
                    type -> PlatformHooks.SMALL_SMART_VECTOR_ION_THRUSTER_BE_TYPE = type);
    /**
     * The creative small thruster's type lists only its own block, even though the small and ion
     * blocks share its block class.
     */
    static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CreativeSmallSmartVectorThrusterBlockEntity>>
            CREATIVE_SMALL_SMART_VECTOR_THRUSTER_BE = toHooks(BLOCK_ENTITY_TYPES.register(
                            "creative_small_smart_vector_thruster",
                            () -> BlockEntityType.Builder.of(CreativeSmallSmartVectorThrusterBlockEntity::new,
                                    CREATIVE_SMALL_SMART_VECTOR_THRUSTER.get()).build(null)),
                    type -> PlatformHooks.CREATIVE_SMALL_SMART_VECTOR_THRUSTER_BE_TYPE = type);
    /**
     * Among the thrusters, only the full-size one has a menu type.
     */
    static final DeferredHolder<MenuType<?>, MenuType<SmartVectorThrusterMenu>> SMART_VECTOR_THRUSTER_MENU =
            toHooks(MENU_TYPES.register("smart_vector_thruster", () -> new MenuType<>(SmartVectorThrusterMenu::new)),
                    type -> PlatformHooks.SMART_VECTOR_THRUSTER_MENU_TYPE = type);
    /**
     * Its item holder is public, unlike most entries, so code outside this package can reach it.
     */
    static final DeferredBlock<MouseFlightControllerBlock> MOUSE_FLIGHT_CONTROLLER =
            BLOCKS.registerBlock("mouse_flight_controller", MouseFlightControllerBlock::new,
                    BlockBehaviour.Properties.of());
    public static final DeferredItem<BlockItem> MOUSE_FLIGHT_CONTROLLER_ITEM =
            ITEMS.registerSimpleBlockItem(MOUSE_FLIGHT_CONTROLLER);
    static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MouseFlightControllerBlockEntity>>
            MOUSE_FLIGHT_CONTROLLER_BE = toHooks(BLOCK_ENTITY_TYPES.register("mouse_flight_controller",
                            () -> BlockEntityType.Builder.of(MouseFlightControllerBlockEntity::new,
                                    MOUSE_FLIGHT_CONTROLLER.get()).build(null)),
                    type -> PlatformHooks.MOUSE_FLIGHT_CONTROLLER_BE_TYPE = type);
    static final DeferredHolder<MenuType<?>, MenuType<MouseFlightControllerMenu>> MOUSE_FLIGHT_CONTROLLER_MENU =
            toHooks(MENU_TYPES.register("mouse_flight_controller",
                            () -> new MenuType<>(MouseFlightControllerMenu::new)),
                    type -> PlatformHooks.MOUSE_FLIGHT_CONTROLLER_MENU_TYPE = type);
    /**
     * The redstone proxy has a block, an item, a block entity type and a menu; only the type and
     * the menu reach PlatformHooks.
     */
    static final DeferredBlock<FlightControlRedstoneProxyBlock> REDSTONE_PROXY =
            BLOCKS.registerBlock("flight_control_redstone_proxy", FlightControlRedstoneProxyBlock::new,
                    BlockBehaviour.Properties.of());
    static final DeferredItem<BlockItem> REDSTONE_PROXY_ITEM = ITEMS.registerSimpleBlockItem(REDSTONE_PROXY);
    static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FlightControlRedstoneProxyBlockEntity>>
            REDSTONE_PROXY_BE = toHooks(BLOCK_ENTITY_TYPES.register("flight_control_redstone_proxy",
                            () -> BlockEntityType.Builder.of(FlightControlRedstoneProxyBlockEntity::new,
                                    REDSTONE_PROXY.get()).build(null)),
                    type -> PlatformHooks.REDSTONE_PROXY_BE_TYPE = type);
    static final DeferredHolder<MenuType<?>, MenuType<FlightControlRedstoneProxyMenu>> REDSTONE_PROXY_MENU =
            toHooks(MENU_TYPES.register("flight_control_redstone_proxy",
                            () -> new MenuType<>(FlightControlRedstoneProxyMenu::new)),
                    type -> PlatformHooks.REDSTONE_PROXY_MENU_TYPE = type);
    /**
     * This block entity constructor is given PlatformHooks.ATTITUDE_HOLD_BE_TYPE each time a block
     * entity is created. It therefore needs the hook below handed over first, which the
     * lowest-priority listener does at the end of the block entity type RegisterEvent.
     */
    static final DeferredBlock<FlightDeviceBlock> ATTITUDE_HOLD =
            BLOCKS.registerBlock("attitude_hold",
                    properties -> new FlightDeviceBlock(properties,
                            (pos, state) -> new AttitudeHoldBlockEntity(PlatformHooks.ATTITUDE_HOLD_BE_TYPE, pos,
                                    state)), BlockBehaviour.Properties.of());
    /**
     * Public, like the other hold and coupler items, so code outside this package can use it.
     */
    public static final DeferredItem<BlockItem> ATTITUDE_HOLD_ITEM = ITEMS.registerSimpleBlockItem(ATTITUDE_HOLD);
    /**
     * The same lambda is the type's factory. While the type is being built,
     * PlatformHooks.ATTITUDE_HOLD_BE_TYPE is still unset, but the lambda only reads it when a
     * block entity is made.
     */
    static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AttitudeHoldBlockEntity>> ATTITUDE_HOLD_BE =
            toHooks(BLOCK_ENTITY_TYPES.register("attitude_hold",
                            () -> BlockEntityType.Builder.of((pos, state) -> new AttitudeHoldBlockEntity(
                                            PlatformHooks.ATTITUDE_HOLD_BE_TYPE, pos, state),
                                    ATTITUDE_HOLD.get()).build(null)),
                    type -> PlatformHooks.ATTITUDE_HOLD_BE_TYPE = type);
    /**
     * Altitude hold, the couplers, the attitude display and the HUD projector share
     * FlightDeviceBlock and differ only by the block entity constructor they give it.
     */
    static final DeferredBlock<FlightDeviceBlock> ALTITUDE_HOLD =
            BLOCKS.registerBlock("altitude_hold",
                    properties -> new FlightDeviceBlock(properties, AltitudeHoldBlockEntity::new),
                    BlockBehaviour.Properties.of());
    public static final DeferredItem<BlockItem> ALTITUDE_HOLD_ITEM = ITEMS.registerSimpleBlockItem(ALTITUDE_HOLD);
    /**
     * Unlike attitude hold, these factories are plain constructor references, passed unchanged to
     * both the block and the type.
     */
    static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AltitudeHoldBlockEntity>> ALTITUDE_HOLD_BE =
            toHooks(BLOCK_ENTITY_TYPES.register("altitude_hold",
                            () -> BlockEntityType.Builder.of(AltitudeHoldBlockEntity::new,
                                    ALTITUDE_HOLD.get()).build(null)),
                    type -> PlatformHooks.ALTITUDE_HOLD_BE_TYPE = type);
    static final DeferredBlock<FlightDeviceBlock> VELOCITY_COUPLER =
            BLOCKS.registerBlock("velocity_coupler",
                    properties -> new FlightDeviceBlock(properties, VelocityCouplerBlockEntity::new),
                    BlockBehaviour.Properties.of());
    public static final DeferredItem<BlockItem> VELOCITY_COUPLER_ITEM = ITEMS.registerSimpleBlockItem(VELOCITY_COUPLER);
    static final DeferredHolder<BlockEntityType<?>, BlockEntityType<VelocityCouplerBlockEntity>> VELOCITY_COUPLER_BE =
            toHooks(BLOCK_ENTITY_TYPES.register("velocity_coupler",
                            () -> BlockEntityType.Builder.of(VelocityCouplerBlockEntity::new,
                                    VELOCITY_COUPLER.get()).build(null)),
                    type -> PlatformHooks.VELOCITY_COUPLER_BE_TYPE = type);
    static final DeferredBlock<FlightDeviceBlock> DISTANCE_COUPLER =
            BLOCKS.registerBlock("distance_coupler",
                    properties -> new FlightDeviceBlock(properties, DistanceCouplerBlockEntity::new),
                    BlockBehaviour.Properties.of());
    public static final DeferredItem<BlockItem> DISTANCE_COUPLER_ITEM = ITEMS.registerSimpleBlockItem(DISTANCE_COUPLER);
    static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DistanceCouplerBlockEntity>> DISTANCE_COUPLER_BE =
            toHooks(BLOCK_ENTITY_TYPES.register("distance_coupler",
                            () -> BlockEntityType.Builder.of(DistanceCouplerBlockEntity::new,
                                    DISTANCE_COUPLER.get()).build(null)),
                    type -> PlatformHooks.DISTANCE_COUPLER_BE_TYPE = type);
    static final DeferredBlock<FlightDeviceBlock> ANGULAR_VELOCITY_COUPLER =
            BLOCKS.registerBlock("angular_velocity_coupler",
                    properties -> new FlightDeviceBlock(properties, AngularVelocityCouplerBlockEntity::new),
                    BlockBehaviour.Properties.of());
    public static final DeferredItem<BlockItem> ANGULAR_VELOCITY_COUPLER_ITEM =
            ITEMS.registerSimpleBlockItem(ANGULAR_VELOCITY_COUPLER);
    static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AngularVelocityCouplerBlockEntity>>
            ANGULAR_VELOCITY_COUPLER_BE = toHooks(BLOCK_ENTITY_TYPES.register("angular_velocity_coupler",
                            () -> BlockEntityType.Builder.of(AngularVelocityCouplerBlockEntity::new,
                                    ANGULAR_VELOCITY_COUPLER.get()).build(null)),
                    type -> PlatformHooks.ANGULAR_VELOCITY_COUPLER_BE_TYPE = type);
    /**
     * The attitude display and HUD projector items stay package-private, unlike the hold and
     * coupler items above.
     */
    static final DeferredBlock<FlightDeviceBlock> ATTITUDE_DISPLAY =
            BLOCKS.registerBlock("attitude_display",
                    properties -> new FlightDeviceBlock(properties, AttitudeDisplayBlockEntity::new),
                    BlockBehaviour.Properties.of());
    static final DeferredItem<BlockItem> ATTITUDE_DISPLAY_ITEM = ITEMS.registerSimpleBlockItem(ATTITUDE_DISPLAY);
    static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AttitudeDisplayBlockEntity>> ATTITUDE_DISPLAY_BE =
            toHooks(BLOCK_ENTITY_TYPES.register("attitude_display",
                            () -> BlockEntityType.Builder.of(AttitudeDisplayBlockEntity::new,
                                    ATTITUDE_DISPLAY.get()).build(null)),
                    type -> PlatformHooks.ATTITUDE_DISPLAY_BE_TYPE = type);
    static final DeferredBlock<FlightDeviceBlock> HUD_PROJECTOR =
            BLOCKS.registerBlock("hud_projector",
                    properties -> new FlightDeviceBlock(properties, HudProjectorBlockEntity::new),
                    BlockBehaviour.Properties.of());
    static final DeferredItem<BlockItem> HUD_PROJECTOR_ITEM = ITEMS.registerSimpleBlockItem(HUD_PROJECTOR);
    static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HudProjectorBlockEntity>> HUD_PROJECTOR_BE =
            toHooks(BLOCK_ENTITY_TYPES.register("hud_projector",
                            () -> BlockEntityType.Builder.of(HudProjectorBlockEntity::new,
                                    HUD_PROJECTOR.get()).build(null)),
                    type -> PlatformHooks.HUD_PROJECTOR_BE_TYPE = type);

    static final DeferredBlock<FlightControlComputerBlock> FLIGHT_CONTROL_COMPUTER =
            BLOCKS.registerBlock("flight_control_computer", FlightControlComputerBlock::new,
                    BlockBehaviour.Properties.of());
    /**
     * The creative computer uses the same block class with true as its second argument. It gets a
     * separate block entity type and a separate menu.
     */
    static final DeferredBlock<FlightControlComputerBlock> CREATIVE_FLIGHT_CONTROL_COMPUTER =
            BLOCKS.registerBlock("creative_flight_control_computer",
                    properties -> new FlightControlComputerBlock(properties, true), BlockBehaviour.Properties.of());
    /**
     * Each computer block gets its own simple block item.
     */
    static final DeferredItem<BlockItem> FLIGHT_CONTROL_COMPUTER_ITEM =
            ITEMS.registerSimpleBlockItem(FLIGHT_CONTROL_COMPUTER);
    static final DeferredItem<BlockItem> CREATIVE_FLIGHT_CONTROL_COMPUTER_ITEM =
            ITEMS.registerSimpleBlockItem(CREATIVE_FLIGHT_CONTROL_COMPUTER);
    /**
     * The two computer types each list only their own block.
     */
    static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FlightControlComputerBlockEntity>>
            FLIGHT_CONTROL_COMPUTER_BE = toHooks(BLOCK_ENTITY_TYPES.register("flight_control_computer",
                            () -> BlockEntityType.Builder.of(FlightControlComputerBlockEntity::new,
                                    FLIGHT_CONTROL_COMPUTER.get()).build(null)),
                    type -> PlatformHooks.FLIGHT_CONTROL_COMPUTER_BE_TYPE = type);
    /**
     * Builds CreativeFlightControlComputerBlockEntity, a different class from the normal
     * computer's, and only for the creative block.
     */
    static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CreativeFlightControlComputerBlockEntity>>
            CREATIVE_FLIGHT_CONTROL_COMPUTER_BE = toHooks(BLOCK_ENTITY_TYPES.register(
                            "creative_flight_control_computer",
                            () -> BlockEntityType.Builder.of(CreativeFlightControlComputerBlockEntity::new,
                                    CREATIVE_FLIGHT_CONTROL_COMPUTER.get()).build(null)),
                    type -> PlatformHooks.CREATIVE_FLIGHT_CONTROL_COMPUTER_BE_TYPE = type);
    static final DeferredHolder<MenuType<?>, MenuType<FlightControlComputerMenu>> FLIGHT_CONTROL_COMPUTER_MENU =
            toHooks(MENU_TYPES.register("flight_control_computer",
                            () -> new MenuType<>(FlightControlComputerMenu::new)),
                    type -> PlatformHooks.FLIGHT_CONTROL_COMPUTER_MENU_TYPE = type);
    /**
     * A further menu type, registered under its own path and hook, alongside the computer's main
     * menu.
     */
    static final DeferredHolder<MenuType<?>, MenuType<FlightControlComputerAfnMenu>> FLIGHT_CONTROL_COMPUTER_AFN_MENU =
            toHooks(MENU_TYPES.register("flight_control_computer_afn",
                            () -> new MenuType<>(FlightControlComputerAfnMenu::new)),
                    type -> PlatformHooks.FLIGHT_CONTROL_COMPUTER_AFN_MENU_TYPE = type);
    /**
     * The creative computer has its own menu type, apart from the two above.
     */
    static final DeferredHolder<MenuType<?>, MenuType<CreativeFlightControlComputerMenu>>
            CREATIVE_FLIGHT_CONTROL_COMPUTER_MENU = toHooks(MENU_TYPES.register("creative_flight_control_computer",
                            () -> new MenuType<>(CreativeFlightControlComputerMenu::new)),
                    type -> PlatformHooks.CREATIVE_FLIGHT_CONTROL_COMPUTER_MENU_TYPE = type);
    /**
     * The profile builder follows the same block, item, type and menu pattern as the terminal
     * above.
     */
    static final DeferredBlock<NavigationProfileBuilderBlock> NAVIGATION_PROFILE_BUILDER =
            BLOCKS.registerBlock("navigation_profile_builder", NavigationProfileBuilderBlock::new,
                    BlockBehaviour.Properties.of());
    static final DeferredItem<BlockItem> NAVIGATION_PROFILE_BUILDER_ITEM =
            ITEMS.registerSimpleBlockItem(NAVIGATION_PROFILE_BUILDER);
    static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NavigationProfileBuilderBlockEntity>>
            NAVIGATION_PROFILE_BUILDER_BE = toHooks(BLOCK_ENTITY_TYPES.register("navigation_profile_builder",
                            () -> BlockEntityType.Builder.of(NavigationProfileBuilderBlockEntity::new,
                                    NAVIGATION_PROFILE_BUILDER.get()).build(null)),
                    type -> PlatformHooks.NAVIGATION_PROFILE_BUILDER_BE_TYPE = type);
    static final DeferredHolder<MenuType<?>, MenuType<NavigationProfileBuilderMenu>> NAVIGATION_PROFILE_BUILDER_MENU =
            toHooks(MENU_TYPES.register("navigation_profile_builder",
                            () -> new MenuType<>(NavigationProfileBuilderMenu::new)),
                    type -> PlatformHooks.NAVIGATION_PROFILE_BUILDER_MENU_TYPE = type);
    /**
     * The three sail blocks differ only by the integer 1, 2 or 3 given to IntegratedSailBlock.
     */
    public static final DeferredBlock<IntegratedSailBlock> COPYCAT_INTEGRATED_SAIL_I =
            BLOCKS.registerBlock("copycat_integrated_sail_i", properties -> new IntegratedSailBlock(properties, 1),
                    BlockBehaviour.Properties.of());
    public static final DeferredBlock<IntegratedSailBlock> COPYCAT_INTEGRATED_SAIL_II =
            BLOCKS.registerBlock("copycat_integrated_sail_ii", properties -> new IntegratedSailBlock(properties, 2),
                    BlockBehaviour.Properties.of());
    public static final DeferredBlock<IntegratedSailBlock> COPYCAT_INTEGRATED_SAIL_III =
            BLOCKS.registerBlock("copycat_integrated_sail_iii", properties -> new IntegratedSailBlock(properties, 3),
                    BlockBehaviour.Properties.of());
    /**
     * Each sail block has its own public item.
     */
    public static final DeferredItem<BlockItem> COPYCAT_INTEGRATED_SAIL_I_ITEM =
            ITEMS.registerSimpleBlockItem(COPYCAT_INTEGRATED_SAIL_I);
    public static final DeferredItem<BlockItem> COPYCAT_INTEGRATED_SAIL_II_ITEM =
            ITEMS.registerSimpleBlockItem(COPYCAT_INTEGRATED_SAIL_II);
    public static final DeferredItem<BlockItem> COPYCAT_INTEGRATED_SAIL_III_ITEM =
            ITEMS.registerSimpleBlockItem(COPYCAT_INTEGRATED_SAIL_III);
    /**
     * One block entity type covers all three sail blocks, so all three must be bound before this
     * supplier runs. It is registered under the shared path copycat_integrated_sail.
     */
    static final DeferredHolder<BlockEntityType<?>, BlockEntityType<IntegratedSailBlockEntity>> INTEGRATED_SAIL_BE =
            toHooks(BLOCK_ENTITY_TYPES.register("copycat_integrated_sail",
                            () -> BlockEntityType.Builder.of(IntegratedSailBlockEntity::new,
                                    COPYCAT_INTEGRATED_SAIL_I.get(), COPYCAT_INTEGRATED_SAIL_II.get(),
                                    COPYCAT_INTEGRATED_SAIL_III.get()).build(null)),
                    type -> PlatformHooks.INTEGRATED_SAIL_BE_TYPE = type);
    /**
     * A single menu type serves all three sails.
     */
    static final DeferredHolder<MenuType<?>, MenuType<IntegratedSailMenu>> INTEGRATED_SAIL_MENU =
            toHooks(MENU_TYPES.register("integrated_sail", () -> new MenuType<>(IntegratedSailMenu::new)),
                    type -> PlatformHooks.INTEGRATED_SAIL_MENU_TYPE = type);
    /**
     * The tool gun and the calculator use registerItem with a factory, and both get properties
     * with stacksTo(1).
     */
    static final DeferredItem<FlightControlToolGunItem> FLIGHT_CONTROL_TOOL_GUN =
            ITEMS.registerItem("flight_control_tool_gun", FlightControlToolGunItem::new,
                    new Item.Properties().stacksTo(1));
    /**
     * This is the item class CalculatorInteractions checks for on block clicks.
     */
    static final DeferredItem<CalculatorItem> CALCULATOR =
            ITEMS.registerItem("calculator", CalculatorItem::new, new Item.Properties().stacksTo(1));
    /**
     * The arrester device classes live in the arrester package; its menu class is DeviceMenu,
     * registered under the arrester_device path.
     */
    static final DeferredBlock<ArresterDeviceBlock> ARRESTER_DEVICE =
            BLOCKS.registerBlock("arrester_device", ArresterDeviceBlock::new, BlockBehaviour.Properties.of());
    static final DeferredItem<BlockItem> ARRESTER_DEVICE_ITEM = ITEMS.registerSimpleBlockItem(ARRESTER_DEVICE);
    static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ArresterDeviceBlockEntity>> ARRESTER_DEVICE_BE =
            toHooks(BLOCK_ENTITY_TYPES.register("arrester_device",
                            () -> BlockEntityType.Builder.of(ArresterDeviceBlockEntity::new,
                                    ARRESTER_DEVICE.get()).build(null)),
                    type -> PlatformHooks.ARRESTER_DEVICE_BE_TYPE = type);
    static final DeferredHolder<MenuType<?>, MenuType<DeviceMenu>> ARRESTER_DEVICE_MENU =
            toHooks(MENU_TYPES.register("arrester_device", () -> new MenuType<>(DeviceMenu::new)),
                    type -> PlatformHooks.ARRESTER_DEVICE_MENU_TYPE = type);

    private FlightBlocksNeoForge() {
    }

    /**
     * Binds each register to the bus it is given. It must be called once with the mod event bus
     * before registration starts, or the holders above never bind.
     */
    public static void register(IEventBus modEventBus) {
        // The order of these calls does not set registration order; each register fills its
        // entries during its own registry's event.
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITY_TYPES.register(modEventBus);
        MENU_TYPES.register(modEventBus);
        // The listener added next fires once for each registry's RegisterEvent. removeIf drops
        // every hook whose holder is now bound, so each hook runs exactly once, and hooks whose
        // registry has not fired yet wait. Example: after the menu registry's event, every menu
        // holder is bound, so those hooks run and leave the list.
        SOUND_EVENTS.register(modEventBus);
        // LOWEST runs after the registers above have filled and bound this registry's entries.
        modEventBus.addListener(EventPriority.LOWEST,
                (RegisterEvent event) -> PENDING_HOOKS.removeIf(PendingHook::handOver));
    }

    /** Passes the holder's object to hook right after the object's registration. */
    static <R, T extends R, H extends DeferredHolder<R, T>> H toHooks(H holder, Consumer<? super T> hook) {
        // Hooks queue in declaration order and, within each registry event, are handed over in
        // that order.
        PENDING_HOOKS.add(new PendingHook<>(holder, hook));
        return holder;
    }

    /**
     * Pairs a holder with the hook that publishes its object; both are fixed where the entry is
     * declared.
     */
    private record PendingHook<R, T extends R>(DeferredHolder<R, T> holder, Consumer<? super T> hook) {
        /**
         * Returns true only after the hook has run, which is what lets removeIf drop it. get is
         * called only once isBound is true, since an unbound holder has no object to give.
         */
        boolean handOver() {
            if (!holder.isBound()) {
                return false;
            }
            // The hook is the field assignment written at the declaration, for example type ->
            // PlatformHooks.NAVIGATION_TERMINAL_BE_TYPE = type.
            hook.accept(holder.get());
            return true;
        }
    }
}
