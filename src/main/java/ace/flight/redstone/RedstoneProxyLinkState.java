/*
 * Keeps the two proxy slots of one target and their bookkeeping. Linking fills the first free
 * slot, unlinking clears a slot and returns its claims, and claim queries take the union of the
 * slots' sets. A proxy matches a slot by id when both sides know one, otherwise by position. The
 * state round-trips through save and load under a single compound tag, with one entry per occupied
 * slot.
 */
package ace.flight.redstone;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * The proxy links of one controllable: two slots, each holding a proxy's id and position, the
 * target's number in that proxy's link table and the actions the proxy claims.
 */
public final class RedstoneProxyLinkState {
    private static final String TAG = "RedstoneProxyLinks";

    /**
     * Index 0 is slot 1 and index 1 is slot 2; every public slot number is the index plus one.
     */
    private final Slot[] slots = { new Slot(), new Slot() };

    /**
     * Links or unlinks a proxy. A new proxy takes the first free slot; a full target ignores it.
     * Returns the actions the departing proxy claimed (empty when linking).
     */
    public Set<String> notifyProxyLink(boolean linked, int linkIndex, @Nullable UUID proxyId,
            @Nullable BlockPos proxyWorldPos) {
        // The lookup comes first, so a proxy that links again keeps its own slot and its claims
        // instead of taking a second slot.
        Slot slot = find(proxyId, proxyWorldPos);
        if (!linked) {
            // Unlinking a proxy that holds no slot changes nothing and returns an empty set.
            if (slot == null) return Set.of();
            // Copied before clear, which swaps in a fresh set; the returned set is unmodifiable.
            Set<String> departing = Set.copyOf(slot.claims);
            slot.clear();
            return departing;
        }
        if (slot == null) {
            // A proxy with neither id nor position would leave the slot looking free and could
            // never be found again, so it is refused.
            if (proxyId == null && proxyWorldPos == null) return Set.of();
            // Slot 1 is preferred: with slot 1 free and slot 2 taken it gets slot 1, and with both
            // taken the link is ignored.
            slot = slots[0].isFree() ? slots[0] : slots[1].isFree() ? slots[1] : null;
            if (slot == null) return Set.of();
        }
        // A known proxy keeps its claims; its id and position are refreshed, as it may have moved.
        if (proxyId != null) slot.proxyId = proxyId;
        // Stored immutable, so a mutable position passed in cannot later change the stored key.
        if (proxyWorldPos != null) slot.proxyPos = proxyWorldPos.immutable();
        // Overwritten even for a known proxy, so the latest number always wins.
        slot.linkIndex = linkIndex;
        return Set.of();
    }

    public boolean isEmpty() {
        return slots[0].isFree() && slots[1].isFree();
    }

    public boolean acceptsProxy(@Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos) {
        // With neither id nor position the proxy can never be placed, matching the refusal in
        // notifyProxyLink.
        if (proxyId == null && proxyWorldPos == null) return false;
        return find(proxyId, proxyWorldPos) != null || slots[0].isFree() || slots[1].isFree();
    }

    /** 1 or 2, or 0 when the proxy holds no slot. */
    public int getProxySlot(@Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos) {
        Slot slot = find(proxyId, proxyWorldPos);
        // Maps the found slot object to its number by identity.
        return slot == null ? 0 : slot == slots[0] ? 1 : 2;
    }

    @Nullable
    public BlockPos getLinkedProxyPos(int slot) {
        // Any number other than 1 or 2, such as 0 or 3, gives null instead of an index error.
        return slot == 1 || slot == 2 ? slots[slot - 1].proxyPos : null;
    }

    @Nullable
    public UUID getLinkedProxyId(int slot) {
        return slot == 1 || slot == 2 ? slots[slot - 1].proxyId : null;
    }

    /** The target's number in the proxy's link table, 0 for a free slot or an unknown number. */
    public int getLinkIndex(int slot) {
        return slot == 1 || slot == 2 ? slots[slot - 1].linkIndex : 0;
    }

    /** Replaces the claims of a linked proxy. True when they changed; an unlinked proxy claims nothing. */
    public boolean updateClaims(@Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos, Set<String> claimedActions) {
        Slot slot = find(proxyId, proxyWorldPos);
        // An unlinked proxy gets false and nothing is stored; an equal set also gives false, so
        // true means the claims really changed.
        if (slot == null || slot.claims.equals(claimedActions)) return false;
        // Copied, so later changes to the caller's set do not reach the slot.
        slot.claims = new HashSet<>(claimedActions);
        return true;
    }

    public Set<String> getClaimedActions() {
        // Excludes nothing: sameProxy with a null id and null position never matches, because its
        // position test needs equal non-null positions.
        return getClaimedActionsExcluding(null, null);
    }

    public Set<String> getClaimedActionsExcluding(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
        // A union, so an action claimed by both slots appears once.
        Set<String> claimed = new HashSet<>();
        for (Slot slot : slots) {
            if (!slot.isFree() && !sameProxy(slot.proxyId, slot.proxyPos, proxyId, proxyPos)) {
                claimed.addAll(slot.claims);
            }
        }
        return claimed;
    }

    public Set<String> getClaimedActionsExcluding(@Nullable BlockPos proxyWorldPos) {
        return getClaimedActionsExcluding(null, proxyWorldPos);
    }

    public void save(CompoundTag tag) {
        CompoundTag links = new CompoundTag();
        for (int i = 0; i < slots.length; i++) {
            Slot slot = slots[i];
            // Free slots are not written; load reads their missing entries as empty tags and
            // leaves them free.
            if (slot.isFree()) continue;
            CompoundTag entry = new CompoundTag();
            if (slot.proxyId != null) entry.putUUID("Id", slot.proxyId);
            if (slot.proxyPos != null) {
                // Stored as three ints; load accepts only an array of length 3.
                entry.putIntArray("Pos",
                        new int[] { slot.proxyPos.getX(), slot.proxyPos.getY(), slot.proxyPos.getZ() });
            }
            entry.putInt("LinkIndex", slot.linkIndex);
            CompoundTag claims = new CompoundTag();
            // Claims become keys of a compound with true values; load reads only the keys.
            slot.claims.forEach(action -> claims.putBoolean(action, true));
            entry.put("Claims", claims);
            links.put("Slot" + (i + 1), entry);
        }
        // Replaces any earlier entry under the same key, so a slot freed since the last save
        // disappears from the tag.
        tag.put(TAG, links);
    }

    public void load(CompoundTag tag) {
        // A missing entry gives an empty compound, so a tag without links loads as two free slots.
        CompoundTag links = tag.getCompound(TAG);
        for (int i = 0; i < slots.length; i++) {
            Slot slot = slots[i];
            // Cleared first, so nothing from before the load survives in a slot the tag leaves
            // empty.
            slot.clear();
            CompoundTag entry = links.getCompound("Slot" + (i + 1));
            slot.proxyId = entry.hasUUID("Id") ? entry.getUUID("Id") : null;
            int[] pos = entry.getIntArray("Pos");
            // A missing or malformed array (length not 3) leaves the position null.
            slot.proxyPos = pos.length == 3 ? new BlockPos(pos[0], pos[1], pos[2]) : null;
            // An entry with neither id nor position leaves the slot free, and its index and claims
            // are not read.
            if (slot.isFree()) continue;
            slot.linkIndex = entry.getInt("LinkIndex");
            slot.claims = new HashSet<>(entry.getCompound("Claims").getAllKeys());
        }
    }

    public static ChatFormatting slotFormatting(int slot) {
        // Slot 1 is aqua, slot 2 light purple, and any other number, including 0 for no slot, is
        // gray.
        return switch (slot) {
            case 1 -> ChatFormatting.AQUA;
            case 2 -> ChatFormatting.LIGHT_PURPLE;
            default -> ChatFormatting.GRAY;
        };
    }

    /** The id decides when both sides know it; otherwise the world position does. */
    static boolean sameProxy(@Nullable UUID idA, @Nullable BlockPos posA, @Nullable UUID idB, @Nullable BlockPos posB) {
        // When both ids are known they alone decide, so the same id at a new position still
        // matches a proxy that moved.
        if (idA != null && idB != null) return idA.equals(idB);
        // Otherwise equal non-null positions decide; a slot with an id but no position never
        // matches a caller that gives only a position.
        return posA != null && Objects.equals(posA, posB);
    }

    @Nullable
    private Slot find(@Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos) {
        // Slot 1 is checked before slot 2, so the first match wins.
        for (Slot slot : slots) {
            if (!slot.isFree() && sameProxy(slot.proxyId, slot.proxyPos, proxyId, proxyWorldPos)) return slot;
        }
        return null;
    }

    /**
     * A slot is free exactly when both id and position are null; its link index and claims then
     * carry no meaning.
     */
    private static final class Slot {
        @Nullable UUID proxyId;
        @Nullable BlockPos proxyPos;
        int linkIndex;
        Set<String> claims = new HashSet<>();

        boolean isFree() {
            return proxyId == null && proxyPos == null;
        }

        void clear() {
            proxyId = null;
            proxyPos = null;
            linkIndex = 0;
            // A fresh set is assigned rather than emptying the old one.
            claims = new HashSet<>();
        }
    }
}
