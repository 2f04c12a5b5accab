/*
 * A single process-wide read/write fence between navigation steps and controller configuration
 * changes. Steps call readScope, and changes call writeScope or withWriteLock. Each scope is meant
 * for try-with-resources, so the hold is released on exit even when the guarded code throws.
 */
package ace.flight.navigation;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * One fence between controller configuration changes and navigation steps. A step reads the
 * controllers under the read lock and every change runs under the write lock, so a step sees each
 * change whole or not at all. Both locks are reentrant, and a write scope may open a read scope.
 */
public final class NavigationControlCommitFence {
    /**
     * Static, so every terminal and controller in the process shares this one fence.
     */
    private static final ReentrantReadWriteLock LOCK = new ReentrantReadWriteLock();

    private NavigationControlCommitFence() {
    }

    /**
     * Blocks while another thread holds the write lock. A thread that already holds the write lock
     * gets the read hold at once.
     */
    public static Scope readScope() {
        LOCK.readLock().lock();
        return new Scope(LOCK.readLock());
    }

    public static Scope writeScope() {
        // A read hold cannot be upgraded: the write lock would wait for this thread's own read
        // hold forever, so the attempt is refused instead.
        if (LOCK.getReadHoldCount() > 0 && !LOCK.isWriteLockedByCurrentThread()) {
            throw new IllegalStateException("write scope opened inside a read scope");
        }
        // Blocks until every other reader and writer has left.
        LOCK.writeLock().lock();
        return new Scope(LOCK.writeLock());
    }

    /**
     * Runs the action under the write lock and releases the lock even if the action throws.
     */
    public static void withWriteLock(Runnable action) {
        try (Scope ignored = writeScope()) {
            action.run();
        }
    }

    /** One hold on the fence, owned by the thread that opened it. A second close does nothing. */
    public static final class Scope implements AutoCloseable {
        /**
         * Non-final so that close can clear it.
         */
        private Lock lock;

        private Scope(Lock lock) {
            this.lock = lock;
        }

        @Override
        public void close() {
            // The lock is read and cleared before unlocking, so a second close finds null and does
            // not unlock again. An extra unlock would throw IllegalMonitorStateException or
            // release a hold owned by an outer scope.
            Lock held = lock;
            lock = null;
            if (held != null) {
                held.unlock();
            }
        }
    }
}
