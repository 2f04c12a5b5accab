/*
 * Exercises the navigation commit fence as a reader-writer lock. Read scopes held by different
 * threads overlap, and a write waits until every read scope has closed. Write scopes nest, even
 * with a read scope open inside them. A thread that still holds a read scope is refused a write
 * scope with IllegalStateException.
 */
package ace.flight.navigation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class NavigationControlCommitFenceTest {

    @Test
    void writesWaitForReadersAndReadersShareTheFence() throws InterruptedException {
        AtomicBoolean written = new AtomicBoolean();
        AtomicBoolean otherRead = new AtomicBoolean();
        Thread writer = new Thread(() -> NavigationControlCommitFence.withWriteLock(() -> written.set(true)));
        try (NavigationControlCommitFence.Scope read = NavigationControlCommitFence.readScope()) {
            Thread reader = new Thread(() -> {
                try (NavigationControlCommitFence.Scope shared = NavigationControlCommitFence.readScope()) {
                    otherRead.set(true);
                }
            });
            reader.start();
            reader.join(2000);
            assertTrue(otherRead.get());
            writer.start();
            // The 200 ms join only shows the writer is still blocked while this thread's read
            // scope is open; it is not a timing bound.
            writer.join(200);
            assertFalse(written.get());
        }
        // Leaving the try block closed the read scope, so the writer can now run; the longer join
        // gives it time to finish.
        writer.join(2000);
        assertTrue(written.get());
    }

    @Test
    void writeScopesNestButAReadScopeIsNotUpgraded() {
        try (NavigationControlCommitFence.Scope outer = NavigationControlCommitFence.writeScope()) {
            try (NavigationControlCommitFence.Scope read = NavigationControlCommitFence.readScope()) {
                // This is allowed because the outer write scope belongs to this thread; the read
                // scope opened inside it does not block the write.
                NavigationControlCommitFence.withWriteLock(() -> { });
            }
        }
        NavigationControlCommitFence.Scope first = NavigationControlCommitFence.readScope();
        NavigationControlCommitFence.Scope second = NavigationControlCommitFence.readScope();
        second.close();
        // A second close releases nothing more: the first read hold still refuses an upgrade.
        second.close();
        // first is still open, so this thread's write request is refused rather than granted.
        assertThrows(IllegalStateException.class, NavigationControlCommitFence::writeScope);
        first.close();
        // With both read holds released, the write runs on this thread.
        NavigationControlCommitFence.withWriteLock(() -> { });
    }
}
