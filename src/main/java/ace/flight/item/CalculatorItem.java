/*
 * Every mutation copies the stack's custom data, edits the record list and writes the whole tag
 * back through put; records and delete use the same private tag and records helpers. Record ids
 * come from a counter on the stack that only ever increases, so ids stay unique after deletions
 * and after old records are dropped at the cap. The calculator id is created with the first record
 * and is checked by delete before anything is removed.
 */
package ace.flight.item;

import ace.flight.platform.PlatformHooks;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps measurement records on the stack: each clicked block's position and the mass of the body
 * it stands on (0 in the world). The stack gets its own id with its first record, so a delete
 * request names the calculator it was made for.
 */
public class CalculatorItem extends Item {
    /**
     * Cap on kept records; recording past it drops the oldest record first.
     */
    public static final int MAX_RECORDS = 32;
    private static final String ID = "CalculatorId";
    private static final String NEXT_RECORD = "NextRecord";
    private static final String RECORDS = "Records";

    public CalculatorItem(Item.Properties properties) {
        super(properties);
    }

    public record Record(int id, BlockPos pos, double mass) {
    }

    /** Used in the air, it opens its screen on the client. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide) {
            PlatformHooks.openItemScreen(player, hand);
        }
        // Reports success on both sides, but only the client opens the screen.
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }

    @Nullable
    public static UUID calculatorId(ItemStack stack) {
        CompoundTag tag = tag(stack);
        return tag.hasUUID(ID) ? tag.getUUID(ID) : null;
    }

    /** Records pos; the oldest record goes once the cap is reached. Returns the new record's id. */
    public static int record(ItemStack stack, Level level, BlockPos pos) {
        CompoundTag tag = tag(stack);
        // Created on the first record, so a stack that has never recorded has no id and
        // calculatorId returns null.
        if (!tag.hasUUID(ID)) {
            tag.putUUID(ID, UUID.randomUUID());
        }
        // getInt gives 0 for a missing counter, so the first record gets id 0 and the counter
        // becomes 1.
        int id = tag.getInt(NEXT_RECORD);
        tag.putInt(NEXT_RECORD, id + 1);
        List<Record> records = records(tag);
        // With 32 records stored, the first is removed and the add brings the list back to 32.
        if (records.size() >= MAX_RECORDS) {
            records.removeFirst();
        }
        // Mass is read only when the block stands on a server sub-level body; anything else
        // records 0.
        double mass = Sable.HELPER.getContaining(level, pos) instanceof ServerSubLevel body
                ? body.getMassTracker().getMass() : 0.0;
        // The position is stored immutable so that a mutable caller position cannot change the
        // record later.
        records.add(new Record(id, pos.immutable(), mass));
        put(stack, tag, records);
        return id;
    }

    public static List<Record> records(ItemStack stack) {
        return records(tag(stack));
    }

    /** Deletes the record when the stack is the named calculator and holds it; true when one went. */
    public static boolean delete(ItemStack stack, UUID calculatorId, int recordId) {
        // A stack with no id never matches, since equals on the given id is false for null.
        if (!(stack.getItem() instanceof CalculatorItem) || !calculatorId.equals(calculatorId(stack))) {
            return false;
        }
        CompoundTag tag = tag(stack);
        List<Record> records = records(tag);
        // A record id that is not present leaves the stack unwritten.
        if (!records.removeIf(record -> record.id() == recordId)) {
            return false;
        }
        put(stack, tag, records);
        return true;
    }

    private static List<Record> records(CompoundTag tag) {
        List<Record> records = new ArrayList<>();
        ListTag list = tag.getList(RECORDS, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            int[] pos = entry.getIntArray("Pos");
            // Entries whose Pos is not exactly three ints are skipped, and the next put writes the
            // list back without them.
            if (pos.length == 3) {
                records.add(new Record(entry.getInt("Id"), new BlockPos(pos[0], pos[1], pos[2]),
                        entry.getDouble("Mass")));
            }
        }
        return records;
    }

    private static void put(ItemStack stack, CompoundTag tag, List<Record> records) {
        ListTag list = new ListTag();
        for (Record record : records) {
            CompoundTag entry = new CompoundTag();
            entry.putInt("Id", record.id());
            entry.putIntArray("Pos", new int[] { record.pos().getX(), record.pos().getY(), record.pos().getZ() });
            entry.putDouble("Mass", record.mass());
            list.add(entry);
        }
        tag.put(RECORDS, list);
        // The whole tag is written back, including the calculator id and counter set in record.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    private static CompoundTag tag(ItemStack stack) {
        // copyTag gives a copy, so edits to it reach the stack only through put.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }
}
