/*
 * A static flag, fixed at true here, makes select always return its first argument.
 */
package cn.com.jallatec.xiaoka.constant;

/**
 * 其它配置参数开关
 */
public class ConfigSwitch {
    //是否使用线上地址
    private static boolean enabled = true;

    public static String select(String online,String dev){
        return enabled?online:dev;
    }
}
