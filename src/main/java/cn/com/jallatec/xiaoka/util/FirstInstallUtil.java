package cn.com.jallatec.xiaoka.util;

import android.content.Context;

import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.constant.SPConstant;

/**
 * The first start after installing writes the default settings.
 */
public class FirstInstallUtil {

	/**
	 * @return true on the first start after installing
	 */
	public static boolean checkFirstInstall() {
		Context context = BaseApplication.getAppContext();
		if (SpHelper.getBoolean2(context, SPConstant.FILE_NAME_JALLATEC, SPConstant.SP_KEY_FIRST_INSTALL, true)) {
			LogUtils.info("[FirstInstallUtil] first start, writing the default settings");
			UserSettingUtil.syncSettingsWithServer();
			SpHelper.putBoolean(context, SPConstant.FILE_NAME_JALLATEC, SPConstant.SP_KEY_FIRST_INSTALL, false);
			return true;
		}
		return false;
	}
}
