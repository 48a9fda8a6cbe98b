/*
 * Record with public fields that are mostly Strings; only pocketValueType and pocketValue are
 * ints, and they default to 0 when unset.
 */
package cn.com.jallatec.xiaoka.domain;

public class RedPacketDetails {

    public String id;
    public String status;
    public String pocketTimeType;
    public String usefulDay;
    public String description;
    public String pocketCityType;
    public int pocketValueType;
    public int pocketValue;
    public String getTime;
    public String limitDay;
    public String createTime;
}
