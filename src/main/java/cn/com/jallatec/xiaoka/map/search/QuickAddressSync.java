/*
 * Downloads the user's saved home and company locations and copies them into the quick_address
 * shared preferences. syncQuickAddress returns at once. The request and the writes run on a new
 * background thread, and nothing is reported back, so readers simply find the preferences updated
 * later. This code only adds or overwrites values, so a field that is missing or empty in the
 * reply keeps whatever was stored before.
 */
package cn.com.jallatec.xiaoka.map.search;

import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.util.SettingRequest;
import cn.com.jallatec.xiaoka.util.SpHelper;
import cn.com.jallatec.xiaoka.util.StringUtil;
import cn.com.jallatec.xiaoka.util.LogUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步快捷地址
 */
public class QuickAddressSync {

    public static void syncQuickAddress() {
        // getQuickAddress is called synchronously inside this thread, so the caller's thread does
        // not wait for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> rtnMap = SettingRequest.getQuickAddress();
                LogUtils.debug("[QuickAddressUtil] rtnMap=" + rtnMap);
                // A status of "0" is the only reply treated as success. A null map or any other
                // status leaves the preferences untouched.
                if (rtnMap != null && "0".equals((String) rtnMap.get("status"))) {
                    JSONObject dataObj = null;
                    if (rtnMap != null) {
                        dataObj = (JSONObject)rtnMap.get("data");
                    }
                    if (dataObj != null) {
                        String homeLatitude;
                        String homeLongitude;
                        String companyLatitude;
                        String companyLongitude;
                        String homeAddr;
                        String companyAddr;
                        // All six keys are read before anything is written. If any one is absent,
                        // getString throws, and the thread returns with nothing stored at all.
                        try {
                            homeLatitude = dataObj.getString("homeLatitude");
                            homeLongitude = dataObj.getString("homeLongitude");
                            companyLatitude = dataObj.getString("companyLatitude");
                            companyLongitude = dataObj.getString("companyLongitude");
                            homeAddr = dataObj.getString("homeAddr");
                            companyAddr = dataObj.getString("companyAddr");
                        } catch (JSONException e) {
                            LogUtils.logError("JSONException", e);
                            return;
                        }
                        // Coordinates are written only as a pair. For example, homeLatitude "31.2"
                        // with an empty homeLongitude writes neither, while homeAddr is still
                        // checked and written on its own.
                        if (!StringUtil.isEmpty(homeLatitude) && !StringUtil.isEmpty(homeLongitude)) {
                            // Readers must use these exact file and key names: gohomelatitude and
                            // gohomelongitude, then gocompanylatitude and gocompanylongitude
                            // below.
                            SpHelper.putString(BaseApplication.getAppContext(), "quick_address", "gohomelatitude", homeLatitude);
                            SpHelper.putString(BaseApplication.getAppContext(), "quick_address", "gohomelongitude", homeLongitude);
                        }
                        if (!StringUtil.isEmpty(homeAddr)) {
                            SpHelper.putString(BaseApplication.getAppContext(), "quick_address", "homeAddr", homeAddr);
                        }
                        if (!StringUtil.isEmpty(companyLatitude) && !StringUtil.isEmpty(companyLongitude)) {
                            SpHelper.putString(BaseApplication.getAppContext(), "quick_address", "gocompanylatitude", companyLatitude);
                            SpHelper.putString(BaseApplication.getAppContext(), "quick_address", "gocompanylongitude", companyLongitude);
                        }
                        if (!StringUtil.isEmpty(companyAddr)) {
                            SpHelper.putString(BaseApplication.getAppContext(), "quick_address", "companyAddr", companyAddr);
                        }

                    }
                }
            }
        }).start();

    }

}
