// Host example for the stand-in host (no library class): does NeoForge's part of starting the mod and no more (on the
// client also the game's model load from the mod's resources), and leaves a server level, a player and, on the
// client, a client joined to it for a caller.
package ace.flight.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.simibubi.create.foundation.events.ClientEvents;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

public final class FlightHost {
    public static final String MOD_ID = "create_flight_control";
    private static final String MOD_PACKAGE = "ace/flight/";
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER_ANNOTATION = "Lnet/neoforged/fml/common/EventBusSubscriber;";

    private static FlightHost booted;

    private final Dist dist;
    private final IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
    private final ModContainer container = new ModContainer(MOD_ID);
    private final Map<Class<?>, String> subscribers = new LinkedHashMap<>();
    private final EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
    private Object mod;
    private ServerLevel level;
    private ServerPlayer player;

    private FlightHost(Dist dist) {
        this.dist = dist;
    }

    /** The process's one boot, made on the client distribution if nothing booted yet; tests share it. */
    public static synchronized FlightHost shared() throws IOException, ReflectiveOperationException {
        return booted != null ? booted : boot(Dist.CLIENT);
    }

    /** Starts the mod as FML and NeoForge would; once per process, like the game. */
    public static synchronized FlightHost boot(Dist dist) throws IOException, ReflectiveOperationException {
        if (booted != null) {
            throw new IllegalStateException("The mod is already started in this process");
        }
        FlightHost host = new FlightHost(dist);
        booted = host;
        FMLEnvironment.dist = dist;
        // Only these three ids count as loaded, whereas in the game ModList lists every mod the
        // loader found.
        ModList.setLoaded(Set.of("minecraft", "neoforge", MOD_ID));
        ClassLoader loader = FlightHost.class.getClassLoader();
        Map<String, Set<String>> annotated = scan(loader);
        List<String> mods = new ArrayList<>();
        for (String name : annotated.getOrDefault(MOD_ANNOTATION, Set.of())) {
            if (Class.forName(name, false, loader).getAnnotation(Mod.class).value().equals(MOD_ID)) {
                mods.add(name);
            }
        }
        if (mods.size() != 1) {
            throw new IllegalStateException("Expected one @Mod(\"" + MOD_ID + "\") class, found " + mods);
        }
        host.mod = host.construct(Class.forName(mods.getFirst(), true, loader));
        // As FML does, the annotated subscribers join their buses right after the mod class is built.
        for (String name : annotated.getOrDefault(SUBSCRIBER_ANNOTATION, Set.of())) {
            host.subscribe(Class.forName(name, true, loader));
        }
        for (Registry<?> registry : BuiltInRegistries.REGISTRIES) {
            host.modBus.post(new RegisterEvent(registry));
        }
        host.modBus.post(new RegisterPayloadHandlersEvent());
        host.modBus.post(new FMLCommonSetupEvent());
        if (dist == Dist.CLIENT) {
            // Create, loaded beside the mod, listens to the client's game events as its own subscriber would.
            NeoForge.EVENT_BUS.register(ClientEvents.class);
            host.modBus.post(new FMLClientSetupEvent());
            host.modBus.post(new RegisterMenuScreensEvent());
            host.modBus.post(host.renderers);
            Map<ModelResourceLocation, BakedModel> models = bakeModels();
            host.modBus.post(new ModelEvent.ModifyBakingResult(models));
            Minecraft.getInstance().getModelManager().setModels(models);
            host.modBus.post(new RegisterColorHandlersEvent.Block(Minecraft.getInstance().getBlockColors()));
            host.modBus.post(new RegisterColorHandlersEvent.Item(Minecraft.getInstance().getItemColors(),
                    Minecraft.getInstance().getBlockColors()));
            // Create's HUD layers join the client's Gui as its own mod-bus listener adds them.
            host.modBus.register(ClientEvents.ModBusEvents.class);
            host.modBus.post(new RegisterGuiLayersEvent(Minecraft.getInstance().gui.layers()));
        }
        host.level = new ServerLevel(new MinecraftServer(), Level.OVERWORLD);
        // The UUID is the same on every run because it is derived from the fixed name, whereas the
        // game takes it from the player's login profile.
        host.player = new ServerPlayer(host.level, UUID.nameUUIDFromBytes("Pilot".getBytes()));
        host.level.addNewPlayer(host.player);
        host.player.connection.connectAsLocalClient();
        if (dist == Dist.CLIENT) {
            // As the game's login: the client's connection, its level of the player's dimension and its own player.
            Minecraft client = Minecraft.getInstance();
            client.setConnection(host.player.connection);
            client.level = new ClientLevel(host.level.dimension());
            client.player = new LocalPlayer(client.level, host.player.getUUID());
        }
        return host;
    }

    /**
     * What the game's model load bakes from the resources: for each of the mod's block states the model its block
     * state file names (a variant whose key the state matches, else the first multipart entry that applies), and for
     * each of its items the item model. The stand-in's baked model is the model's location.
     */
    private static Map<ModelResourceLocation, BakedModel> bakeModels() throws IOException {
        Map<ModelResourceLocation, BakedModel> models = new HashMap<>();
        for (ResourceLocation id : registered(BuiltInRegistries.BLOCK)) {
            JsonObject file = json(ResourceLocation.fromNamespaceAndPath(MOD_ID,
                    "blockstates/" + id.getPath() + ".json"));
            for (BlockState state : file == null ? List.<BlockState>of()
                    : BuiltInRegistries.BLOCK.get(id).getStateDefinition().getPossibleStates()) {
                ModelResourceLocation location = BlockModelShaper.stateToModelLocation(state);
                String model = modelOf(file, Set.of(location.variant().split(",")));
                if (model != null) {
                    // The value holds only the model's location, whereas the game's bake turns the
                    // model into quads and a particle sprite at this point.
                    models.put(location, new LoadedModel(ResourceLocation.parse(model)));
                }
            }
        }
        for (ResourceLocation id : registered(BuiltInRegistries.ITEM)) {
            if (json(ResourceLocation.fromNamespaceAndPath(MOD_ID, "models/item/" + id.getPath() + ".json")) != null) {
                models.put(ModelResourceLocation.inventory(id),
                        new LoadedModel(ResourceLocation.fromNamespaceAndPath(MOD_ID, "item/" + id.getPath())));
            }
        }
        return models;
    }

    private static JsonObject json(ResourceLocation location) throws IOException {
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(location);
        if (resource.isEmpty()) {
            return null;
        }
        try (Reader reader = new InputStreamReader(resource.get().open(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /** The model a block state file gives the state whose "name=value" pairs are given; null when none applies. */
    private static String modelOf(JsonObject file, Set<String> pairs) {
        if (file.has("variants")) {
            for (Map.Entry<String, JsonElement> variant : file.getAsJsonObject("variants").entrySet()) {
                if (variant.getKey().isEmpty() || pairs.containsAll(List.of(variant.getKey().split(",")))) {
                    JsonElement model = variant.getValue();
                    // For a list of weighted models this always takes the first entry, whereas the
                    // game picks among them at random by weight for each block position.
                    return (model.isJsonArray() ? model.getAsJsonArray().get(0) : model).getAsJsonObject()
                            .get("model").getAsString();
                }
            }
        }
        for (JsonElement part : file.has("multipart") ? file.getAsJsonArray("multipart") : new JsonArray()) {
            JsonObject when = part.getAsJsonObject().getAsJsonObject("when");
            if (when == null || when.entrySet().stream().allMatch(condition -> List.of(condition.getValue()
                    .getAsString().split("\\|")).stream()
                    .anyMatch(value -> pairs.contains(condition.getKey() + "=" + value)))) {
                // Only the first applicable part is returned, whereas the game combines the models
                // of every multipart entry whose condition holds.
                return part.getAsJsonObject().getAsJsonObject("apply").get("model").getAsString();
            }
        }
        return null;
    }

    /**
     * The stand-in's baked model: the model it was baked from. Its quads are the faces of the elements its model file
     * (or the nearest parent with elements) gives, each with its texture; the mod's blank placeholder gives none.
     */
    public record LoadedModel(ResourceLocation model) implements BakedModel {
        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource rand) {
            Map<String, String> textures = new HashMap<>();
            JsonArray elements = new JsonArray();
            try {
                for (ResourceLocation at = model; at != null; ) {
                    JsonObject file = json(ResourceLocation.fromNamespaceAndPath(at.getNamespace(),
                            "models/" + at.getPath() + ".json"));
                    if (file == null) {
                        break;
                    }
                    if (file.has("textures")) {
                        file.getAsJsonObject("textures").entrySet()
                                .forEach(entry -> textures.putIfAbsent(entry.getKey(), entry.getValue().getAsString()));
                    }
                    if (elements.isEmpty() && file.has("elements")) {
                        elements = file.getAsJsonArray("elements");
                    }
                    at = file.has("parent") ? ResourceLocation.parse(file.get("parent").getAsString()) : null;
                }
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            List<BakedQuad> quads = new ArrayList<>();
            for (JsonElement element : elements) {
                JsonObject faces = element.getAsJsonObject().getAsJsonObject("faces");
                for (String name : faces.keySet()) {
                    JsonObject face = faces.getAsJsonObject(name);
                    if ((face.has("cullface") ? direction(face.get("cullface").getAsString()) : null) != side) {
                        continue;
                    }
                    String texture = face.get("texture").getAsString();
                    for (int hops = 0; texture.startsWith("#") && hops < 8; hops++) {
                        texture = textures.getOrDefault(texture.substring(1), "missingno");
                    }
                    int tint = face.has("tintindex") ? face.get("tintindex").getAsInt() : -1;
                    // The quad carries no vertex data, and its sprite is built straight from the
                    // texture name rather than looked up in a stitched atlas as the game does.
                    quads.add(new BakedQuad(new int[0], tint, direction(name),
                            new TextureAtlasSprite(new SpriteContents(ResourceLocation.parse(texture))), true));
                }
            }
            return quads;
        }

        private static Direction direction(String name) {
            return Direction.valueOf(name.toUpperCase(java.util.Locale.ROOT));
        }
    }

    /** Class names under ace/flight by the runtime annotations they carry, read without loading the classes. */
    private static Map<String, Set<String>> scan(ClassLoader loader) throws IOException {
        Map<String, Set<String>> annotated = new LinkedHashMap<>();
        Consumer<InputStream> read = in -> {
            try (in) {
                ClassNode node = new ClassNode();
                new ClassReader(in).accept(node,
                        ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                for (AnnotationNode annotation : node.visibleAnnotations == null ? List.<AnnotationNode>of()
                        : node.visibleAnnotations) {
                    annotated.computeIfAbsent(annotation.desc, key -> new TreeSet<>()).add(node.name.replace('/', '.'));
                }
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        };
        for (URL root : Collections.list(loader.getResources(MOD_PACKAGE))) {
            if (root.getProtocol().equals("jar")) {
                JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                for (JarEntry entry : Collections.list(jar.entries())) {
                    if (entry.getName().startsWith(MOD_PACKAGE) && entry.getName().endsWith(".class")) {
                        read.accept(jar.getInputStream(entry));
                    }
                }
                continue;
            }
            try (Stream<Path> files = Files.walk(Path.of(root.toURI()))) {
                for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                    read.accept(Files.newInputStream(file));
                }
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
        }
        return annotated;
    }

    /**
     * Registers a subscriber on the bus it names. With no bus named, each listener goes to the bus
     * of its event: the mod bus for mod-bus events, the game bus otherwise.
     */
    private void subscribe(Class<?> type) {
        EventBusSubscriber annotation = type.getAnnotation(EventBusSubscriber.class);
        String owner = annotation.modid().isEmpty() ? MOD_ID : annotation.modid();
        if (!owner.equals(MOD_ID) || !Arrays.asList(annotation.value()).contains(dist)) {
            return;
        }
        switch (annotation.bus()) {
            case MOD -> {
                modBus.register(type);
                subscribers.put(type, "mod bus");
            }
            case GAME -> {
                NeoForge.EVENT_BUS.register(type);
                subscribers.put(type, "game bus");
            }
            case AUTOMATIC -> {
                Set<String> buses = new TreeSet<>();
                for (Method method : type.getDeclaredMethods()) {
                    SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
                    if (subscribe == null) {
                        continue;
                    }
                    if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1
                            || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                        throw new IllegalArgumentException(method + " is not a static event listener");
                    }
                    boolean modEvent = IModBusEvent.class.isAssignableFrom(method.getParameterTypes()[0]);
                    addListener(modEvent ? modBus : NeoForge.EVENT_BUS, method, subscribe);
                    buses.add(modEvent ? "mod bus" : "game bus");
                }
                subscribers.put(type, String.join(" + ", buses));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Event> void addListener(IEventBus bus, Method method, SubscribeEvent subscribe) {
        method.setAccessible(true);
        Class<T> eventType = (Class<T>) method.getParameterTypes()[0];
        bus.addListener(subscribe.priority(), subscribe.receiveCanceled(), eventType, event -> {
            try {
                method.invoke(null, event);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException runtime ? runtime
                        : new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Builds the mod class, giving each constructor parameter by its type. */
    private Object construct(Class<?> modClass) throws ReflectiveOperationException {
        Constructor<?> constructor = modClass.getConstructors()[0];
        Object[] arguments = new Object[constructor.getParameterCount()];
        for (int i = 0; i < arguments.length; i++) {
            Class<?> parameter = constructor.getParameterTypes()[i];
            arguments[i] = parameter == IEventBus.class ? modBus
                    : parameter == ModContainer.class ? container
                    : parameter == Dist.class ? dist
                    : null;
            if (arguments[i] == null) {
                throw new IllegalStateException("Cannot supply " + parameter + " to " + modClass);
            }
        }
        return constructor.newInstance(arguments);
    }

    public IEventBus modBus() {
        return modBus;
    }

    public ModContainer container() {
        return container;
    }

    public Object mod() {
        return mod;
    }

    /** Each subscriber class the host registered, with the bus(es) it went to. */
    public Map<Class<?>, String> subscribers() {
        return Collections.unmodifiableMap(subscribers);
    }

    /** The block entity renderers registered on a client boot, by type. */
    public Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntityRenderers() {
        return renderers.blockEntityRenderers();
    }

    public ServerLevel level() {
        return level;
    }

    public MinecraftServer server() {
        return level.getServer();
    }

    public ServerPlayer player() {
        return player;
    }

    /** The client's connection: send as the client would, read what the server sent back. */
    public Connection connection() {
        return player.connection;
    }

    /** The ids the mod registered in a registry. */
    public static List<ResourceLocation> registered(Registry<?> registry) {
        return registry.keySet().stream().filter(id -> id.getNamespace().equals(MOD_ID)).sorted().toList();
    }

    public static void main(String[] args) throws Exception {
        Dist dist = args.length > 0 && args[0].equals("server") ? Dist.DEDICATED_SERVER : Dist.CLIENT;
        FlightHost host = boot(dist);
        System.out.println("Started " + MOD_ID + " (" + dist + ") through " + host.mod().getClass().getName());
        for (ModConfig config : host.container().getConfigs()) {
            System.out.println("Config " + config.getType() + " " + config.getFileName() + ": "
                    + ((ModConfigSpec) config.getSpec()).getValues().entrySet().stream()
                    .map(entry -> entry.getKey() + "=" + entry.getValue().getDefault()).toList());
        }
        for (Registry<?> registry : BuiltInRegistries.REGISTRIES) {
            System.out.println("Registered in " + registry.key().location() + ": " + registered(registry));
        }
        System.out.println("Game rules: " + GameRules.registeredTypes().keySet().stream()
                .map(key -> key.getId() + "=" + host.level().getGameRules().getRule((GameRules.Key) key)).toList());
        System.out.println("Payloads: " + NetworkRegistry.payloads().values().stream()
                .map(payload -> payload.type().id() + " (" + payload.flow() + ")").toList());
        System.out.println("Event subscribers: " + host.subscribers().entrySet().stream()
                .map(entry -> entry.getKey().getName() + " on the " + entry.getValue()).toList());
        System.out.println("Block entity renderers: " + host.blockEntityRenderers().keySet().stream()
                .map(BuiltInRegistries.BLOCK_ENTITY_TYPE::getKey).toList());
        System.out.println("Server level " + host.level().dimension().location() + " with player "
                + host.player().getUUID() + (dist == Dist.CLIENT ? "; client connected" : "; no client"));
    }
}
