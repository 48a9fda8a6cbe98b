package cn.com.jallatec.xiaoka.constant;

/**设置自定义口令(简单)*/
public class AudioMaskConstant {
    
    /**无文案*/
    public static final String NULL_STRING = "";
    /** 句尾口令 */
    public static final String AN_END = "。";
    
    /**加载中口令*/
    public static final String LOADING ="正在为您处理,请稍后...";
    
    /**完成口令*/
    public static final String COMPLTE ="已为您处理完成";
    
}
