// Stand-in for the host's class net.neoforged.neoforge.client.model.data.ModelProperty (NeoForge): the key of one value
// in a model's data.
package net.neoforged.neoforge.client.model.data;

/**
 * Has no predicate; NeoForge's property can be built with one that each value given to it must
 * pass.
 */
public class ModelProperty<T> {
}
