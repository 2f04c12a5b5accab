/*
 * Decides whether the Xaero mixins apply by fingerprinting three target classes. shouldApplyMixin
 * runs the check once and caches the result in enabled for every later target and mixin pair.
 * supported hashes each class's bytes with SHA-256 and compares them with the first expected hash;
 * on a mismatch it rewrites the class with ASM and compares against the second. Bytes come from a
 * class loader resource, or else from Mixin's bytecode provider. One missing or mismatching class
 * turns the whole set off.
 */
package ace.flight.neoforge.compat;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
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
 * Applies the Xaero mixins only when every target class matches a known hash,
 * either as loaded or after being rewritten with COMPUTE_MAXS.
 */
public final class XaeroColorMixinPlugin implements IMixinConfigPlugin {
    public static final String CALCULATOR = "xaero/map/biome/BiomeColorCalculator";
    public static final String PROCESSOR = "xaero/map/MapProcessor";
    public static final String TILE_CHUNK = "xaero/map/region/MapTileChunk";

    /**
     * In each list, index 0 is compared with the bytes as read and index 1 with the rewritten
     * bytes.
     */
    private static final Map<String, List<String>> HASHES = Map.of(
            CALCULATOR, List.of(
                    "561ff9d6db4daf28e2828fbaf9d4dce796fbf5f83e1bb5b2e1f7c5fd90bff488",
                    "7c5995859f48b53dcb538f73734cd73c3814554f323efb25024a28649d5ad0e2"),
            PROCESSOR, List.of(
                    "c578dd7e7af532f1b07f1e0962bf5819509e83f25eea3fa0167e9f3221288c94",
                    "685059fe8af08396399f0421e7d7faf4abc2287168dbba4bde98c02940bf961d"),
            TILE_CHUNK, List.of(
                    "d82ca4110fdcc6e70daa20259d3f0341859f5742ff11fa8e188740fc4e93f2c7",
                    "ffe500f66384ce01b559a7d29f62267bffea1ab8391a51887174f8a52a1278f3"));

    /**
     * Null means the check has not run yet, so the check and the log line happen only once.
     */
    private Boolean enabled;

    /**
     * Returns false at the first class whose bytes are null or match neither hash; any exception
     * or linkage error also yields false instead of propagating.
     */
    public static boolean supported(Function<String, byte[]> classes) {
        try {
            for (Map.Entry<String, List<String>> expected : HASHES.entrySet()) {
                byte[] direct = classes.apply(expected.getKey());
                if (direct == null) return false;
                if (hash(direct).equals(expected.getValue().get(0))) continue;
                // The rewrite drops debug info and frames and recomputes max stack and locals, so
                // variations in those parts do not change the second hash.
                ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
                new ClassReader(direct).accept(writer, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                if (!hash(writer.toByteArray()).equals(expected.getValue().get(1))) return false;
            }
            return true;
        } catch (Exception | LinkageError rejected) {
            return false;
        }
    }

    /**
     * Produces 64 lowercase hex characters, the same form as the entries in HASHES.
     */
    private static String hash(byte[] bytes) throws NoSuchAlgorithmException {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        if (enabled != null) return enabled;
        enabled = supported(name -> {
            // Tries the raw .class resource first, looked up by internal name; a null stream or an
            // IOException falls through to the Mixin provider.
            try (InputStream resource = getClass().getClassLoader()
                    .getResourceAsStream(name + ".class")) {
                if (resource != null) return resource.readAllBytes();
            } catch (IOException ignored) {
            }
            try {
                // The provider takes a dotted name, and the node is written back with flags 0, so
                // its contents are serialized without recomputation.
                ClassNode node = MixinService.getService().getBytecodeProvider()
                        .getClassNode(name.replace('/', '.'));
                ClassWriter writer = new ClassWriter(0);
                node.accept(writer);
                return writer.toByteArray();
            } catch (Exception | LinkageError ignored) {
                return null;
            }
        });
        // Logged once, on the first call, together with the decision.
        LoggerFactory.getLogger("CFC/XaeroColor").info("Xaero bounded biome lookup {}",
                enabled ? "enabled" : "disabled: unaudited or missing implementation");
        return enabled;
    }

    /**
     * The other hooks do nothing; returning null from getMixins adds no extra mixins.
     */
    @Override public void onLoad(String mixinPackage) {}
    @Override public String getRefMapperConfig() { return null; }
    @Override public void acceptTargets(Set<String> current, Set<String> others) {}
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String target, ClassNode targetClass, String mixinName, IMixinInfo mixinInfo) {}
    @Override public void postApply(String target, ClassNode targetClass, String mixinName, IMixinInfo mixinInfo) {}
}
