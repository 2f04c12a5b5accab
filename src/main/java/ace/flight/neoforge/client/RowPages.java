/*
 * Keeps the current page of a row list between layouts of a screen. Callers pass the current row
 * count on every call, and first clamps the stored page against it, so the page stays valid when
 * rows come and go; the buttons change the page and then call the relayout given to them.
 */
package ace.flight.neoforge.client;

import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** A list of screen rows shown a page at a time, with the buttons that turn the page when the rows do not fit one. */
final class RowPages {
    private final int rowsPerPage;
    private int page;

    RowPages(int rowsPerPage) {
        this.rowsPerPage = rowsPerPage;
    }

    /** The first row on the page; a page past the rows there are now falls back to the last one. */
    int first(int rows) {
        // With 7 rows of 3 per page the last page is 6 / 3 = 2; with no rows (-1) / 3 truncates to
        // 0, so first and end are both 0 and nothing is shown.
        page = Math.max(0, Math.min(page, (rows - 1) / rowsPerPage));
        return page * rowsPerPage;
    }

    /** One past the last row on the page. */
    int end(int rows) {
        return Math.min(rows, first(rows) + rowsPerPage);
    }

    /** The previous and next buttons at x, y, none while the rows fit one page; a turn lays the screen out again. */
    List<Button> buttons(int rows, int x, int y, Runnable relayout) {
        if (rows <= rowsPerPage) {
            return List.of();
        }
        Button previous = Button.builder(
                Component.translatable("screen.create_flight_control.common.previous"), button -> {
            // Not clamped here; the next call to first during relayout brings it back in range.
            page--;
            relayout.run();
        }).bounds(x, y, 38, 16).build();
        Button next = Button.builder(Component.translatable("screen.create_flight_control.common.next"), button -> {
            page++;
            relayout.run();
        }).bounds(x + 40, y, 38, 16).build();
        // Set after the clamp, so Previous is off on the first page and Next on the last.
        previous.active = first(rows) > 0;
        next.active = end(rows) < rows;
        return List.of(previous, next);
    }
}
