package cn.com.jallatec.xiaoka.map;

import java.util.Map;

/**
 * The egg recording and red-packet dialogs are shown from a thread of their own with its own
 * looper, as the app does. Robolectric lays windows out only on the main thread, so such a
 * thread fails at its first layout pass, after the dialog is shown, and that failure would reach
 * the crash reporters the app installs, which end the process. The threads running the given
 * class are told to drop their uncaught failures, as soon as such a thread runs.
 */
final class BackgroundDialogs {

    private BackgroundDialogs() {
    }

    static void quiet(Class<?> owner) throws InterruptedException {
        for (int waited = 0; waited < 2000; waited++) {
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
    }
}
