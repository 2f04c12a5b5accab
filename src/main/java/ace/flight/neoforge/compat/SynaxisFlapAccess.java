/*
 * Reads a Synaxis compact flap through reflection. The flap class and its angle and assembly
 * methods are resolved once, on first use, and every other method checks bind first. readiness
 * says why a flap cannot be steered, geometry turns the angle into a pivot for the computer,
 * decorativeConfig rebuilds a config record with its force terms zeroed, and diagnosticState
 * gathers these reads for the log.
 */
package ace.flight.neoforge.compat;

import ace.flight.api.IFCCFlapBearing;

import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.List;
import java.util.Locale;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Reflective reads of Synaxis's compact flap block entity, without importing it. When Synaxis is
 * absent or its members do not resolve, no flap binds and none is ever ready.
 */
public final class SynaxisFlapAccess {
    static final String FLAP = "com.verr1.synaxis.content.blocks.flap.CompactFlapBlockEntity";

    /** Why a flap can or cannot be steered; the names go into the diagnostics log. */
    public enum Readiness {
        /**
         * readiness checks these in order, so a flap that is both removed and unassembled reports
         * REMOVED.
         */
        READY, UNBOUND, REMOVED, NO_LEVEL, UNASSEMBLED
    }

    private SynaxisFlapAccess() {
    }

    /** The flap's current angle and its assembled body (the sails it turns), record-style accessors. */
    private record Api(Class<?> flap, Method angle, Method assembly) {
    }

    /**
     * Resolution runs when this nested class is first initialised. The JVM does that once, under
     * its class-initialisation lock, so concurrent first callers all see the same result.
     */
    private static class Holder {
        @Nullable
        private static final Api API = resolve();

        @Nullable
        private static Api resolve() {
            try {
                // Passing false loads the Synaxis class without running its static initialisers.
                Class<?> flap = Class.forName(FLAP, false, SynaxisFlapAccess.class.getClassLoader());
                return new Api(flap, flap.getMethod("angle"), flap.getMethod("assembly"));
            } catch (ReflectiveOperationException | LinkageError missing) {
                return null;
            }
        }
    }

    /** True when Synaxis's flap members resolved and this block entity is such a flap. */
    public static boolean bind(BlockEntity flap) {
        return Holder.API != null && Holder.API.flap().isInstance(flap);
    }

    public static Readiness readiness(BlockEntity flap) {
        // An unbound flap stops here, so the later steps never call Synaxis methods on a foreign
        // block entity.
        if (!bind(flap)) return Readiness.UNBOUND;
        if (flap.isRemoved()) return Readiness.REMOVED;
        if (flap.getLevel() == null) return Readiness.NO_LEVEL;
        // A failed assembly call also yields null, so it reads as UNASSEMBLED.
        return assembly(flap) == null ? Readiness.UNASSEMBLED : Readiness.READY;
    }

    public static boolean ready(BlockEntity flap) {
        return readiness(flap) == Readiness.READY;
    }

    /** Any redstone power reaching the flap block. */
    public static boolean hasRedstoneInput(BlockEntity flap) {
        return flap.getLevel() != null && flap.getLevel().hasNeighborSignal(flap.getBlockPos());
    }

    /** The flap's assembled body, or null when unbound or not assembled. */
    @Nullable
    public static Object assembly(BlockEntity flap) {
        return bind(flap) ? call(Holder.API.assembly(), flap) : null;
    }

    /**
     * The decorative variant of a flap config: the same record with its lift, drag and area
     * components zeroed, so the flap turns but makes no force. A config of another shape is kept.
     */
    public static Object decorativeConfig(Object flapConfig) {
        // Only records can be rebuilt from their components; anything else, including null, passes
        // through unchanged.
        if (flapConfig == null || !flapConfig.getClass().isRecord()) return flapConfig;
        try {
            RecordComponent[] components = flapConfig.getClass().getRecordComponents();
            Object[] values = new Object[components.length];
            Class<?>[] types = new Class<?>[components.length];
            for (int i = 0; i < components.length; i++) {
                types[i] = components[i].getType();
                String name = components[i].getName().toLowerCase(Locale.ROOT);
                // Names match case-insensitively by substring, so components such as
                // liftCoefficient or surfaceArea are zeroed. A matching component of int or any
                // other type keeps its value.
                boolean aerodynamic = name.contains("lift") || name.contains("drag") || name.contains("area");
                values[i] = aerodynamic && types[i] == double.class ? 0.0
                        : aerodynamic && types[i] == float.class ? 0.0f
                        : components[i].getAccessor().invoke(flapConfig);
            }
            // Looking up the constructor by all component types in declaration order finds the
            // record's canonical constructor.
            return flapConfig.getClass().getDeclaredConstructor(types).newInstance(values);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            // Any reflective or runtime failure hands back the original config, not a partly built
            // one.
            return flapConfig;
        }
    }

    /**
     * The flap's angle, turning about its facing through the block centre. Synaxis applies the
     * flap's forces itself, so no surfaces are handed to the computer. Null when unbound.
     */
    @Nullable
    public static IFCCFlapBearing.FlapGeometry geometry(BlockEntity flap, double partialTick) {
        // Method.invoke boxes a double return, so only a Double result binds. Any other result
        // type, or a failed call, gives null.
        if (!bind(flap) || !(call(Holder.API.angle(), flap) instanceof Double angle)) return null;
        BlockState state = flap.getBlockState();
        // The flap turns about its FACING direction as a unit vector. A block without FACING falls
        // back to +Z.
        Vec3 axis = state.hasProperty(BlockStateProperties.FACING)
                ? Vec3.atLowerCornerOf(state.getValue(BlockStateProperties.FACING).getNormal())
                : new Vec3(0, 0, 1);
        return new IFCCFlapBearing.FlapGeometry(angle, axis, Vec3.atCenterOf(flap.getBlockPos()), List.of());
    }

    public static int surfaceCount(BlockEntity flap) {
        IFCCFlapBearing.FlapGeometry geometry = geometry(flap, 1.0);
        // A null geometry, from an unbound flap or from an angle that is not a Double, counts as
        // 0.
        return geometry == null ? 0 : geometry.surfaces().size();
    }

    /** The Synaxis side of a diagnostics snapshot. */
    public static JsonObject diagnosticState(BlockEntity flap) {
        JsonObject data = new JsonObject();
        data.addProperty("synaxisResolved", Holder.API != null);
        data.addProperty("blockEntity", flap.getClass().getName());
        data.addProperty("assembled", assembly(flap) != null);
        data.addProperty("redstone", hasRedstoneInput(flap));
        data.addProperty("surfaces", surfaceCount(flap));
        return data;
    }

    @Nullable
    private static Object call(Method method, Object target) {
        try {
            // Any failure becomes null, including an exception thrown inside Synaxis's method,
            // which arrives as an InvocationTargetException. Callers read null as unbound or
            // unassembled.
            return method.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return null;
        }
    }
}
