/*
 * Turns right-clicks on blocks made with the flight control tool gun into selections, links and
 * unlinks, and always cancels the event once a click is handled. onRightClickBlock finds the block
 * that counts, following a multi-block part to its anchor, sorts it into one role and picks a
 * single branch. toggleLink, toggleCreativeLink, toggleSeat and linkGroup each build the
 * action-bar message. link and linkFlap move a controller or flap bearing off its former computer
 * onto the new one. Between clicks the only shared state lives on the item stack: one selected
 * position, which a computer or a proxy fills, and the selection group.
 */
package ace.flight.neoforge;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.api.IFCCToolGunSelectionRedirect;
import ace.flight.api.WrenchContributor;
import ace.flight.block.CreativeFlightControlComputerBlockEntity;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.block.FlightControlRedstoneProxyBlockEntity;
import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.block.NavigationTerminalBlockEntity;
import ace.flight.item.FlightControlToolGunItem;
import ace.flight.redstone.RedstoneControllable;

import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Clicks with the flight control tool gun. A computer is selected first, then each controller or
 * actuator clicked is linked to it, or unlinked when it already is; a creative computer takes only
 * navigation terminals, and flap bearings as its decorative flaps. In group mode clicks gather a
 * selection group; with a group loaded, clicking a (survival) computer links the whole group to it.
 * Clicking a seat binds it to the selected computer's mouse flight controller, or unbinds it.
 * Outside the group modes a redstone proxy is selected the same way, and each redstone-controllable
 * block clicked then is linked to it or unlinked; the proxy itself refuses what it can't link.
 */
final class FlightControlToolGunInteractionHandler {
    /**
     * Prefix of every translation key shown here; each message appends its own suffix to it.
     */
    private static final String KEY = "item.create_flight_control.flight_control_tool_gun.";

    private FlightControlToolGunInteractionHandler() {
    }

    /**
     * Until this runs, tool gun clicks reach no handler at all.
     */
    static void register() {
        NeoForge.EVENT_BUS.addListener(FlightControlToolGunInteractionHandler::onRightClickBlock);
    }

    private static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        ItemStack stack = event.getItemStack();
        Player player = event.getEntity();
        Level level = event.getLevel();
        // Returning here leaves the event uncancelled, so other items, spectators and protected
        // positions keep their normal handling.
        if (!(stack.getItem() instanceof FlightControlToolGunItem) || player.isSpectator()
                || !level.mayInteract(player, event.getPos())) {
            return;
        }
        BlockPos pos = event.getPos();
        // May be null, as for a seat, which has no block entity.
        BlockEntity target = level.getBlockEntity(pos);
        // Parts of a multi-block stand for their anchor; a null anchor keeps the clicked block.
        BlockPos anchor = target instanceof IFCCToolGunSelectionRedirect redirect
                ? redirect.getFCCToolGunSelectionAnchorPos() : null;
        if (anchor != null) {
            pos = anchor;
            target = level.getBlockEntity(pos);
        }
        // Covers both kinds of computer; later branches tell survival and creative apart where it
        // matters.
        boolean computer = target instanceof FlightControlComputerBlockEntity
                || target instanceof CreativeFlightControlComputerBlockEntity;
        // Tested at the redirected position, so a part anchored to a seat counts as that seat.
        boolean seat = level.getBlockState(pos).getBlock() instanceof SeatBlock;
        // True while collecting a group or while one is loaded; it switches off both proxy paths
        // below.
        boolean grouping = FlightControlToolGunItem.isSelectionGroupMode(stack)
                || FlightControlToolGunItem.hasLoadedSelectionGroup(stack);
        boolean proxy = !grouping && target instanceof FlightControlRedstoneProxyBlockEntity;
        BlockPos selected = FlightControlToolGunItem.getSelected(stack);
        // Set only when the clicked block is redstone-controllable and the stack's selection
        // resolves to a loaded proxy. The chunk check runs before the block entity lookup. With a
        // computer selected instead, this stays null.
        FlightControlRedstoneProxyBlockEntity selectedProxy = !grouping && target instanceof RedstoneControllable
                && selected != null && level.hasChunkAt(selected)
                && level.getBlockEntity(selected) instanceof FlightControlRedstoneProxyBlockEntity linking
                ? linking : null;
        // Blocks that fit no role return uncancelled, so their own use still runs.
        if (!computer && !proxy && selectedProxy == null && !seat && !FlightControlToolGunItem.isLinkTarget(target)) {
            return;
        }
        // The client changes nothing and only falls through to the cancellation, so both sides
        // treat the click as consumed.
        if (!level.isClientSide) {
            Component message;
            // Tested first, so a seat binds even in group mode. The null target sends toggleLink
            // to toggleSeat, or to link_refused when a creative computer is selected.
            if (seat) {
                message = toggleLink(level, stack, pos, null);
            } else if (FlightControlToolGunItem.isSelectionGroupMode(stack)) {
                // In group mode a computer click shows nothing but is still cancelled; any other
                // target toggles its group membership.
                message = computer ? null : Component.translatable(KEY + (FlightControlToolGunItem
                        .toggleSelectionGroupMember(stack, pos) ? "group_member_added" : "group_member_removed"));
            } else if (FlightControlToolGunItem.hasLoadedSelectionGroup(stack)) {
                // With a group loaded, only a survival computer links the group. A creative
                // computer or any other block does nothing and shows no message.
                message = target instanceof FlightControlComputerBlockEntity survival ? linkGroup(level, survival,
                        FlightControlToolGunItem.getLoadedSelectionGroup(stack)) : null;
            } else if (computer || proxy) {
                // Computer and proxy share this one slot, so selecting either replaces the other.
                FlightControlToolGunItem.setSelected(stack, pos);
                message = Component.translatable(KEY + (computer ? "computer_selected" : "proxy_selected"));
            } else if (selectedProxy != null) {
                // Unlinking is tried first, so a second click on a linked block undoes the link. A
                // block that was not linked is then offered to linkBlock, and a false result
                // reports link_refused.
                message = Component.translatable(KEY + (selectedProxy.unlinkBlock(pos) ? "unlinked"
                        : selectedProxy.linkBlock(pos) ? "linked" : "link_refused"));
            } else {
                // The remaining case is a link target while no proxy applies, which expects a
                // selected computer.
                message = toggleLink(level, stack, pos, target);
            }
            if (message != null) {
                player.displayClientMessage(message, true);
            }
        }
        // Both sides cancel, so the block's own use never runs while the tool gun handles it.
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }

    /**
     * Resolves the stack's selection to a computer and toggles the target's link to it. A creative
     * selection is handed to toggleCreativeLink and a seat to toggleSeat.
     */
    private static Component toggleLink(Level level, ItemStack stack, BlockPos pos, BlockEntity target) {
        BlockPos computerPos = FlightControlToolGunItem.getSelected(stack);
        if (computerPos == null) {
            return Component.translatable(KEY + "no_computer_selected");
        }
        // A selection in an unloaded chunk counts as missing, so the next check clears it.
        BlockEntity selected = level.hasChunkAt(computerPos) ? level.getBlockEntity(computerPos) : null;
        if (selected instanceof CreativeFlightControlComputerBlockEntity creative) {
            return toggleCreativeLink(level, creative, pos, target);
        }
        // Anything else at the selected position, including a selected proxy or a broken computer,
        // clears the selection.
        if (!(selected instanceof FlightControlComputerBlockEntity computer)) {
            FlightControlToolGunItem.clearSelected(stack);
            return Component.translatable(KEY + "computer_missing");
        }
        if (target == null) { // only a seat comes without a block entity
            return toggleSeat(level, computer, pos);
        }
        // Checked before both unlinking and linking, so neither crosses bodies.
        if (!FlightControlToolGunItem.areSameSublevel(level, computerPos, computer, pos, target)) {
            return Component.translatable(KEY + "not_same_sublevel");
        }
        // Only a controller already linked to this computer is unlinked, on both sides. One linked
        // elsewhere falls through to link, which moves it.
        if (target instanceof WrenchContributor controller && controller.isLinkedTo(computerPos)) {
            controller.clearLinkedComputer();
            computer.removeControllerAt(pos);
            return Component.translatable(KEY + "unlinked");
        }
        // link returns false when the computer refuses, or when the target is neither a controller
        // nor a flap bearing.
        return Component.translatable(KEY + (link(level, computer, pos, target) ? "linked" : "link_refused"));
    }

    /** A creative computer links navigation terminals (both ways) and binds flap bearings; the rest it refuses. */
    private static Component toggleCreativeLink(Level level, CreativeFlightControlComputerBlockEntity computer,
            BlockPos pos, BlockEntity target) {
        // A null target (a seat) skips this check and ends as link_refused below.
        if (target != null && !FlightControlToolGunItem.areSameSublevel(level, computer.getBlockPos(), computer, pos,
                target)) {
            return Component.translatable(KEY + "not_same_sublevel");
        }
        if (target instanceof NavigationTerminalBlockEntity terminal) {
            // A second click on a terminal linked here unlinks it on both sides.
            if (terminal.isLinkedTo(computer.getBlockPos())) {
                terminal.clearLinkedComputer();
                computer.removeControllerAt(pos);
                return Component.translatable(KEY + "unlinked");
            }
            return Component.translatable(KEY + (computer.linkTerminal(pos) ? "linked" : "link_refused"));
        }
        if (!(target instanceof IFCCFlapBearing flap)) {
            return Component.translatable(KEY + "link_refused");
        }
        // Flaps are never toggled off here: a repeat click binds again and still reports linked.
        // linkFlap first drops the flap from any survival computer that drove it.
        linkFlap(level, flap, pos, computer.getBlockPos());
        computer.getDecorativeFlaps().bind(pos);
        return Component.translatable(KEY + "linked");
    }

    /** The seat may sit on another body through a weld; the controller itself refuses what it can't bind. */
    private static Component toggleSeat(Level level, FlightControlComputerBlockEntity computer, BlockPos seatPos) {
        // Controller positions are resolved through the level. Only mouse flight controllers are
        // kept: with none the result is no_mouse_controller, with two or more
        // several_mouse_controllers.
        List<MouseFlightControllerBlockEntity> mice = computer.getLinkedControllers().stream()
                .map(level::getBlockEntity).filter(MouseFlightControllerBlockEntity.class::isInstance)
                .map(MouseFlightControllerBlockEntity.class::cast).toList();
        if (mice.size() != 1) {
            return Component.translatable(KEY + (mice.isEmpty() ? "no_mouse_controller" : "several_mouse_controllers"));
        }
        MouseFlightControllerBlockEntity mouse = mice.getFirst();
        // Clicking the seat already bound unbinds it, passing null as the seat.
        if (seatPos.equals(mouse.getLinkedMouseSeatPos())) {
            mouse.setLinkedMouseSeat(null);
            return Component.translatable(KEY + "unlinked");
        }
        return Component.translatable(KEY + (mouse.setLinkedMouseSeat(seatPos) ? "linked" : "link_refused"));
    }

    /** Links every loaded member that shares the computer's body; members on other bodies are refused. */
    private static Component linkGroup(Level level, FlightControlComputerBlockEntity computer, List<BlockPos> members) {
        // Only members that failed the same-body check are counted as refused. Members the
        // computer turns down count as neither.
        int linked = 0;
        int refused = 0;
        for (BlockPos member : members) {
            BlockEntity target = level.hasChunkAt(member) ? level.getBlockEntity(member) : null;
            // Members that are unloaded, broken or no longer link targets are skipped silently.
            if (!FlightControlToolGunItem.isLinkTarget(target)) {
                continue;
            }
            if (!FlightControlToolGunItem.areSameSublevel(level, computer.getBlockPos(), computer, member, target)) {
                refused++;
            } else if (link(level, computer, member, target)) {
                linked++;
            }
        }
        // One refusal hides the count. For example, 3 linked and 1 on another body shows
        // not_same_sublevel, while 3 linked and none refused shows group_linked with 3.
        return refused > 0
                ? Component.translatable(KEY + "not_same_sublevel")
                : Component.translatable(KEY + "group_linked", linked);
    }

    /**
     * A controller follows one computer, so the one it leaves forgets it; the computer refuses it
     * when full. A flap bearing is handed to the computer, which drives it from its next scan.
     */
    private static boolean link(Level level, FlightControlComputerBlockEntity computer, BlockPos pos,
            BlockEntity target) {
        if (target instanceof WrenchContributor controller) {
            // The former computer is captured before linking.
            BlockPos previous = controller.getLinkedComputerPos();
            // On refusal nothing is removed, so the controller keeps its old link.
            if (!computer.linkController(pos)) {
                return false;
            }
            // Skipped when the former computer is this one, so relinking never removes the fresh
            // entry. It is also skipped when the former computer's chunk is unloaded.
            if (previous != null && !previous.equals(computer.getBlockPos()) && level.hasChunkAt(previous)
                    && level.getBlockEntity(previous) instanceof FlightControlComputerBlockEntity old) {
                old.removeControllerAt(pos);
            }
            return true;
        }
        if (!(target instanceof IFCCFlapBearing flap)) {
            return false;
        }
        linkFlap(level, flap, pos, computer.getBlockPos());
        return true;
    }

    /** The flap leaves the computer that drove it for the one at computerPos. */
    private static void linkFlap(Level level, IFCCFlapBearing flap, BlockPos pos, BlockPos computerPos) {
        BlockPos previous = flap.getFCCFlapBearingLinkedComputerPos();
        // Only a survival computer at the former position is told to forget the flap, and only
        // when its chunk is loaded.
        if (previous != null && !previous.equals(computerPos) && level.hasChunkAt(previous)
                && level.getBlockEntity(previous) instanceof FlightControlComputerBlockEntity old) {
            old.removeFlapBearingAt(pos);
        }
        flap.setFCCFlapBearingLinked(pos, computerPos);
    }
}
