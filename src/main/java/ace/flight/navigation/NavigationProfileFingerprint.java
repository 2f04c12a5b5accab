/*
 * Builds a profile's identity triple and computes the content hash it carries. of reads the id and
 * revision from the definition and asks it for canonicalHash, which calls back into the static
 * canonicalHash here. That method encodes the profile with NavigationProfileCodec, strips the two
 * identity keys, writes the NBT and digests the bytes.
 */
package ace.flight.navigation;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/** Identity of one profile version: document, revision and the hash of its content. */
public record NavigationProfileFingerprint(UUID documentId, long definitionRevision, String canonicalHash) {
    public static NavigationProfileFingerprint of(NavigationProfileDefinition definition) {
        return new NavigationProfileFingerprint(definition.documentId(), definition.definitionRevision(),
                definition.canonicalHash());
    }

    /**
     * SHA-256 over the NBT bytes of the encoded profile without its document id and revision, so
     * the hash depends on the content alone.
     */
    static String canonicalHash(NavigationProfileDefinition definition) {
        CompoundTag content = NavigationProfileCodec.encode(definition);
        // With both keys gone, identical content under different ids or revisions gives the same
        // hash.
        content.remove(NavigationProfileCodec.DOCUMENT_ID);
        content.remove(NavigationProfileCodec.REVISION);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            NbtIo.write(content, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try {
            // HexFormat.of() writes lowercase hex, so the 32 digest bytes become 64 characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
