package cn.com.jallatec.xiaoka.domain;

/**
 * The newest app version the server offers (Gson): its version name and the download address.
 */
public class VersionBean {
    public String version;
    public String resourcePath;
}
