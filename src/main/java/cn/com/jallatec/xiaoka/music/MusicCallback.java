package cn.com.jallatec.xiaoka.music;

/**
 * The music player as the app's user info hands it out (AudioPlayService implements it).
 */
public interface MusicCallback {
}
