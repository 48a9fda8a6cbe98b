/*
 * Fetches one broadcast's program list from the remote API and parses the JSON reply into
 * KaolaBroadcastProgramList_V12. The common parameters come from KaolaUtil2.getPublicParams, and
 * the broadcast id and an optional date are added to them.
 */
package cn.com.jallatec.xiaoka.music.utils;

import cn.com.jallatec.xiaoka.domain.KaolaBroadcastProgramList_V12;
import cn.com.jallatec.xiaoka.util.GsonUtil;
import cn.com.jallatec.xiaoka.util.HttpUtil;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.StringUtil;

import java.util.Map;

public class KaolaBroadcastRequest {

	/**
	 * 获取广播节目单
	 * @param broadcastid 广播id
	 * @param date 日期
	 */
	public static KaolaBroadcastProgramList_V12 getBroadcastProgramList(String broadcastid, String date) {
		LogUtils.debug("KaolaReq_V12.getBroadcastProgramList");
        KaolaBroadcastProgramList_V12 result = null;
		// Any exception while building the parameters, sending the GET or parsing is logged, and
		// the method then returns null. An empty response also yields null without a parse
		// attempt.
		try {
			Map<String, String> map = KaolaUtil2.getPublicParams();
			map.put("broadcastid", broadcastid);
			if (StringUtil.isNotEmpty(date)) {
				map.put("date", date);
			}
			LogUtils.debug("KaolaReq_V12.getBroadcastProgramList map=" + map);
			String response = HttpUtil.get("http://open.kaolafm.com/v2/broadcast/programlist", map);
			LogUtils.debug("KaolaReq_V12.getBroadcastProgramList response=" + response);
			if (StringUtil.isNotEmpty(response)) {
				result = GsonUtil.fromJson(response, KaolaBroadcastProgramList_V12.class);
			}
		} catch (Exception e) {
			LogUtils.logError("KaolaReq_V12.getBroadcastProgramList 请求出错", e);
        }
		LogUtils.debug("KaolaReq_V12.getBroadcastProgramList programList=" + result);
        return result;
    }
}
