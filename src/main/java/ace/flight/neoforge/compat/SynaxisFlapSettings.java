/*
 * Reads compact flap settings from NBT and connects the flap's min angle, max angle and control
 * mode to an external state, command and UI framework that is reached only through reflection. Api
 * looks up that framework's classes, methods and key objects once, when Holder is first touched.
 * Each public method fetches Api and calls through invoke. defineState binds state fields to the
 * flap, defineCommands registers server-side handlers that write those fields, and defineUi lays
 * out a page whose controls point at the same command keys. visiblePages hides that page when a
 * flap is not usable.
 */
package ace.flight.neoforge.compat;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.control.ActuatorControlMode;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Bridges the optional Synaxis UI API through reflection, without importing it
 * directly.
 */
public final class SynaxisFlapSettings {
    /**
     * Page name shared by defineUi, which creates the page, and visiblePages, which filters it
     * out, so both stay in step.
     */
    public static final String PAGE = "cfc_flap_limits";
    /**
     * Prefix for every translation key built here; for example, controlModeLabel turns SMART into
     * TEXT + "mode.smart".
     */
    private static final String TEXT = "gui.create_flight_control.synaxis_flap.";

    private SynaxisFlapSettings() {}

    /**
     * A stored mode name takes priority over the rotation flag; with neither key present the
     * result is SMART.
     */
    public static ActuatorControlMode readControlMode(CompoundTag tag) {
        if (tag.contains("cfc_flap_control_mode")) {
            return ActuatorControlMode.fromSerializedName(tag.getString("cfc_flap_control_mode"));
        }
        // Without a stored mode, a false rotation flag selects player control.
        return tag.contains("cfc_flap_control_rotation", Tag.TAG_BYTE)
                && !tag.getBoolean("cfc_flap_control_rotation")
                ? ActuatorControlMode.PLAYER
                : ActuatorControlMode.SMART;
    }

    /**
     * Both ends must be present as numeric tags, otherwise the default range is used as a whole
     * rather than mixing one stored end with one default end.
     */
    public static SynaxisFlapCommand.Range readRange(CompoundTag tag) {
        if (!tag.contains("cfc_flap_min", Tag.TAG_ANY_NUMERIC)
                || !tag.contains("cfc_flap_max", Tag.TAG_ANY_NUMERIC)) {
            return SynaxisFlapCommand.DEFAULT_RANGE;
        }
        // An IllegalArgumentException from the Range constructor, for a pair it refuses, also
        // falls back to the default range.
        try {
            return new SynaxisFlapCommand.Range(
                    tag.getDouble("cfc_flap_min"),
                    tag.getDouble("cfc_flap_max"));
        } catch (IllegalArgumentException invalid) {
            return SynaxisFlapCommand.DEFAULT_RANGE;
        }
    }

    /**
     * Defines the min, max and mode state fields. The flap must also implement SynaxisFlapBridge,
     * or a cast fails: when the mode field is bound, and at write time for the angles.
     */
    public static void defineState(IFCCFlapBearing flap, Object builder) {
        // The first access builds Api inside Holder's static initializer, so a missing or
        // mismatched framework surfaces here as an initializer error rather than as a plain
        // IllegalStateException.
        Api api = Holder.API;
        // Runs once for min and once for max with identical field setup; only the key, getter and
        // setter differ.
        for (boolean min : new boolean[] {true, false}) {
            Object definition = invoke(api.field, builder, min ? api.min : api.max);
            invoke(api.editable, definition);
            // The varargs parameter of sync must be passed as an explicit empty SyncTarget array,
            // because reflective invoke does not pack varargs.
            invoke(api.sync, definition, api.uiSync, api.emptySyncArray);
            invoke(api.syncApply, definition, api.replicaOnly);
            // Accepts only finite, non-null values from -180 to 180 inclusive, so 200.0 or NaN is
            // rejected.
            invoke(api.validate, definition, (Predicate<Double>) value ->
                    value != null && Double.isFinite(value) && value >= -180.0D && value <= 180.0D);
            Supplier<Double> getter = min ? flap::getFCCFlapMinTargetAngleDeg : flap::getFCCFlapMaxTargetAngleDeg;
            // Both ends are written together, and the other end is read from the flap at call
            // time; setting min to 10 while max is 45 calls cfc$setFlapRange(10, 45).
            Consumer<Double> setter = value -> ((SynaxisFlapBridge) flap).cfc$setFlapRange(
                    min ? value : flap.getFCCFlapMinTargetAngleDeg(),
                    min ? flap.getFCCFlapMaxTargetAngleDeg() : value);
            invoke(api.bind, definition, getter, setter);
        }
        Object mode = invoke(api.field, builder, api.mode);
        invoke(api.editable, mode);
        invoke(api.sync, mode, api.uiSync, api.emptySyncArray);
        invoke(api.syncApply, mode, api.replicaOnly);
        invoke(api.validate, mode, (Predicate<Integer>) value ->
                value != null && ActuatorControlMode.isValidIndex(value));
        // This cast runs while the state is being defined, so a flap without the bridge fails here
        // and not at its first mode change.
        SynaxisFlapBridge bridge = (SynaxisFlapBridge) flap;
        invoke(api.bind, mode, (Supplier<Integer>) () ->
                bridge.cfc$getFlapControlMode().controlIndex(),
                (Consumer<Integer>) value ->
                        bridge.cfc$setFlapControlMode(ActuatorControlMode.fromControlIndex(value)));
    }

    /**
     * Registers three handlers: choice 0 sets min, 1 sets max and 2 sets the mode, each under its
     * own command key.
     */
    public static void defineCommands(IFCCFlapBearing flap, Object registry) {
        Api api = Holder.API;
        for (int choice = 0; choice < 3; choice++) {
            boolean mode = choice == 2;
            boolean min = choice == 0;
            Object key = mode ? api.mode : min ? api.min : api.max;
            // A dynamic proxy implements the handler interface without compiling against it;
            // arguments[0] is the command context and arguments[1] is the new value.
            Object handler = Proxy.newProxyInstance(
                    api.handler.getClassLoader(), new Class<?>[] {api.handler}, (proxy, method, arguments) -> {
                        // equals, hashCode and toString are answered locally so the proxy can sit
                        // in hash-based collections.
                        if (method.getDeclaringClass() == Object.class) return objectMethod(proxy, method, arguments);
                        Object context = arguments[0];
                        // Editability of the target key is checked before any link or menu checks.
                        invoke(api.requireEditable, context, key);
                        BlockEntity blockEntity = (BlockEntity) flap;
                        ServerPlayer player = (ServerPlayer) invoke(api.player, context);
                        int id = (Integer) invoke(api.containerId, context);
                        // Rejects the command if the flap is unsupported or unlinked, removed, in
                        // another level than the player, replaced at its position, or if the
                        // player's menu with this container id is not open on this block entity.
                        if (!flap.isFCCFlapBearingSupported()
                                || !flap.isFCCFlapBearingLinked()
                                || blockEntity.isRemoved()
                                || blockEntity.getLevel() != player.level()
                                || blockEntity.getLevel().getBlockEntity(blockEntity.getBlockPos()) != blockEntity
                                || !(Boolean) invoke(api.isOpenUiContainer, blockEntity, player, id)) {
                            throw new SecurityException("Compact flap is no longer linked or its settings menu is closed");
                        }
                        Object value = arguments[1];
                        if (mode) {
                            // The mode value must arrive boxed as an Integer with a valid control
                            // index; any other type is refused before writing.
                            if (!(value instanceof Integer index) || !ActuatorControlMode.isValidIndex(index)) {
                                throw new IllegalArgumentException("Expected a valid actuator control mode");
                            }
                        } else {
                            // The Range is built only for its checks and then discarded; the other
                            // end is taken from the flap, so setting max while min is -45 checks
                            // the pair (-45, new max).
                            double angle = (Double) value;
                            new SynaxisFlapCommand.Range(
                                    min ? angle : flap.getFCCFlapMinTargetAngleDeg(),
                                    min ? flap.getFCCFlapMaxTargetAngleDeg() : angle);
                        }
                        // The value is written through the block entity's state store under the
                        // same key that defineState bound, not directly on the flap.
                        invoke(api.set, invoke(api.state, blockEntity), key, value);
                        return null;
                    });
            // The command keys here are the same ones defineUi attaches to its controls, which
            // links each UI control to its handler.
            invoke(api.register, registry, mode ? api.setMode : min ? api.setMin : api.setMax, handler);
        }
    }

    /**
     * Builds one page with a control group holding the mode option, then a limits group holding
     * the min and max number fields.
     */
    public static void defineUi(Object builder) {
        Api api = Holder.API;
        invoke(api.page, builder, PAGE, Component.translatable(TEXT + "page"));
        invoke(api.group, builder, "control", Component.translatable(TEXT + "control"));
        // options is a static factory, hence the null target; 0, 1 and 2 are control indices, each
        // labelled through fromControlIndex.
        Object modeOptions = invoke(api.options, null, Integer.class, List.of(0, 1, 2),
                (Function<Integer, Component>) value -> controlModeLabel(ActuatorControlMode.fromControlIndex(value)));
        Object mode = invoke(api.option, builder, api.mode, modeOptions);
        invoke(api.id, mode, "cfc_flap_control_mode");
        invoke(api.label, mode, Component.translatable(TEXT + "mode"));
        invoke(api.tooltip, mode, Component.translatable(TEXT + "mode_tooltip"));
        invoke(api.command, mode, api.setMode);
        invoke(api.group, builder, "limits", Component.translatable(TEXT + "group"));
        for (boolean min : new boolean[] {true, false}) {
            Object field = invoke(api.number, builder, min ? api.min : api.max);
            invoke(api.id, field, min ? "cfc_flap_min" : "cfc_flap_max");
            invoke(api.label, field, Component.translatable(TEXT + (min ? "min" : "max")));
            invoke(api.tooltip, field, Component.translatable(TEXT + "tooltip"));
            // The UI bounds match the -180 to 180 validator installed in defineState.
            invoke(api.range, field, -180.0D, 180.0D);
            // Shows two decimals, so 12.5 is shown as 12.50.
            invoke(api.format, field, "%.2f");
            invoke(api.unit, field, Component.literal("°"));
            invoke(api.command, field, min ? api.setMin : api.setMax);
        }
    }

    /**
     * Locale.ROOT keeps the lowercase key the same under every default locale.
     */
    private static Component controlModeLabel(ActuatorControlMode mode) {
        return Component.translatable(TEXT + "mode." + mode.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Keeps every page for block entities without the bridge and for supported, linked flaps; any
     * other bridged entity loses only the page named PAGE.
     */
    public static List<?> visiblePages(Object schema, Object sourceBlockEntity) {
        Api api = Holder.API;
        List<?> pages = (List<?>) invoke(api.pages, schema);
        if (!(sourceBlockEntity instanceof SynaxisFlapBridge)
                || (sourceBlockEntity instanceof IFCCFlapBearing flap
                && flap.isFCCFlapBearingSupported()
                && flap.isFCCFlapBearingLinked())) return pages;
        return pages.stream().filter(page -> !PAGE.equals(invoke(api.pageName, page))).toList();
    }

    /**
     * Equality and hash are by identity, so two proxies are never equal to each other; other
     * Object methods reaching here are refused.
     */
    private static Object objectMethod(Object proxy, Method method, Object[] arguments) {
        return switch (method.getName()) {
            case "equals" -> proxy == arguments[0];
            case "hashCode" -> System.identityHashCode(proxy);
            case "toString" -> "CFC compact flap range command";
            default -> throw new UnsupportedOperationException(method.getName());
        };
    }

    /**
     * Rethrows runtime exceptions and errors thrown inside the target unchanged, so the
     * SecurityException and IllegalArgumentException from handlers reach the caller as is; other
     * causes and lookup or access failures become IllegalStateException.
     */
    private static Object invoke(Method method, Object target, Object... arguments) {
        try {
            return method.invoke(target, arguments);
        } catch (InvocationTargetException failure) {
            if (failure.getCause() instanceof RuntimeException runtime) throw runtime;
            if (failure.getCause() instanceof Error error) throw error;
            throw new IllegalStateException("Synaxis flap GUI call failed: " + method, failure.getCause());
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Synaxis flap GUI ABI mismatch: " + method, failure);
        }
    }

    /**
     * Holds every reflective handle plus the state and command key objects, created once and
     * shared by all flaps.
     */
    private static final class Api {
        final Class<?> handler;
        final Object min;
        final Object max;
        final Object setMin;
        final Object setMax;
        final Object mode;
        final Object setMode;
        final Object uiSync;
        final Object emptySyncArray;
        final Object replicaOnly;
        final Method field;
        final Method editable;
        final Method sync;
        final Method syncApply;
        final Method validate;
        final Method bind;
        final Method register;
        final Method requireEditable;
        final Method state;
        final Method set;
        final Method player;
        final Method containerId;
        final Method isOpenUiContainer;
        final Method page;
        final Method group;
        final Method number;
        final Method option;
        final Method options;
        final Method id;
        final Method label;
        final Method tooltip;
        final Method range;
        final Method format;
        final Method unit;
        final Method command;
        final Method pages;
        final Method pageName;

        /**
         * State keys are created before command keys because fromState takes a state key, and
         * emptySyncArray before the sync lookup because its class is sync's varargs parameter
         * type.
         */
        Api() {
            try {
                Class<?> stateKey = type("state.StateKey");
                Class<?> commandKey = type("command.CommandKey");
                Class<?> syncTarget = type("state.SyncTarget");
                Class<?> fieldBuilder = type("state.StateField$Builder");
                Class<?> pageBuilder = type("ui.UiSchema$Builder");
                Class<?> uiField = type("ui.UiSchema$FieldBuilder");
                Class<?> uiElement = type("ui.UiSchema$ElementBuilder");
                Class<?> context = type("command.CommandContext");
                Class<?> access = type("blockentity.NetworkBlockEntityAccess");
                handler = type("command.CommandHandler");
                Method doubleKey = stateKey.getMethod("doubleKey", ResourceLocation.class, double.class);
                // Field defaults are -45 and 45 degrees, and SMART's index for the mode.
                min = invoke(doubleKey, null, rl("compact_flap/min_angle"), -45.0D);
                max = invoke(doubleKey, null, rl("compact_flap/max_angle"), 45.0D);
                mode = invoke(stateKey.getMethod("integer", ResourceLocation.class, int.class), null,
                        rl("compact_flap/control_mode"), ActuatorControlMode.SMART.controlIndex());
                Method fromState = commandKey.getMethod("fromState", ResourceLocation.class, stateKey);
                setMin = invoke(fromState, null, rl("compact_flap/set_min_angle"), min);
                setMax = invoke(fromState, null, rl("compact_flap/set_max_angle"), max);
                setMode = invoke(fromState, null, rl("compact_flap/set_control_mode"), mode);
                uiSync = syncTarget.getField("UI").get(null);
                Class<?> applyMode = type("state.SyncApplyMode");
                replicaOnly = applyMode.getField("REPLICA_ONLY").get(null);
                emptySyncArray = Array.newInstance(syncTarget, 0);
                field = type("state.StateSchema$Builder").getMethod("field", stateKey);
                editable = fieldBuilder.getMethod("editable");
                sync = fieldBuilder.getMethod("sync", syncTarget, emptySyncArray.getClass());
                syncApply = fieldBuilder.getMethod("syncApply", applyMode);
                validate = fieldBuilder.getMethod("validate", Predicate.class);
                bind = fieldBuilder.getMethod("bind", Supplier.class, Consumer.class);
                register = type("command.CommandRegistry").getMethod("register", commandKey, handler);
                requireEditable = context.getMethod("requireEditable", stateKey);
                player = context.getMethod("player");
                containerId = context.getMethod("containerId");
                isOpenUiContainer = access.getMethod("isOpenUiContainer", ServerPlayer.class, int.class);
                state = access.getMethod("state");
                set = type("state.StateStore").getMethod("set", stateKey, Object.class);
                page = pageBuilder.getMethod("page", String.class, Component.class);
                group = pageBuilder.getMethod("group", String.class, Component.class);
                number = pageBuilder.getMethod("number", stateKey);
                Class<?> optionSet = type("ui.OptionSet");
                option = pageBuilder.getMethod("option", stateKey, optionSet);
                options = optionSet.getMethod("of", Class.class, List.class, Function.class);
                id = uiElement.getMethod("id", String.class);
                label = uiElement.getMethod("label", Component.class);
                tooltip = uiElement.getMethod("valueTooltip", Component.class);
                range = uiField.getMethod("range", double.class, double.class);
                format = uiField.getMethod("format", String.class);
                unit = uiField.getMethod("unit", Component.class);
                command = uiField.getMethod("command", commandKey);
                pages = type("ui.UiSchema").getMethod("pages");
                pageName = type("ui.UiPage").getMethod("name");
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Unsupported Synaxis compact flap GUI ABI", failure);
            }
        }

        /**
         * Loads by name without running static initializers, using this class's own loader.
         */
        private static Class<?> type(String name) throws ClassNotFoundException {
            return Class.forName("com.verr1.synaxis.foundation." + name,
                    false, SynaxisFlapSettings.class.getClassLoader());
        }

        /**
         * Every key uses the create_flight_control namespace.
         */
        private static ResourceLocation rl(String path) {
            return ResourceLocation.fromNamespaceAndPath("create_flight_control", path);
        }
    }

    /**
     * Lazy holder: Api is built on the first read of API, and class initialization makes that
     * single construction thread-safe.
     */
    private static class Holder {
        private static final Api API = new Api();
    }
}
