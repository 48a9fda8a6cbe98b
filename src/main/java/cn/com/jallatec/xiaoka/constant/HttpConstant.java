package cn.com.jallatec.xiaoka.constant;

/**网络请求常量类**/
public class HttpConstant {
    
    /**请求结果key*/
    public static final String KEY_STATU = "status";
    
    /**返回数据data*/
    public static final String KEY_DATA = "data";
    
    /**消息提示*/
    public static final String KEY_MESSAGE = "message";
    
    /**接口成功标识*/
    public static final String RESULT_OK = "0";
    
    /**升级返回状态*/
    public static final String UPDAPTE_STATUS_OK = "1";

}
