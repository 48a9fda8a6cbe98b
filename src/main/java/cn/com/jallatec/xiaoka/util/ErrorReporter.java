package cn.com.jallatec.xiaoka.util;

import java.util.HashMap;
import java.util.Map;

import cn.com.jallatec.xiaoka.constant.ServerConstant;
import cn.com.jallatec.xiaoka.sign.JallatecSign;

/**
 * Sends the text of a caught exception to the server's exception endpoint, on its own thread.
 * Failures while sending are only logged, never reported again.
 */
public class ErrorReporter {
	private static final ThreadLocal<Boolean> reporting = new ThreadLocal<>();

	public static void report(final String message) {
		if (StringUtil.isEmpty(message) || Boolean.TRUE.equals(reporting.get())) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				reporting.set(true);
				try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("content", message);
					JallatecSign.sign(map);
					HttpUtil.post(ServerConstant.URL_SUBNIT_EXEPTION, map);
				} catch (Exception e) {
					LogUtils.error("ErrorReporter " + e);
				}
			}
		}).start();
	}
}
