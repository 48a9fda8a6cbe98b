/*
 * Implements IJallatecAudioManager with empty method bodies, so calling any of its four methods
 * changes nothing.
 */
package cn.com.jallatec.xiaoka.interfaces.iml;

import cn.com.jallatec.xiaoka.interfaces.IJallatecAudioManager;

public class JallatecAudioManagerIml implements IJallatecAudioManager{
    @Override
    public void addBeforePlayCallback() {

    }

    @Override
    public void removeBeforePlayCallback() {

    }

    @Override
    public void addAfterStopCallback() {

    }

    @Override
    public void removeAfterStopCallback() {

    }
}
