// Stand-in for the host's class software.bernie.geckolib.cache.GeckoLibCache (GeckoLib): loaded models and
// animations by resource location. The stand-in loads a file from the class path's assets/<namespace>/<path> the
// first time it is asked for: a model's bones with their parents, pivots and rotations (no cubes: the placeholder
// models have none), and each clip's rotation tracks (seconds to ticks, degrees to radians).
package software.bernie.geckolib.cache;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.keyframe.BoneAnimation;
import software.bernie.geckolib.animation.keyframe.Keyframe;
import software.bernie.geckolib.animation.keyframe.KeyframeStack;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.loading.math.MathValue;
import software.bernie.geckolib.loading.object.BakedAnimations;

public final class GeckoLibCache {
    private static final Map<ResourceLocation, BakedGeoModel> MODELS = new Loading<>(GeckoLibCache::model);
    private static final Map<ResourceLocation, BakedAnimations> ANIMATIONS = new Loading<>(GeckoLibCache::animations);

    private GeckoLibCache() {
    }

    public static Map<ResourceLocation, BakedGeoModel> getBakedModels() {
        return MODELS;
    }

    public static Map<ResourceLocation, BakedAnimations> getBakedAnimations() {
        return ANIMATIONS;
    }

    /** A map that loads a missing entry from the resources once; a missing file stays missing. */
    private static final class Loading<V> extends ConcurrentHashMap<ResourceLocation, V> {
        private final Function<JsonObject, V> reader;

        Loading(Function<JsonObject, V> reader) {
            this.reader = reader;
        }

        @Override
        public V get(Object key) {
            V value = super.get(key);
            if (value != null || !(key instanceof ResourceLocation location)) {
                return value;
            }
            JsonObject json = read(location);
            return json == null ? null : computeIfAbsent(location, ignored -> reader.apply(json));
        }
    }

    private static JsonObject read(ResourceLocation location) {
        String path = "assets/" + location.getNamespace() + "/" + location.getPath();
        try (InputStream in = GeckoLibCache.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null
                    : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static BakedGeoModel model(JsonObject json) {
        JsonArray bones = json.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject().getAsJsonArray("bones");
        Map<String, GeoBone> byName = new LinkedHashMap<>();
        List<GeoBone> top = new ArrayList<>();
        for (JsonElement element : bones) {
            JsonObject bone = element.getAsJsonObject();
            float[] pivot = floats(bone.get("pivot"), 1.0F);
            float[] rotation = floats(bone.get("rotation"), (float) Math.toRadians(1.0));
            GeoBone made = new GeoBone(bone.get("name").getAsString(), pivot[0], pivot[1], pivot[2],
                    rotation[0], rotation[1], rotation[2]);
            byName.put(made.getName(), made);
            // A bone whose parent comes later in the file, or is not found, becomes a top-level
            // bone here; GeckoLib links bones to their parents whatever their order in the file.
            GeoBone parent = bone.has("parent") ? byName.get(bone.get("parent").getAsString()) : null;
            (parent == null ? top : parent.getChildBones()).add(made);
        }
        return new BakedGeoModel(top);
    }

    private static BakedAnimations animations(JsonObject json) {
        Map<String, Animation> clips = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> clip : json.getAsJsonObject("animations").entrySet()) {
            JsonObject body = clip.getValue().getAsJsonObject();
            List<BoneAnimation> tracks = new ArrayList<>();
            JsonObject bones = body.has("bones") ? body.getAsJsonObject("bones") : new JsonObject();
            for (Map.Entry<String, JsonElement> bone : bones.entrySet()) {
                JsonElement rotation = bone.getValue().getAsJsonObject().get("rotation");
                if (rotation != null) {
                    tracks.add(new BoneAnimation(bone.getKey(), track(rotation)));
                }
            }
            // A clip without animation_length gets length 0 here, whereas GeckoLib then uses the
            // time of the clip's last keyframe.
            double seconds = body.has("animation_length") ? body.get("animation_length").getAsDouble() : 0.0;
            // The clip's loop setting is not read from the file here, whereas GeckoLib keeps it on
            // the Animation.
            clips.put(clip.getKey(), new Animation(clip.getKey(), seconds * 20.0, tracks));
        }
        return new BakedAnimations(clips);
    }

    /** Keys by time in seconds (or one constant value); each keyframe runs from the previous key's value to its own. */
    private static KeyframeStack<Keyframe<MathValue>> track(JsonElement rotation) {
        TreeMap<Double, float[]> keys = new TreeMap<>();
        if (rotation.isJsonArray()) {
            keys.put(0.0, floats(rotation, (float) Math.toRadians(1.0)));
        } else {
            for (Map.Entry<String, JsonElement> key : rotation.getAsJsonObject().entrySet()) {
                keys.put(Double.parseDouble(key.getKey()), floats(key.getValue(), (float) Math.toRadians(1.0)));
            }
        }
        List<List<Keyframe<MathValue>>> axes = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        double time = 0.0;
        float[] previous = keys.firstEntry().getValue();
        for (Map.Entry<Double, float[]> key : keys.entrySet()) {
            for (int axis = 0; axis < 3; axis++) {
                double start = previous[axis];
                double end = key.getValue()[axis];
                // No easing is read from the file here, whereas GeckoLib reads each keyframe's
                // easing and its arguments.
                axes.get(axis).add(new Keyframe<>((key.getKey() - time) * 20.0, () -> start, () -> end));
            }
            time = key.getKey();
            previous = key.getValue();
        }
        return new KeyframeStack<>(axes.get(0), axes.get(1), axes.get(2));
    }

    private static float[] floats(JsonElement array, float scale) {
        float[] values = new float[3];
        for (int i = 0; array != null && i < 3; i++) {
            values[i] = array.getAsJsonArray().get(i).getAsFloat() * scale;
        }
        return values;
    }
}
