/*
 * Runs the given task on a new thread on each call and returns at once without waiting.
 */
package it.synonor.ciesign.util;

public class ThreadUtils {

    public static void runInBackground(Runnable runnable) {
        new Thread(runnable).start();
    }
}
