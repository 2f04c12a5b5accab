/*
 * Defines an ordered list of named readers over a state type T, and sample turns one state into an
 * immutable, ordered name-to-value map. Schemas are built once from field(...) entries. Sampling
 * then calls each reader in turn, so a reader runs once per sample.
 */
package ace.flight.observation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * The named values a source publishes, in a fixed order, each read from a captured state of type
 * T. Values are plain numbers, booleans and strings so any script side can take them.
 */
public final class ObservableSchema<T> {
    private final List<Field<T>> fields;

    @SafeVarargs
    public ObservableSchema(Field<T>... fields) {
        // List.of freezes the fields in the order given and throws on a null field.
        this.fields = List.of(fields);
    }

    public static <T> Field<T> field(String name, Function<T, Object> reader) {
        return new Field<>(name, reader);
    }

    /**
     * The LinkedHashMap keeps schema order. If two fields share a name, the later value wins but
     * keeps the first field's position. The map is wrapped unmodifiable before it is handed out.
     */
    public Snapshot sample(T state) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Field<T> field : fields) {
            values.put(field.name(), field.reader().apply(state));
        }
        return new Snapshot(Collections.unmodifiableMap(values));
    }

    public record Field<T>(String name, Function<T, Object> reader) {
    }

    /** The values of one sample, in schema order. */
    public record Snapshot(Map<String, Object> values) {
        /**
         * Returns null for a name the schema does not have, and also for a field whose reader
         * returned null.
         */
        public Object get(String name) {
            return values.get(name);
        }
    }
}
