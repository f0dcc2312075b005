/*
 * Lowers the priority of live threads whose names start with a configured prefix to a configured
 * target, scanning every thread reachable from the root thread group. Threads already at or below
 * the target are skipped, so priorities are only lowered. sweep returns how many threads it
 * changed, and only the first sweep that changes something is logged.
 */
package me.bravivia.disconnectum.optimization.throttle;

import java.util.List;

import me.bravivia.disconnectum.optimization.Disconnectum;
import me.bravivia.disconnectum.optimization.config.DisconnectumConfig;

public final class WorkerThreadGovernor {

    private boolean loggedFirstChange;

    public int sweep(DisconnectumConfig.Threads config) {
        if (!config.enabled() || config.namePrefixes().isEmpty()) {
            return 0;
        }
        // Clamped to Thread's 1 to 10 range, so a configured 0 becomes 1 and 12 becomes 10.
        int target = Math.clamp(config.workerPriority(), Thread.MIN_PRIORITY, Thread.MAX_PRIORITY);
        int lowered = 0;
        for (Thread thread : snapshotThreads()) {
            // The returned buffer keeps null slots after the last thread, which the null check
            // skips.
            if (thread == null || !thread.isAlive() || thread.getPriority() <= target) {
                continue;
            }
            if (matches(thread.getName(), config.namePrefixes())) {
                thread.setPriority(target);
                lowered++;
            }
        }
        if (lowered > 0 && !loggedFirstChange) {
            loggedFirstChange = true;
            Disconnectum.LOGGER.info("Lowered {} background thread(s) to priority {}", lowered, target);
        }
        return lowered;
    }

    private static boolean matches(String threadName, List<String> prefixes) {
        for (String prefix : prefixes) {
            if (threadName.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static Thread[] snapshotThreads() {
        // Walking up to the root group lets the recursive enumerate reach threads in every group.
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null) {
            root = root.getParent();
        }
        // The 32 spare slots allow for threads started between activeCount and enumerate. A buffer
        // that fills exactly is doubled, for example from 40 to 80, and enumerated again.
        Thread[] buffer = new Thread[root.activeCount() + 32];
        int count = root.enumerate(buffer, true);
        // A full buffer may have dropped threads; grow and enumerate again.
        while (count == buffer.length) {
            buffer = new Thread[buffer.length * 2];
            count = root.enumerate(buffer, true);
        }
        return buffer;
    }
}
