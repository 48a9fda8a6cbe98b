/*
 * Request record whose key field starts with the same fixed string on every new instance.
 */
package cn.com.jallatec.xiaoka.domain;

public class TulinRequest {
    public String key="YOUR_TULING_API_KEY";
    public String info;    //请求内容
    public String loc;        //地址
    public String userid;    //用户id
}
