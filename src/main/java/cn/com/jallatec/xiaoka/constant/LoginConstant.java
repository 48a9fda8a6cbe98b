package cn.com.jallatec.xiaoka.constant;

/**
 * 登陆常量
 *
 */
public class LoginConstant {
	
	/**刷新登陆是否成功，接口返回字段*/
	public static final String LOGIN_STATUS="login_status";
	
	/**登陆成功*/
	public static final String IS_LOGIN_SUCCESS="1";
	
	/**登陆失败*/
	public static final String IS_LOGIN_FAIL="0";
	
	/**缓存登陆key*/
	public static final String LOGIN_CONFIG = "login_config";
	
	/**注意这里千万别添加final*/
	public static String MARK="";

	/**原始id*/
	public static final String LOGIN_MARK = "mark";

	/**原始id*/
	public static final String LOGIN_ID = "login_id";

	
	
}
