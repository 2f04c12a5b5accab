// Stand-in for the host's class net.minecraft.world.item.ItemStack (Minecraft): an item, a count and data components.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import org.jetbrains.annotations.Nullable;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    @Nullable
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(@Nullable Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() {
        // Gives null for an empty stack here, where Minecraft gives air.
        return item;
    }

    public int getCount() {
        return count;
    }

    public boolean isEmpty() {
        return item == null || count <= 0;
    }

    public boolean is(Item other) {
        // An empty stack matches no item here, while in Minecraft it counts as air.
        return !isEmpty() && item == other;
    }

    /** The player uses the stack in the air: its item decides what happens. */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand usedHand) {
        return isEmpty() ? InteractionResultHolder.pass(this) : item.use(level, player, usedHand);
    }

    /** The player uses the stack on a block whose own use passed: its item decides what happens. */
    public InteractionResult useOn(UseOnContext context) {
        return isEmpty() ? InteractionResult.PASS : item.useOn(context);
    }

    public Component getHoverName() {
        // A custom name component is not read here, unlike Minecraft.
        return Component.translatable(item.getDescriptionId());
    }

    /** The stack's tooltip: its name, what its item adds, then what NeoForge's ItemTooltipEvent listeners add. */
    public List<Component> getTooltipLines(Item.TooltipContext tooltipContext, @Nullable Player player,
            TooltipFlag tooltipFlag) {
        // Minecraft also adds component lines, such as enchantments and attributes, and the item
        // id under the advanced flag; this stub adds none of them.
        List<Component> lines = new ArrayList<>(List.of(getHoverName()));
        item.appendHoverText(this, tooltipContext, lines, tooltipFlag);
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(this, player, lines, tooltipFlag, tooltipContext));
        return lines;
    }

    public void shrink(int amount) {
        count -= amount;
    }

    /** Takes up to the amount off this stack into a new one. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, count);
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        return copyWithCount(count);
    }

    /** The same item, count and components. */
    public static boolean matches(ItemStack first, ItemStack second) {
        return first == second || first.isEmpty() && second.isEmpty() || !first.isEmpty() && !second.isEmpty()
                && first.item == second.item && first.count == second.count
                && first.components.equals(second.components);
    }

    /** The same item and components with another count. */
    public ItemStack copyWithCount(int count) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        // Only components set on this stack are found; Minecraft also falls back to the item's
        // default components, such as its maximum stack size.
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value == null ? fallback : value;
    }

    /** A null value removes the component. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    /** Item id, count and custom data; an empty stack gives an empty tag. Other components are not written. */
    public CompoundTag saveOptional(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        if (!isEmpty()) {
            tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
            tag.putInt("count", count);
            CustomData data = get(DataComponents.CUSTOM_DATA);
            if (data != null) {
                CompoundTag components = new CompoundTag();
                components.put("minecraft:custom_data", data.copyTag());
                tag.put("components", components);
            }
        }
        return tag;
    }

    /** An empty tag or an unknown item gives EMPTY. */
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        Item item = tag.contains("id") ? BuiltInRegistries.ITEM.get(ResourceLocation.parse(tag.getString("id"))) : null;
        if (item == null) {
            return EMPTY;
        }
        ItemStack stack = new ItemStack(item, Math.max(1, tag.getInt("count")));
        CompoundTag components = tag.getCompound("components");
        if (components.contains("minecraft:custom_data")) {
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(components.getCompound("minecraft:custom_data")));
        }
        return stack;
    }
}
