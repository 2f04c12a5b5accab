/*
 * Mixin config plugin that lets each toolgun mixin apply only if its target class file exists. It
 * records in a volatile flag that at least one did, so code on other threads can read it later.
 */
package ace.flight.neoforge.compat.toolgun;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Applies the toolgun compatibility mixins only to target classes that are present. Once one
 * applies, the compatibility counts as enabled for the rest of the mod.
 */
public final class ToolgunMixinConfigPlugin implements IMixinConfigPlugin {
    private static volatile boolean compatibilityEnabled;

    public static boolean isCompatibilityEnabled() {
        // Reads false until the first toolgun mixin has been accepted.
        return compatibilityEnabled;
    }

    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // The class file is looked up without loading the class, so nothing is loaded early.
        boolean present = ToolgunMixinConfigPlugin.class.getClassLoader()
                .getResource(targetClassName.replace('.', '/') + ".class") != null;
        // The flag only ever turns true, so one absent target never disables compatibility that
        // another mixin already enabled.
        if (present) {
            compatibilityEnabled = true;
        }
        return present;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Null adds no mixins beyond those listed in the config.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
