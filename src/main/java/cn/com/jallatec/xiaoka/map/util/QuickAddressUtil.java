/*
 * Fetches the user's saved home and company addresses from the server on a new background thread
 * and caches them in the "quick_address" preferences. A response counts only when rtnMap is
 * non-null and its status is "0". Its "data" object must then contain all six fields. Each
 * coordinate pair is stored only when both halves are non-blank, and each address text is stored
 * on its own, so a blank value leaves the earlier cached value in place. Nothing is returned or
 * signalled; callers read the preferences later.
 */
package cn.com.jallatec.xiaoka.map.util;

import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.SettingRequest;
import cn.com.jallatec.xiaoka.util.SpHelper;
import cn.com.jallatec.xiaoka.util.StringUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置快捷地址工具类
 */
public class QuickAddressUtil {

    public static void getQuickAddress() {
        // The request runs on a fresh thread, so this method returns before any preference is
        // written.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> rtnMap = SettingRequest.getQuickAddress();
                LogUtils.debug("[QuickAddressUtil] rtnMap=" + rtnMap);
                if (rtnMap != null) {
                    String status = (String) rtnMap.get("status");
                    if ("0".equals(status)) {
                        JSONObject jsonObject = null;
                        if (rtnMap != null) {
                            jsonObject = (JSONObject) rtnMap.get("data");
                        }
                        if (jsonObject != null) {
                            try {
                                // getString throws JSONException when a key is absent, so one
                                // missing field skips every write below, including writes for
                                // fields that were present.
                                String homeLatitude = jsonObject.getString("homeLatitude");
                                String homeLongitude = jsonObject.getString("homeLongitude");
                                String companyLatitude = jsonObject.getString("companyLatitude");
                                String companyLongitude = jsonObject.getString("companyLongitude");
                                String homeAddr = jsonObject.getString("homeAddr");
                                String companyAddr = jsonObject.getString("companyAddr");

                                // Both halves must be non-blank; for example, a blank
                                // homeLongitude leaves both cached home coordinates unchanged.
                                if (!StringUtil.isBlank(homeLatitude) && !StringUtil.isBlank(homeLongitude)) {
                                    SpHelper.putString(BaseApplication.getContext(), "quick_address", "gohomelatitude", homeLatitude);
                                    SpHelper.putString(BaseApplication.getContext(), "quick_address", "gohomelongitude", homeLongitude);
                                }
                                // The address text is checked separately, so it can update even
                                // when the coordinates are blank.
                                if (!StringUtil.isBlank(homeAddr)) {
                                    SpHelper.putString(BaseApplication.getContext(), "quick_address", "homeAddr", homeAddr);
                                }
                                // Same pairing rule as for home: company coordinates change only
                                // together.
                                if (!StringUtil.isBlank(companyLatitude) && !StringUtil.isBlank(companyLongitude)) {
                                    SpHelper.putString(BaseApplication.getContext(), "quick_address", "gocompanylatitude", companyLatitude);
                                    SpHelper.putString(BaseApplication.getContext(), "quick_address", "gocompanylongitude", companyLongitude);
                                }
                                if (!StringUtil.isBlank(companyAddr)) {
                                    SpHelper.putString(BaseApplication.getContext(), "quick_address", "companyAddr", companyAddr);
                                }
                            } catch (JSONException e) {
                                // Parse errors are only logged; nothing is retried or reported to
                                // the caller.
                                LogUtils.logError("JSONException", e);
                            }
                        }
                    }
                }
            }
        }).start();
    }
}
