/*
 * Boots the shared FlightHost so the registries are filled, then checks that the resources the
 * game loads are on the class path. Every registered block needs a multipart blockstate with at
 * least one unconditional entry, and every model that blockstate names must exist. Every item
 * needs an item model; block items also need a loot table whose first pool's first entry names the
 * item. The thruster partial models are checked too. assertModel follows each model's textures and
 * parent chain recursively, and json fails with the missing path in its message.
 */
package ace.flight.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.host.FlightHost;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;

import org.junit.jupiter.api.Test;

/** What the game loads for each registered block and item: blockstate, models, item model, loot table. */
class BlockResourcesTest {
    /** The partial models FlightClientNeoForge names, drawn by the thruster renderer. */
    private static final List<String> PARTIALS = List.of("block/smart_vector_thruster_exhaust",
            "block/smart_vector_thruster_2x2_exhaust", "block/small_smart_vector_thruster_pan",
            "block/small_smart_vector_thruster_exhaust");

    @Test
    void everyBlockAndItemHasItsResources() throws Exception {
        // Called for its effect of booting the host; the returned host isn't used.
        FlightHost.shared();
        List<ResourceLocation> blocks = FlightHost.registered(BuiltInRegistries.BLOCK);
        assertFalse(blocks.isEmpty());
        for (ResourceLocation block : blocks) {
            // json adds the .json extension to this path.
            JsonObject blockstate = json("assets/" + block.getNamespace() + "/blockstates/" + block.getPath());
            // An entry with no condition applies to every state.
            assertTrue(blockstate.getAsJsonArray("multipart").asList().stream()
                    .anyMatch(entry -> !entry.getAsJsonObject().has("when")), block + " leaves states without a model");
            for (JsonElement entry : blockstate.getAsJsonArray("multipart")) {
                // Each entry's apply must be a single object carrying a model string.
                assertModel(entry.getAsJsonObject().getAsJsonObject("apply").get("model").getAsString());
            }
        }
        List<ResourceLocation> items = FlightHost.registered(BuiltInRegistries.ITEM);
        assertFalse(items.isEmpty());
        for (ResourceLocation item : items) {
            // Every item model is expected at namespace:item/path, whether or not the item places
            // a block.
            assertModel(item.getNamespace() + ":item/" + item.getPath());
            if (BuiltInRegistries.ITEM.get(item) instanceof BlockItem blockItem) {
                // Broken, the block drops itself: one pool, one entry naming its item.
                ResourceLocation block = BuiltInRegistries.BLOCK.getKey(blockItem.getBlock());
                // The loot table sits under the block's key rather than the item's, and only the
                // first pool's first entry is checked.
                JsonObject pool = json("data/" + block.getNamespace() + "/loot_table/blocks/" + block.getPath())
                        .getAsJsonArray("pools").get(0).getAsJsonObject();
                assertEquals(item.toString(), pool.getAsJsonArray("entries").get(0).getAsJsonObject()
                        .get("name").getAsString());
            }
        }
        for (String partial : PARTIALS) {
            // The partials are looked up under the mod's namespace.
            assertModel("create_flight_control:" + partial);
        }
    }

    /** The model, its textures and its parents (those of the mod) are on the class path. */
    private static void assertModel(String location) throws Exception {
        ResourceLocation model = ResourceLocation.parse(location);
        // Models in the minecraft namespace aren't checked, and a parent chain stops when it
        // reaches one.
        if (model.getNamespace().equals("minecraft")) {
            return;
        }
        JsonObject json = json("assets/" + model.getNamespace() + "/models/" + model.getPath());
        if (json.has("textures")) {
            // Every texture value in the model is parsed as a resource location and must have a
            // .png under assets.
            for (JsonElement texture : json.getAsJsonObject("textures").asMap().values()) {
                ResourceLocation png = ResourceLocation.parse(texture.getAsString());
                assertNotNull(BlockResourcesTest.class.getClassLoader().getResource(
                        "assets/" + png.getNamespace() + "/textures/" + png.getPath() + ".png"), png + " is missing");
            }
        }
        if (json.has("parent")) {
            // Follows the parent so that inherited models and textures are checked as well.
            assertModel(json.get("parent").getAsString());
        }
    }

    private static JsonObject json(String path) throws Exception {
        var stream = BlockResourcesTest.class.getClassLoader().getResourceAsStream(path + ".json");
        assertNotNull(stream, path + ".json is missing");
        // Try-with-resources closes the reader, and with it the stream.
        try (var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }
}
