/*
 * Installs the server's wireless receiver callback through PlatformHooks. The callback turns a
 * two-stack WirelessRedstoneFrequency into the signal that NavigationRedstoneOutput reports for
 * that receiver, converting each half with item so that an empty stack becomes null.
 */
package ace.flight.neoforge.redstone;

import ace.flight.navigation.redstone.NavigationRedstoneOutput;
import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.WirelessRedstoneFrequency;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;

import org.jetbrains.annotations.Nullable;

/**
 * The loader side of the navigation redstone output: connects the terminals' wireless outputs to
 * the receivers that read two-item frequencies, such as the redstone proxy's wireless channels.
 */
public final class RedstoneOutputNeoForge {
    private RedstoneOutputNeoForge() {
    }

    public static void register(IEventBus modEventBus) {
        // Both checks run before any lookup, so received only ever sees a server level and a
        // frequency with at least one item. A client level or a frequency with both halves empty
        // answers 0, while one empty half is still passed on as null.
        PlatformHooks.setWirelessReceiver((level, receiver, frequency) -> level instanceof ServerLevel server
                && !(frequency.first().isEmpty() && frequency.second().isEmpty())
                ? NavigationRedstoneOutput.received(server, receiver, frequency(frequency)) : 0);
    }

    /** An empty half is a null item, as the terminal sends it. */
    private static NavigationRedstoneOutput.Frequency frequency(WirelessRedstoneFrequency frequency) {
        return new NavigationRedstoneOutput.Frequency(item(frequency.first()), item(frequency.second()));
    }

    @Nullable
    private static Item item(ItemStack stack) {
        // The empty check decides the null, so an empty stack never reaches received as an item.
        return stack.isEmpty() ? null : stack.getItem();
    }
}
