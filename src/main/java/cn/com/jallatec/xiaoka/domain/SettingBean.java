package cn.com.jallatec.xiaoka.domain;

/**
 * One user setting as the server stores it (Gson): its name and its value as text.
 */
public class SettingBean {
    public String settingName;
    public String settingValue;
}
