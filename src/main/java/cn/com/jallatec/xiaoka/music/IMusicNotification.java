package cn.com.jallatec.xiaoka.music;

/**
 * The music notification as the audio play controller hands it out.
 */
public interface IMusicNotification {
}
