/*
 * Links the controller module to an external remote-controller API, found by reflection, without a
 * compile-time dependency on it. register loads the API class and its nested ActionProvider and
 * Key types, then builds a dynamic proxy that implements ActionProvider and registers it under
 * this module's id. When the API asks a hub for its inputs, the proxy turns each wireless channel
 * name into an API Key. When the API reports an input, the proxy writes it into the FIRE_CONTROL
 * signal store, 15 for pressed and 0 for released. If the API classes are absent, a
 * ReflectiveOperationException reaches the caller.
 */
package ace.flight.neoforge.remote;

import ace.flight.remote.ProxyControllerBindings;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

final class FireControlActionBridge {
    private static final String API = "com.hooya.stabilizedturret.api.remote.RemoteControllerApi";

    static Object register() throws ReflectiveOperationException {
        ClassLoader loader = FireControlActionBridge.class.getClassLoader();
        // The false flag loads the classes without running their static initializers.
        Class<?> api = Class.forName(API, false, loader);
        Class<?> provider = Class.forName(API + "$ActionProvider", false, loader);
        Class<?> key = Class.forName(API + "$Key", false, loader);
        Object actions = createProvider(
                provider,
                key,
                ProxyControllerBindings::wirelessInputs,
                ControllerSignalInputs.FIRE_CONTROL
        );
        return api.getMethod("registerActions", ResourceLocation.class, provider).invoke(
                null,
                ResourceLocation.fromNamespaceAndPath("create_flight_control", "computer_bindings"),
                actions
        );
    }

    static Object createProvider(
            Class<?> provider, Class<?> key, BiFunction<Level, BlockPos, Set<String>> channels,
            ControllerSignalInputs inputs) throws ReflectiveOperationException {
        // Both Key methods are looked up once here and reused on every proxy call.
        Method parse = key.getMethod("parse", String.class);
        Method channel = key.getMethod("channel");
        return Proxy.newProxyInstance(provider.getClassLoader(), new Class<?>[] { provider }, (instance, method, args) -> {
            return switch (method.getName()) {
                case "inputs" -> {
                    Set<Object> keys = new HashSet<>();
                    // parse is static, so it is invoked with a null receiver; duplicate keys
                    // collapse in the set.
                    for (String name : channels.apply((Level) args[0], (BlockPos) args[1]))
                        keys.add(parse.invoke(null, name));
                    yield Set.copyOf(keys);
                }
                case "input" -> {
                    // Args are world, hub, key and pressed flag; a release sends 0, which makes
                    // update remove the channel.
                    inputs.update(
                            (Level) args[0],
                            (BlockPos) args[1],
                            (String) channel.invoke(args[2]),
                            Boolean.TRUE.equals(args[3]) ? 15 : 0
                    );
                    yield null;
                }
                // Object methods also reach this handler, so hashCode and equals are answered by
                // identity rather than falling to the default branch.
                case "hashCode" -> System.identityHashCode(instance);
                case "equals" -> instance == args[0];
                case "toString" -> "Redstone Proxy controller inputs";
                // Any other interface method throws, so an API method this handler does not handle
                // fails loudly.
                default -> throw new UnsupportedOperationException(method.toString());
            };
        });
    }

    private FireControlActionBridge() {
    }
}
