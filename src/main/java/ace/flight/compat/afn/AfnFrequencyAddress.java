/*
 * Models a frequency as two parts, built either from live item stacks or from NBT, and writes them
 * back to NBT under the same keys. Each Part keeps the item's registry id as a string and its
 * custom data component. It also holds an authentication flag and an optional board address, which
 * only the tag path can set. fromTag requires both sides to be present and parses each non-empty
 * item id. toTag leaves out empty data and an absent board.
 */
package ace.flight.compat.afn;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * An AFN frequency: a pair of item stacks, each side kept as a snapshot of its item and custom
 * data (the count does not matter). A side captured through AFN may also say that AFN
 * authenticated it and which board it addresses.
 */
public record AfnFrequencyAddress(Part first, Part second) {
    public AfnFrequencyAddress {
        // Null sides are rejected at construction, so every address has both parts.
        Objects.requireNonNull(first);
        Objects.requireNonNull(second);
    }

    /** Plain stacks carry no AFN authentication and no board address. */
    public static AfnFrequencyAddress fromStacks(ItemStack first, ItemStack second) {
        return new AfnFrequencyAddress(Part.of(first), Part.of(second));
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.put("first", first.toTag());
        tag.put("second", second.toTag());
        return tag;
    }

    /** @throws IllegalArgumentException when a side is missing or names no valid item id */
    public static AfnFrequencyAddress fromTag(CompoundTag tag) {
        return new AfnFrequencyAddress(Part.fromTag(tag, "first"), Part.fromTag(tag, "second"));
    }

    /** One side of the pair; an empty item id means no stack was captured on it. */
    public record Part(String item, CustomData data, boolean authenticated, Optional<BoardAddress> boardAddress) {
        public Part {
            Objects.requireNonNull(item);
            Objects.requireNonNull(data);
            Objects.requireNonNull(boardAddress);
        }

        static Part of(ItemStack stack) {
            if (stack.isEmpty()) {
                // An empty stack becomes the empty id with empty data, which hasStackSnapshot
                // reports as false.
                return new Part("", CustomData.EMPTY, false, Optional.empty());
            }
            // If the registry gives no key for the item, this fails with a NullPointerException
            // saying the item is unregistered.
            ResourceLocation id = Objects.requireNonNull(BuiltInRegistries.ITEM.getKey(stack.getItem()),
                    "unregistered item");
            // Stack count and components other than custom data are not captured, so two stacks
            // that differ only in those give equal parts.
            return new Part(id.toString(), stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY), false,
                    Optional.empty());
        }

        public boolean hasStackSnapshot() {
            return !item.isEmpty();
        }

        CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putString("item", item);
            // Empty custom data is left out of the tag; on reading, a missing data entry comes
            // back as an empty compound.
            if (!data.isEmpty()) {
                tag.put("data", data.copyTag());
            }
            tag.putBoolean("authenticated", authenticated);
            boardAddress.ifPresent(board -> {
                CompoundTag boardTag = new CompoundTag();
                // A board with no owner is still written, as an empty compound, so that the
                // board's presence survives a reload.
                board.owner().ifPresent(owner -> boardTag.putUUID("owner", owner));
                tag.put("board", boardTag);
            });
            return tag;
        }

        static Part fromTag(CompoundTag parent, String key) {
            // Each side needs a compound under its key that holds an item entry, even an empty
            // one; otherwise the whole address fails to read.
            if (!parent.contains(key, Tag.TAG_COMPOUND) || !parent.getCompound(key).contains("item")) {
                throw new IllegalArgumentException("missing frequency side " + key);
            }
            CompoundTag tag = parent.getCompound(key);
            String item = tag.getString("item");
            if (!item.isEmpty()) {
                // Parsing normalizes the id, so "stick" reads back as "minecraft:stick", and it
                // fails on an invalid id.
                item = ResourceLocation.parse(item).toString();
            }
            // A board compound without an owner UUID gives a board address with an empty owner,
            // matching how toTag writes it.
            Optional<BoardAddress> board = tag.contains("board", Tag.TAG_COMPOUND)
                    ? Optional.of(new BoardAddress(tag.getCompound("board").hasUUID("owner")
                            ? Optional.of(tag.getCompound("board").getUUID("owner")) : Optional.empty()))
                    : Optional.empty();
            return new Part(item, CustomData.of(tag.getCompound("data")), tag.getBoolean("authenticated"), board);
        }
    }

    /** The AFN board a side addresses, with the player who owns it when the board has one. */
    public record BoardAddress(Optional<UUID> owner) {
        public BoardAddress {
            Objects.requireNonNull(owner);
        }
    }
}
