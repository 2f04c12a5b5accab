/*
 * Runs a redstone proxy that keeps an ordered list of linked controllable blocks, stored as
 * offsets from itself. Every server tick it turns face signals, wireless channel strengths and
 * controller-hub channel strengths into per-action strengths sent to those targets. All three
 * input kinds use assignments naming a target offset and an action id. Each target is told its
 * link number (list index plus one) and the set of actions this proxy claims on it. Only changes
 * are sent, by comparing each tick's strengths with the previous tick's. After loading, links are
 * re-announced only once every linked position is loaded.
 */
package ace.flight.block;

import ace.flight.api.IFCCSwivelMount;
import ace.flight.item.FlightControlToolGunItem;
import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.FaceAssignment;
import ace.flight.redstone.ProxyChannelInput;
import ace.flight.redstone.ProxyFace;
import ace.flight.redstone.RedstoneAction;
import ace.flight.redstone.RedstoneControllable;
import ace.flight.redstone.RedstoneProxyConstraints;
import ace.flight.redstone.WirelessRedstoneFrequency;
import ace.flight.remote.ProxyControllerBindings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A redstone proxy: links to redstone-controllable blocks on its body and drives their actions from
 * its six faces, its wireless channels and the channels of a bound game-controller hub. Every
 * change of links or inputs raises the configuration revision, which guards the editor.
 */
public class FlightControlRedstoneProxyBlockEntity extends BlockEntity implements MenuProvider {
    /** Wireless channel inputs, each listening on a two-item frequency. */
    public static final int CHANNELS = 8;

    /**
     * A fresh random id for each new block entity; loadAdditional replaces it with the saved one,
     * so the id passed to targets stays the same across saves.
     */
    private UUID proxyId = UUID.randomUUID();
    private long configurationRevision;
    /**
     * Parallel lists: entry i of each describes link i, which its target sees as link number i +
     * 1. Every add and remove keeps the two lists in step.
     */
    private final List<BlockPos> linkedOffsets = new ArrayList<>();
    private final List<String> linkedDescIds = new ArrayList<>();
    /**
     * Indexed by ProxyFace ordinal; serverTick uses that same ordinal to pick the matching
     * Direction.
     */
    private final FaceAssignment[] faceAssignments = new FaceAssignment[ProxyFace.values().length];
    /**
     * Always unmodifiable, since it is set only from List.copyOf or Stream.toList, so every change
     * replaces the whole list.
     */
    private List<ProxyChannelInput> channelInputs;
    /**
     * The bindings use offersAction to check that an assignment names an action a linked target
     * actually offers.
     */
    private final ProxyControllerBindings controllerBindings = new ProxyControllerBindings(this, this::offersAction);
    /** Loaded links are told to their targets once all of them are loaded. */
    private boolean blueprintLinkedTargetRestoreDeferred;
    /** The strength last sent to each input's action; only non-zero ones are kept. */
    private Map<Input, Integer> driven = new HashMap<>();

    /** One driven action: the target's offset, the action and the face (null for channels and hubs). */
    private record Input(BlockPos targetOffset, String actionId, @Nullable ProxyFace face) {
    }

    /**
     * A new proxy starts with every face unassigned and CHANNELS channels, each unassigned and
     * with two empty frequency items.
     */
    public FlightControlRedstoneProxyBlockEntity(BlockPos pos, BlockState state) {
        super(PlatformHooks.REDSTONE_PROXY_BE_TYPE, pos, state);
        Arrays.fill(faceAssignments, FaceAssignment.NONE);
        List<ProxyChannelInput> channels = new ArrayList<>();
        for (int i = 0; i < CHANNELS; i++) {
            channels.add(new ProxyChannelInput(FaceAssignment.NONE,
                    new WirelessRedstoneFrequency(ItemStack.EMPTY, ItemStack.EMPTY)));
        }
        channelInputs = List.copyOf(channels);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, FlightControlRedstoneProxyBlockEntity proxy) {
        if (!level.isClientSide) {
            proxy.serverTick();
        }
    }

    public UUID getProxyId() {
        return proxyId;
    }

    public long getConfigurationRevision() {
        return configurationRevision;
    }

    public boolean isBlueprintLinkedTargetRestoreDeferred() {
        return blueprintLinkedTargetRestoreDeferred;
    }

    public List<BlockPos> getLinkedOffsets() {
        return List.copyOf(linkedOffsets);
    }

    public List<String> getLinkedDescIds() {
        return List.copyOf(linkedDescIds);
    }

    /**
     * Returns false instead of throwing when there is no level or the index is out of range.
     */
    public boolean isSwivelMountEntry(int index) {
        return level != null && index >= 0 && index < linkedOffsets.size()
                && level.getBlockEntity(worldPosition.offset(linkedOffsets.get(index))) instanceof IFCCSwivelMount;
    }

    public FaceAssignment getFaceAssignment(ProxyFace face) {
        return faceAssignments[face.ordinal()];
    }

    public List<ProxyChannelInput> getChannelInputs() {
        return channelInputs;
    }

    public ProxyControllerBindings controllerBindings() {
        return controllerBindings;
    }

    /** The controllable at a linked offset, null when the offset is not linked or its block is gone. */
    @Nullable
    public RedstoneControllable firstControllableInLinkedEntry(BlockPos offset) {
        // Gated on the link list, so a target is unreachable once its offset is removed. For this
        // reason unlinkBlock and onBroken send off signals and notifications before dropping
        // links.
        if (level == null || !linkedOffsets.contains(offset)) {
            return null;
        }
        return level.getBlockEntity(worldPosition.offset(offset)) instanceof RedstoneControllable target
                ? target : null;
    }

    /**
     * Links a controllable on the same body (or both in the world). Refused for this block, a block
     * already linked, a full link table, a target with both proxy slots taken, or another body.
     */
    public boolean linkBlock(BlockPos worldPos) {
        // The cheap checks come first: level, self, duplicate offset, and whether one more link is
        // supported. Only after these is the target block entity examined.
        BlockPos offset = worldPos.subtract(worldPosition);
        if (level == null || worldPos.equals(worldPosition) || linkedOffsets.contains(offset)
                || !RedstoneProxyConstraints.isSnapshotLinkCountSupported(linkedOffsets.size() + 1)) {
            return false;
        }
        BlockEntity entity = level.getBlockEntity(worldPos);
        if (!(entity instanceof RedstoneControllable target) || !target.acceptsProxy(proxyId, worldPosition)
                || !FlightControlToolGunItem.areSameSublevel(level, worldPosition, this, worldPos, entity)) {
            return false;
        }
        // immutable() stores a copy in case a mutable position was passed in.
        linkedOffsets.add(offset.immutable());
        linkedDescIds.add(entity.getBlockState().getBlock().getDescriptionId());
        // The new link's number is the new list size, so the third link is told 3. It then gets
        // whatever actions the existing assignments already claim on that offset.
        target.notifyProxyLink(true, linkedOffsets.size(), proxyId, worldPosition);
        target.updateProxyActionClaims(proxyId, worldPosition, claims(offset));
        changed();
        return true;
    }

    /**
     * Unlinks the block at a world position: its actions are released and dropped from every input,
     * and the targets after it are told their new numbers.
     */
    public boolean unlinkBlock(BlockPos worldPos) {
        BlockPos offset = worldPos.subtract(worldPosition);
        int index = linkedOffsets.indexOf(offset);
        if (index < 0) {
            return false;
        }
        // Releasing first matters: send reaches a target only while its offset is still linked, so
        // every held action gets its off signal before the link is removed.
        release(input -> input.targetOffset().equals(offset));
        RedstoneControllable target = firstControllableInLinkedEntry(offset);
        if (target != null) {
            target.notifyProxyLink(false, 0, proxyId, worldPosition);
        }
        linkedOffsets.remove(index);
        if (index < linkedDescIds.size()) {
            linkedDescIds.remove(index);
        }
        // Every face, channel and controller binding that points at the removed offset is reset to
        // NONE, so no input keeps driving an unlinked position.
        for (int i = 0; i < faceAssignments.length; i++) {
            faceAssignments[i] = unlinked(faceAssignments[i], offset);
        }
        channelInputs = channelInputs.stream()
                .map(channel -> new ProxyChannelInput(unlinked(channel.assignment(), offset), channel.frequency()))
                .toList();
        controllerBindings.replace(controllerBindings.bindings().stream()
                .map(binding -> new ProxyControllerBindings.Binding(binding.channel(),
                        unlinked(binding.assignment(), offset))).toList());
        // Later links shift down by one and are told their new numbers. With links A, B and C,
        // removing B at index 1 moves C to index 1, and C is told 2.
        for (int i = index; i < linkedOffsets.size(); i++) {
            RedstoneControllable next = firstControllableInLinkedEntry(linkedOffsets.get(i));
            if (next != null) {
                next.notifyProxyLink(true, i + 1, proxyId, worldPosition);
            }
        }
        changed();
        return true;
    }

    /** Writes faces, wireless channels and controller bindings at once and renews every target's claims. */
    public void setInputConfiguration(FaceAssignment[] faces, List<ProxyChannelInput> channels,
            List<ProxyControllerBindings.Binding> bindings) {
        // faces must hold at least one entry per ProxyFace, because exactly that many are copied.
        System.arraycopy(faces, 0, faceAssignments, 0, faceAssignments.length);
        channelInputs = List.copyOf(channels);
        controllerBindings.replace(bindings);
        // Inputs dropped here are not released at once. The next serverTick finds them missing
        // from its wanted map and sends them to zero.
        for (BlockPos offset : linkedOffsets) {
            RedstoneControllable target = firstControllableInLinkedEntry(offset);
            if (target != null) {
                target.updateProxyActionClaims(proxyId, worldPosition, claims(offset));
            }
        }
        changed();
    }

    /** The block is gone: held actions are released and every target is unlinked. */
    void onBroken() {
        // Release comes before the unlink notifications, as in unlinkBlock, because targets are
        // reachable only while still linked.
        release(input -> true);
        for (BlockPos offset : linkedOffsets) {
            RedstoneControllable target = firstControllableInLinkedEntry(offset);
            if (target != null) {
                target.notifyProxyLink(false, 0, proxyId, worldPosition);
            }
        }
        controllerBindings.stop();
    }

    /** True when the assignment names a linked target that offers the action. */
    private boolean offersAction(FaceAssignment assignment) {
        // Compares the assignment's action id with the ids the target lists. Returns false when
        // the offset is not linked or its block is gone.
        RedstoneControllable target = firstControllableInLinkedEntry(assignment.targetOffset());
        return target != null
                && target.getRedstoneActions().stream().map(RedstoneAction::id).anyMatch(assignment.actionId()::equals);
    }

    private void serverTick() {
        // While the restore waits on unloaded positions, the whole tick is skipped, so no signal
        // is read or sent.
        if (blueprintLinkedTargetRestoreDeferred && !restoreLinkedTargets()) {
            return;
        }
        Map<Input, Integer> wanted = new HashMap<>();
        for (ProxyFace face : ProxyFace.values()) {
            // Relies on ProxyFace declaring its faces in the same order as Direction.
            Direction direction = Direction.values()[face.ordinal()];
            want(wanted, faceAssignments[face.ordinal()], face,
                    level.getSignal(worldPosition.relative(direction), direction));
        }
        for (ProxyChannelInput channel : channelInputs) {
            // Unassigned channels are skipped before any wireless lookup is made.
            if (channel.assignment().hasAssignment()) {
                want(wanted, channel.assignment(), null,
                        PlatformHooks.receivedWireless(level, worldPosition, channel.frequency()));
            }
        }
        Map<String, Integer> hub = controllerBindings.signals();
        for (ProxyControllerBindings.Binding binding : controllerBindings.bindings()) {
            // A hub channel with no signal counts as 0, which want then ignores.
            want(wanted, binding.assignment(), null, hub.getOrDefault(binding.channel(), 0));
        }
        // Walks the union of last tick's inputs and this tick's. An input only in driven is sent
        // from its old strength down to 0, and one only in wanted is sent up from 0. For example,
        // a face held at 7 that drops to 0 is sent 7 to 0 once, and afterwards neither map holds
        // it.
        Set<Input> inputs = new HashSet<>(driven.keySet());
        inputs.addAll(wanted.keySet());
        for (Input input : inputs) {
            send(input, driven.getOrDefault(input, 0), wanted.getOrDefault(input, 0));
        }
        // wanted holds only positive strengths, so replacing driven with it keeps driven limited
        // to non-zero entries.
        driven = wanted;
    }

    private static void want(Map<Input, Integer> wanted, FaceAssignment assignment, @Nullable ProxyFace face,
            int strength) {
        // Strength is capped at 15, and inputs sharing a key merge to the larger value. Channels
        // and hubs use a null face, so channel strength 5 and hub strength 12 on the same action
        // become one input at 12, while each face keeps its own key.
        if (assignment.hasAssignment() && strength > 0) {
            wanted.merge(new Input(assignment.targetOffset(), assignment.actionId(), face), Math.min(strength, 15),
                    Math::max);
        }
    }

    private void send(Input input, int before, int now) {
        // An unchanged strength sends nothing, so a steady input costs only map lookups each tick.
        if (before == now) {
            return;
        }
        RedstoneControllable target = firstControllableInLinkedEntry(input.targetOffset());
        if (target != null) {
            // Passes whether the action is now on, whether it was off before, the new strength,
            // and the face, which is null for channels and hubs. If the target is gone, the change
            // is dropped while the caller still records it.
            target.applyRedstoneSignal(input.actionId(), now > 0, before == 0, now, proxyId, worldPosition,
                    input.face());
        }
    }

    private void release(Predicate<Input> which) {
        // Each matching entry is sent to 0 and removed, so the next tick no longer counts it as
        // driven.
        driven.entrySet().removeIf(entry -> {
            if (!which.test(entry.getKey())) {
                return false;
            }
            send(entry.getKey(), entry.getValue(), 0);
            return true;
        });
    }

    /**
     * Tells loaded links to their targets once every linked position is loaded; a position that
     * holds no controllable any more is dropped. True when done.
     */
    private boolean restoreLinkedTargets() {
        // Any unloaded linked position defers the whole restore to a later tick.
        for (BlockPos offset : linkedOffsets) {
            if (!level.isLoaded(worldPosition.offset(offset))) {
                return false;
            }
        }
        // The flag is cleared before the pass that can change the link list.
        blueprintLinkedTargetRestoreDeferred = false;
        // Iterates a copy because unlinkBlock removes from linkedOffsets. A position with no
        // controllable left is unlinked, which renumbers the rest.
        for (BlockPos offset : List.copyOf(linkedOffsets)) {
            if (firstControllableInLinkedEntry(offset) == null) {
                unlinkBlock(worldPosition.offset(offset));
            }
        }
        // After pruning, every remaining offset holds a controllable, so target is not null here.
        // Each one is told its number and its claims again.
        for (int i = 0; i < linkedOffsets.size(); i++) {
            RedstoneControllable target = firstControllableInLinkedEntry(linkedOffsets.get(i));
            target.notifyProxyLink(true, i + 1, proxyId, worldPosition);
            target.updateProxyActionClaims(proxyId, worldPosition, claims(linkedOffsets.get(i)));
        }
        return true;
    }

    /** The actions this proxy's inputs map onto the target at the offset. */
    private Set<String> claims(BlockPos offset) {
        // Collects assignments from faces, channels and controller bindings together. An action
        // named by several inputs is claimed once.
        Set<String> claimed = new HashSet<>();
        List<FaceAssignment> assignments = new ArrayList<>(Arrays.asList(faceAssignments));
        channelInputs.forEach(channel -> assignments.add(channel.assignment()));
        controllerBindings.bindings().forEach(binding -> assignments.add(binding.assignment()));
        for (FaceAssignment assignment : assignments) {
            if (assignment.hasAssignment() && assignment.targetOffset().equals(offset)) {
                claimed.add(assignment.actionId());
            }
        }
        return claimed;
    }

    private static FaceAssignment unlinked(FaceAssignment assignment, BlockPos offset) {
        return assignment.hasAssignment() && assignment.targetOffset().equals(offset)
                ? FaceAssignment.NONE : assignment;
    }

    private void changed() {
        // Every link or input change raises the revision and marks the block entity for saving.
        configurationRevision++;
        setChanged();
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_flight_control.flight_control_redstone_proxy");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new FlightControlRedstoneProxyMenu(containerId, inventory, this);
    }

    /**
     * NONE saves as an empty tag, which loadAssignment reads back as NONE because Target is then
     * not three ints long.
     */
    public static CompoundTag saveAssignment(FaceAssignment assignment) {
        CompoundTag tag = new CompoundTag();
        if (assignment.hasAssignment()) {
            BlockPos offset = assignment.targetOffset();
            tag.putIntArray("Target", new int[] { offset.getX(), offset.getY(), offset.getZ() });
            tag.putString("Action", assignment.actionId());
        }
        return tag;
    }

    public static FaceAssignment loadAssignment(CompoundTag tag) {
        int[] offset = tag.getIntArray("Target");
        return offset.length == 3
                ? new FaceAssignment(new BlockPos(offset[0], offset[1], offset[2]), tag.getString("Action"))
                : FaceAssignment.NONE;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putUUID("ProxyId", proxyId);
        tag.putLong("Revision", configurationRevision);
        ListTag links = new ListTag();
        for (int i = 0; i < linkedOffsets.size(); i++) {
            BlockPos offset = linkedOffsets.get(i);
            CompoundTag link = new CompoundTag();
            link.putIntArray("Offset", new int[] { offset.getX(), offset.getY(), offset.getZ() });
            // If the description list is shorter, an empty description is written so the link
            // still saves.
            link.putString("Desc", i < linkedDescIds.size() ? linkedDescIds.get(i) : "");
            links.add(link);
        }
        tag.put("Links", links);
        ListTag faces = new ListTag();
        Arrays.stream(faceAssignments).forEach(assignment -> faces.add(saveAssignment(assignment)));
        tag.put("Faces", faces);
        ListTag channels = new ListTag();
        for (ProxyChannelInput channel : channelInputs) {
            CompoundTag saved = saveAssignment(channel.assignment());
            // Each channel tag holds its assignment keys plus the two frequency items. These are
            // saved with saveOptional, so empty items save too.
            saved.put("First", channel.frequency().first().saveOptional(registries));
            saved.put("Second", channel.frequency().second().saveOptional(registries));
            channels.add(saved);
        }
        tag.put("Channels", channels);
        controllerBindings.save(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A tag without ProxyId keeps the random id made by the constructor.
        if (tag.hasUUID("ProxyId")) {
            proxyId = tag.getUUID("ProxyId");
        }
        configurationRevision = tag.getLong("Revision");
        linkedOffsets.clear();
        linkedDescIds.clear();
        ListTag links = tag.getList("Links", Tag.TAG_COMPOUND);
        for (int i = 0; i < links.size(); i++) {
            int[] offset = links.getCompound(i).getIntArray("Offset");
            // A link whose offset is not three ints is skipped together with its description,
            // keeping the two lists in step.
            if (offset.length == 3) {
                linkedOffsets.add(new BlockPos(offset[0], offset[1], offset[2]));
                linkedDescIds.add(links.getCompound(i).getString("Desc"));
            }
        }
        ListTag faces = tag.getList("Faces", Tag.TAG_COMPOUND);
        for (int i = 0; i < faceAssignments.length; i++) {
            // Face entries missing from the tag fall back to NONE.
            faceAssignments[i] = i < faces.size() ? loadAssignment(faces.getCompound(i)) : FaceAssignment.NONE;
        }
        ListTag channels = tag.getList("Channels", Tag.TAG_COMPOUND);
        List<ProxyChannelInput> loaded = new ArrayList<>();
        // Exactly CHANNELS channels are always built. A missing entry loads from an empty tag as
        // unassigned with empty items, and saved entries past CHANNELS are ignored.
        for (int i = 0; i < CHANNELS; i++) {
            CompoundTag saved = i < channels.size() ? channels.getCompound(i) : new CompoundTag();
            loaded.add(new ProxyChannelInput(loadAssignment(saved), new WirelessRedstoneFrequency(
                    ItemStack.parseOptional(registries, saved.getCompound("First")),
                    ItemStack.parseOptional(registries, saved.getCompound("Second")))));
        }
        channelInputs = List.copyOf(loaded);
        controllerBindings.load(tag);
        // Targets are re-announced by the first server tick that finds all linked positions
        // loaded.
        blueprintLinkedTargetRestoreDeferred = !linkedOffsets.isEmpty();
        // driven starts empty, so the first tick sends every active input as a rise from 0.
        driven = new HashMap<>();
    }
}
