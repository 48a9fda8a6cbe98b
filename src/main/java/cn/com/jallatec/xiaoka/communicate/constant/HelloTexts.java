/*
 * Returns a random greeting, taken from one list when the network is connected and from a list of
 * offline messages otherwise.
 */
package cn.com.jallatec.xiaoka.communicate.constant;

import java.util.ArrayList;
import java.util.List;

public class HelloTexts {

    public static List<String> hellos = new ArrayList<String>();
    public static List<String> notNetwordConnected = new ArrayList<String>();

    static {
        hellos.add("您需要什么帮助吗");
        hellos.add("您好,我是小咖,请问您需要什么");
        hellos.add("您好,您在叫我吗");
        hellos.add("您好,小咖很高兴为您服务");

        notNetwordConnected.add("您没有连接到网络,没法和我聊天哦");
        notNetwordConnected.add("您的网络不好,等会再聊吧");
    }

    public static String getHelloStr(boolean isNetworkConnected){
        String hello;
        if(isNetworkConnected){
            // Math.random() is below 1, so times 4 gives indexes 0 to 3; the literals 4 and 2 fix
            // the range, so only the first four and first two entries are ever picked.
            hello = hellos.get((int)(Math.random()*4));
        }else{
            hello = notNetwordConnected.get((int)(Math.random()*2));
        }

        return hello;
    }


}
