package cn.com.jallatec.xiaoka.music;

/**
 * The audio play service as the audio play controller hands it out (AudioPlayService implements it).
 */
public interface IAudioPlayService {
}
