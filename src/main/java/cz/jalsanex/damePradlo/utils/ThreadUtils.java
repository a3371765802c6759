/*
 * Finds a thread by name among the live threads that Thread.getAllStackTraces reports, returning
 * the first match in that map's iteration order, and tells whether that thread is still alive.
 */
package cz.jalsanex.damePradlo.utils;

public class ThreadUtils {

    public static boolean threadExistsAndIsAlive(String name) {
        Thread thread = getThreadByName(name);
        return thread != null && thread.isAlive();
    }

    /**
     * The first live thread with that name, or null.
     */
    public static Thread getThreadByName(String name) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name)) {
                return thread;
            }
        }
        return null;
    }
}
