/*
 * Plain holder for a key and a value together with a timestamp, a path and a size, all set once
 * through the five-argument constructor and read only through getters.
 */
package cn.com.jallatec.xiaoka.util;

public class KeyValueRecord {
    private String key;
    private String value;
    private long timestamp;
    private String path;
    private long size;

    public KeyValueRecord(String key,String value, long timestamp, String path, long size) {
        this.key = key;
        this.value = value;
        this.timestamp = timestamp;
        this.path = path;
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getSize() {
        return size;
    }

    /**
     * Leaves every field at its Java default: the strings are null and the longs are zero.
     */
    public KeyValueRecord() {

    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
