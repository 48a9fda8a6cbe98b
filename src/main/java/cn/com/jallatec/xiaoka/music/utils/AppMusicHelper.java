/*
 * Declares a static entry point for pausing or resuming app music, chosen by a boolean flag.
 */
package cn.com.jallatec.xiaoka.music.utils;

public class AppMusicHelper {

    public static void appMusicPause(boolean pause) {
    }
}
