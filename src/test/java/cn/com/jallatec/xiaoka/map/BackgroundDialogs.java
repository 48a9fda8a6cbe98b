package cn.com.jallatec.xiaoka.map;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The egg recording dialog is shown from a thread of its own with its own looper, as the app
 * does. Robolectric lays windows out only on the main thread, so such a
 * thread fails at its first layout pass, after the dialog is shown, and that failure would reach
 * the crash reporters the app installs, which end the process. The threads running the given
 * class are told to drop their uncaught failures, as soon as such a thread runs; one that fails
 * before it is found has its failure dropped by the JVM's handler, which stands in for the
 * reporters from the start of such a thread until it is found.
 */
final class BackgroundDialogs {

    private BackgroundDialogs() {
    }

    /** Runs start, which starts such a thread, and quiets the thread. */
    static void quiet(Class<?> owner, Runnable start) throws InterruptedException {
        Thread.UncaughtExceptionHandler reporters = Thread.getDefaultUncaughtExceptionHandler();
        AtomicBoolean dropped = new AtomicBoolean();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            if (ranIn(owner, e)) {
                dropped.set(true);
            } else if (reporters != null) {
                reporters.uncaughtException(t, e);
            }
        });
        try {
            start.run();
            for (int waited = 0; waited < 2000 && !dropped.get(); waited++) {
                boolean found = false;
                for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                    for (StackTraceElement frame : thread.getValue()) {
                        if (frame.getClassName().startsWith(owner.getName()) && thread.getKey() != Thread.currentThread()) {
                            thread.getKey().setUncaughtExceptionHandler((t, e) -> { });
                            found = true;
                            break;
                        }
                    }
                }
                if (found) {
                    return;
                }
                Thread.sleep(1);
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(reporters);
        }
    }

    private static boolean ranIn(Class<?> owner, Throwable failure) {
        for (Throwable t = failure; t != null; t = t.getCause()) {
            for (StackTraceElement frame : t.getStackTrace()) {
                if (frame.getClassName().startsWith(owner.getName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
