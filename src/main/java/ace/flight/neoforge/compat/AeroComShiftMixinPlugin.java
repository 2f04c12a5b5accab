/*
 * Gates every mixin in its config on a hash check of the ComShiftHelper class bytes.
 * shouldApplyMixin runs the check on its first call, stores the result in enabled, logs it and
 * then returns the same answer for every mixin. supported first compares the SHA-256 of the raw
 * bytes, then the hash of the class rewritten without debug info and frames; missing bytes or any
 * exception yields false. Bytes come from the class loader resource, with the Mixin bytecode
 * provider as the fallback.
 */
package ace.flight.neoforge.compat;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

/**
 * Keeps the Aero Reformation COM compatibility mixins disabled unless the ComShiftHelper bytecode
 * matches an audited hash, either as loaded or after being rewritten without debug info and frames.
 */
public final class AeroComShiftMixinPlugin implements IMixinConfigPlugin {
    public static final String TARGET =
            "dev/simulated_team/aero_reformation/feature/com_controller/ComShiftHelper";
    private static final String TRUSTED_SHA256 =
            "d81605a09c9e7e451e4f6261744cd332782bb6b00afcfce14448d228a4b38941";
    private static final String TRUSTED_TRANSFORMED_SHA256 =
            "0cb40fd8d27a6cbd1c06bacb7358114ed31a6e18c2712bd9c66a164078d27a15";

    private Boolean enabled;

    /**
     * Returns the digest as lowercase hex, the form used by both expected constants.
     */
    private static String hash(byte[] bytes) throws NoSuchAlgorithmException {
        return HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    public static boolean supported(Function<String, byte[]> classes) {
        try {
            byte[] original = classes.apply(TARGET);
            if (original == null) return false;
            if (hash(original).equals(TRUSTED_SHA256)) return true;

            // Rewriting with debug info and stack map frames removed, and max stack and locals
            // recomputed, makes the second hash independent of those attributes.
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            new ClassReader(original).accept(writer, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            return hash(writer.toByteArray()).equals(TRUSTED_TRANSFORMED_SHA256);
        } catch (Exception | LinkageError exception) {
            return false;
        }
    }

    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClass, String mixinClass) {
        // Null until the first call; every later call returns the stored result without reading or
        // hashing the bytes again.
        if (enabled != null) return enabled;

        enabled = supported(internalName -> {
            try (InputStream stream = getClass().getClassLoader()
                    .getResourceAsStream(internalName + ".class")) {
                // A missing resource or an IOException falls through to the Mixin bytecode
                // provider.
                if (stream != null) return stream.readAllBytes();
            } catch (IOException ignored) {
            }
            try {
                ClassNode node = MixinService.getService().getBytecodeProvider()
                        .getClassNode(internalName.replace('/', '.'));
                // Flag 0 writes the node without recomputing anything; supported then hashes these
                // bytes as they are and, on a mismatch, also hashes its own rewrite of them.
                ClassWriter writer = new ClassWriter(0);
                node.accept(writer);
                return writer.toByteArray();
            } catch (Exception | LinkageError exception) {
                return null;
            }
        });
        LoggerFactory.getLogger("CFC/AeroComShift").info("Aero Reformation sparse COM scan {}",
                enabled ? "enabled" : "disabled: unaudited or missing implementation");
        return enabled;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(
            String targetClass, ClassNode targetClassNode, String mixinClass, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(
            String targetClass, ClassNode targetClassNode, String mixinClass, IMixinInfo mixinInfo) {
    }
}
