// Stand-in for the controller UI's thread helper, which can't be had: only the members that the
// plug-in calls.
package cn.welterix.robot.commons.lang.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadPoolUtils {
    private ThreadPoolUtils() {
    }

    /**
     * A cached pool whose threads carry the given name. They are daemon threads, so they don't keep
     * the program alive.
     */
    public static ExecutorService newCachedThreadPool(String name) {
        return Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
    }
}
