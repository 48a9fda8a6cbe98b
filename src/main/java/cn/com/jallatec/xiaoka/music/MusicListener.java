package cn.com.jallatec.xiaoka.music;

/**
 * Listens to the music player; the notification (PlaybackService) is one.
 */
public interface MusicListener {
}
