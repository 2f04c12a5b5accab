/*
 * Places a navigation terminal block in the shared test host's level and reads it back as its
 * block entity. It passes that entity to the ComputerCraft observation source, created by
 * reflection through its no-argument constructor. It then checks the exact key order of the
 * returned map and the values a fresh terminal reports.
 */
package ace.flight.computercraft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ace.flight.block.NavigationTerminalBlockEntity;
import ace.flight.host.FlightHost;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/** F9: a script reads a placed terminal's state through the mod's ComputerCraft source. */
class ComputerCraftObservationJobsTest {
    @Test
    void aScriptReadsAPlacedTerminalsStateByName() throws Exception {
        ServerLevel level = FlightHost.shared().level();
        BlockPos pos = new BlockPos(-72000, 64, -72000);
        // Flag 3 is Minecraft's notify-neighbours plus send-to-clients setting; the cast below
        // relies on this block creating a NavigationTerminalBlockEntity at the position.
        level.setBlock(pos, BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(FlightHost.MOD_ID,
                "navigation_terminal")).defaultBlockState(), 3);
        var terminal = (NavigationTerminalBlockEntity) level.getBlockEntity(pos);

        // The source register() hands ComputerCraft; made directly, as the host keeps ComputerCraft absent.
        var constructor = CreateFlightComputerCraftCompat.class.getDeclaredConstructor();
        // setAccessible lets the reflective call reach a constructor that is not public.
        constructor.setAccessible(true);
        var source = constructor.newInstance();
        var values = source.observe(terminal);
        // Compared as a list built from the key set, so the map must iterate in exactly this
        // order, not merely contain these keys.
        assertEquals(List.of("enabled", "has_profile", "profile_status", "phase", "block_reason", "detail", "task_id",
                "task_revision", "waypoint", "waypoint_count", "lease_live"), List.copyOf(values.keySet()));
        // A fresh terminal has no profile, flies nothing and holds no lease.
        assertEquals(false, values.get("has_profile"));
        // -1 is the waypoint value when nothing is being flown, alongside a waypoint count of 0.
        assertEquals(-1, values.get("waypoint"));
        assertEquals(0, values.get("waypoint_count"));
        assertEquals(false, values.get("lease_live"));
        // Compared with the terminal's own answer, so the test holds whether or not a fresh
        // terminal counts as enabled.
        assertEquals(terminal.isEffectivelyEnabled(), values.get("enabled"));
    }
}
