/*
 * Contract of four no-argument methods that add and remove before-play and after-stop callbacks.
 */
package cn.com.jallatec.xiaoka.interfaces;

public interface IJallatecAudioManager {

    void addBeforePlayCallback();

    void removeBeforePlayCallback();

    void addAfterStopCallback();

    void removeAfterStopCallback();
}
