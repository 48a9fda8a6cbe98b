/*
 * Holds the key and endpoint sent with every robot request.
 */
package cn.com.jallatec.xiaoka.api;

public class TulinRobotApi {

    public static final String API_KEY = "YOUR_TULING_API_KEY";

    public static final String API_URL = "https://www.tuling123.com/openapi/api";

}
