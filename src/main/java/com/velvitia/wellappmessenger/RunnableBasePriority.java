/*
 * Gives runnables a creation timestamp that priority queues can order by.
 */
package com.velvitia.wellappmessenger;

import java.util.Comparator;

public abstract class RunnableBasePriority implements Runnable, Comparable<RunnableBasePriority> {

    private final long createdAt;

    public RunnableBasePriority() {
        this.createdAt = System.currentTimeMillis();
    }

    public RunnableBasePriority(int time) {
        this.createdAt = time;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    @Override
    public int compareTo(RunnableBasePriority r) {
        // Natural order puts larger createdAt first: for 100 and 200, the 200 task sorts ahead.
        return Long.signum(r.createdAt - this.createdAt);
    }

    public static class CustomComparator implements Comparator<Runnable> {

        public int compare(Runnable a, Runnable b) {
            if (a instanceof RunnableBasePriority
                    && b instanceof RunnableBasePriority) {
                RunnableBasePriority r1 = (RunnableBasePriority) a;
                RunnableBasePriority r2 = (RunnableBasePriority) b;
                // Unlike compareTo, this puts smaller createdAt first, so the oldest task leads;
                // any pair not both RunnableBasePriority compares equal.
                return Long.signum(r1.createdAt - r2.createdAt);
            } else {
                return 0;
            }
        }
    }
}
