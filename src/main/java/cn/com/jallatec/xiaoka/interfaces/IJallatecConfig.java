/*
 * Configuration contract with getter and setter pairs for the device id, user JID, logging switch
 * and AppTypeName; where the values are stored is left to implementations.
 */
package cn.com.jallatec.xiaoka.interfaces;

import cn.com.jallatec.xiaoka.constant.AppTypeName;

public interface IJallatecConfig {

    public String getDeviceId();

    public void setDeviceId(String deviceId);

    public String getUserJID();

    public void setUserJID(String username);

    public boolean isLogEnabled();

    public void setLogEnabled(boolean enabled);

    public AppTypeName getAppTypeName();

    public void setAppTypeName(AppTypeName appTypeName);
}
