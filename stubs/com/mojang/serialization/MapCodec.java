// Stand-in for the host's class com.mojang.serialization.MapCodec (Mojang DataFixerUpper): only its type; the
// project names block codecs but never encodes or decodes with them.
package com.mojang.serialization;

/**
 * Empty and concrete here; the library's MapCodec is abstract and declares encode and decode.
 */
public class MapCodec<A> {
}
