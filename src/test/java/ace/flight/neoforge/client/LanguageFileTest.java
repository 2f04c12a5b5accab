/*
 * Checks that en_us.json and the mod's code agree on translation keys in both directions. Key
 * strings are collected by scanning the source under src/main/java with regular expressions. These
 * cover whole quoted keys, prefixes joined by "+", and constants or helpers that join a prefix to
 * a quoted suffix. Block names, plain item names and redstone action keys come from the live
 * registries once the shared host has started. Two assertions follow: every collected key must be
 * in the file, and every file key must be named or covered by a collected prefix.
 */
package ace.flight.neoforge.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ace.flight.host.FlightHost;
import ace.flight.redstone.RedstoneControllable;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.junit.jupiter.api.Test;

/** en_us.json holds every translatable key the code names, and no other. */
class LanguageFileTest {
    /**
     * Any of these categories followed by the mod's namespace starts a key.
     */
    private static final String KEY =
            "(?:action|block|goggle|gui|item|label|screen|tooltip)\\.create_flight_control\\.";
    /**
     * Group 1 is the quoted key; group 2 is set when a "+" follows, which marks the literal as a
     * prefix with a suffix joined at runtime.
     */
    private static final Pattern LITERAL = Pattern.compile("\"(" + KEY + "[\\w.]*)\"(\\s*\\+)?");
    /** A constant or a helper that joins a key prefix to a suffix: KEY = "…." or key(String s) { return "…." + s. */
    private static final Pattern JOINER = Pattern.compile(
            "(\\w+)(?: = |\\(String \\w+\\) \\{\\s*return (?:Component\\.translatable\\()?)\"("
                    + KEY + "[\\w.]*\\.)\"");
    /**
     * Only whole block or item names match, such as block.create_flight_control.x.
     */
    private static final Pattern NAME = Pattern.compile("(?:block|item)\\.create_flight_control\\.\\w+");

    @Test
    void everyKeyTheCodeNamesIsInTheFileAndNoOther() throws Exception {
        // Starting the host fills the registries read below.
        FlightHost.shared();
        Set<String> lang;
        try (var reader = new InputStreamReader(LanguageFileTest.class.getResourceAsStream(
                "/assets/create_flight_control/lang/en_us.json"), StandardCharsets.UTF_8)) {
            // TreeSets keep the failure lists sorted.
            lang = new TreeSet<>(JsonParser.parseReader(reader).getAsJsonObject().keySet());
        }
        Set<String> keys = new TreeSet<>(), prefixes = new TreeSet<>();
        // A relative path, so the test must run from the project root.
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path file : files.filter(path -> path.toString().endsWith(".java")).toList()) {
                String text = Files.readString(file);
                // A literal ending in "." or followed by "+" is a prefix, since its full key is
                // built at runtime; anything else is a whole key.
                for (Matcher literal = LITERAL.matcher(text); literal.find(); ) {
                    (literal.group(1).endsWith(".") || literal.group(2) != null ? prefixes : keys)
                            .add(literal.group(1));
                }
                // KEY + "waiting", key("axis"): the prefix joined to a whole suffix.
                for (Matcher joiner = JOINER.matcher(text); joiner.find(); ) {
                    // Finds uses of the constant or helper named in group 1 followed by a quoted
                    // suffix with no further "+". For example, with KEY =
                    // "screen.create_flight_control.x.", the use KEY + "waiting" adds
                    // "screen.create_flight_control.x.waiting".
                    Matcher use = Pattern.compile("\\b" + joiner.group(1) + "(?: \\+ |\\()\"([\\w.]*\\w)\"(?!\\s*\\+)")
                            .matcher(text);
                    while (use.find()) {
                        // onOff(key("working"), on) names "….working.on" and "….working.off".
                        List<String> ends = text.startsWith("onOff(", use.start() - 6)
                                ? List.of(".on", ".off") : List.of("");
                        ends.forEach(end -> keys.add(joiner.group(2) + use.group(1) + end));
                    }
                }
            }
        }
        // The game names blocks and plain items by their registry ids; the redstone actions name themselves.
        Set<String> names = new TreeSet<>(keys.stream().filter(key -> NAME.matcher(key).matches()).toList());
        for (ResourceLocation id : BuiltInRegistries.BLOCK.keySet()) {
            if (!id.getNamespace().equals("create_flight_control")) continue;
            names.add(BuiltInRegistries.BLOCK.get(id).getDescriptionId());
            BlockEntityType<?> type = BuiltInRegistries.BLOCK_ENTITY_TYPE.get(id);
            // Blocks with no entity type under the same id are skipped. A throwaway entity at the
            // origin is created only to ask for its redstone actions, whose keys the code never
            // spells out.
            if (type != null && type.create(new BlockPos(0, 0, 0), BuiltInRegistries.BLOCK.get(id).defaultBlockState())
                    instanceof RedstoneControllable target) {
                target.getRedstoneActions().forEach(action -> keys.add(action.translationKey()));
            }
        }
        for (ResourceLocation id : BuiltInRegistries.ITEM.keySet()) {
            // Block items take their block's name, so only other items are added, as
            // item.<namespace>.<path>.
            if (id.getNamespace().equals("create_flight_control")
                    && !(BuiltInRegistries.ITEM.get(id) instanceof BlockItem))
                names.add("item." + id.getNamespace() + "." + id.getPath());
        }
        keys.addAll(names);
        // Any collected key absent from the file fails, listed in sorted order.
        assertEquals(List.of(), keys.stream().filter(key -> !lang.contains(key)).toList(), "missing from en_us.json");
        // A file key is extra when nothing names it and either it is a block or item name or no
        // collected prefix starts it. Keys under a runtime prefix are therefore accepted, but
        // block and item names must match exactly.
        assertEquals(List.of(), lang.stream().filter(key -> !keys.contains(key) && (NAME.matcher(key).matches()
                || prefixes.stream().noneMatch(key::startsWith))).toList(), "in en_us.json, named by no code");
    }
}
