/*
 * Calls the music service's HTTP GET endpoints for song search, play links, categories, category
 * playlists and playlist details. Each method fills a HashMap with the shared bdfrom and c values
 * plus its own arguments, and then calls HttpUtil.get. Search and link results are parsed by hand
 * with org.json; the other three map the whole response through GsonUtil into domain objects.
 * Failures are logged and turned into an empty result instead of an exception: an empty list, an
 * empty string or a freshly constructed object. With isLink, searchMusic makes one extra
 * getMusicLink request per song.
 */
package cn.com.jallatec.xiaoka.music.utils;

import cn.com.jallatec.xiaoka.domain.KuwoCategory;
import cn.com.jallatec.xiaoka.domain.KuwoCategroyPlayList;
import cn.com.jallatec.xiaoka.domain.KuwoPlayListDetail;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.util.GsonUtil;
import cn.com.jallatec.xiaoka.util.HttpUtil;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 酷我请求类
 * 
 */
public class KuwoRequest {

	/**
	 * 搜索酷我音乐
	 * 
	 * @param keyword
	 * @param page
	 * @param rp
	 * @param isLink
	 */
	public static List<AudioBean> searchMusic(String keyword, int page, int rp,boolean isLink) {
		LogUtils.info("[KuwoReq.searchMusicApi] keyWord=" + keyword + ", page=" + page + ", size=" + rp);
		List<AudioBean> list =new ArrayList<AudioBean>();
		if (StringUtil.isEmpty(keyword)) {
			return list;
		}

		Map<String, String> content = new HashMap<String, String>();
		content.put("key", keyword);
		content.put("bdfrom", "yikatong");
		content.put("c", "YOUR_KUWO_CLIENT_KEY");
		// Negative pages become 0 and non-positive sizes become 10, so page=-1, rp=0 sends pn=0,
		// rn=10.
		if (page >= 0) {
			content.put("pn", String.valueOf(page));
		} else {
			content.put("pn", "0");
		}
		if (rp > 0) {
			content.put("rn", String.valueOf(rp));
		} else {
			content.put("rn", String.valueOf(10));
		}
		String result = null;
		try {
			String url = "http://bd.kuwo.cn/mpage/api/searchForKS?";
			result = HttpUtil.get(url, content);
			LogUtils.debug("result KuwoReq = " + result);
		} catch (Exception e) {
			LogUtils.logError("KuwoReq.searchMusicApi出错", e);
		}

		LogUtils.debug("[KuwoReq.searchMusicApi] response=" + result);
		// A failed request leaves result null, so parsing is skipped and the empty list is
		// returned.
		if (StringUtil.isNotEmpty(result)) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject != null && "1".equals(jsonObject.getString("status"))) {
					JSONArray dataArray = jsonObject.getJSONArray("data");
					if (dataArray != null) {
						LogUtils.debug("[KuwoReq.searchMusicApi] dataArray size=" + dataArray.length());
						for (int i = 0; i < dataArray.length(); i++) {
							// Array elements that are not objects come back null and are skipped.
							JSONObject dataObject = dataArray.optJSONObject(i);
							if (dataObject != null) {
								try {
									// getString throws on a missing key; that song is skipped and
									// the loop goes on with the next one.
									String id = dataObject.getString("id");
									if (StringUtil.isNotEmpty(id)) {
										AudioBean audioBean=new AudioBean();
										audioBean.aid = id;
										audioBean.title = dataObject.getString("songName");
										audioBean.artist = dataObject.getString("artist");
										String duration=dataObject.getString("duration");
										if(StringUtil.isNotEmpty(duration)){
											try {
												// Converts seconds to milliseconds, so "245" becomes
												// 245000; a value that is not an integer is ignored
												// and duration keeps its default.
												audioBean.duration=dataObject.getInt("duration")*1000;
											} catch (Exception e) {
											}
										}
										audioBean.albumName = dataObject.getString("album");
										audioBean.cover = dataObject.getString("pic500");
										audioBean.categoryId = "1";
										audioBean.from="1";
										// Empty title and artist are replaced with fixed
										// placeholder text so the bean always shows something.
										if(StringUtil.isEmpty(audioBean.title)){
											audioBean.title="未知";
										}
										if(StringUtil.isEmpty(audioBean.artist)){
											audioBean.artist="未知";
										}
									
										// The pic300 and pic100 fallbacks apply only when pic500
										// is present but empty; if either fallback key is missing,
										// getString throws and the song is dropped.
										if(StringUtil.isEmpty(audioBean.cover)){
											if(StringUtil.isNotEmpty(dataObject.getString("pic300"))){
												audioBean.cover = dataObject.getString("pic300");
											}else if(StringUtil.isNotEmpty(dataObject.getString("pic100"))){
												audioBean.cover = dataObject.getString("pic100");
											}else{
												audioBean.cover="";
											}
										}
										
										if(isLink){
											// Each song gets its own synchronous link request; a
											// failed one leaves playurl as an empty string.
											audioBean.playurl= getMusicLink(audioBean.aid, null);
										}	
										list.add(audioBean);
									}
								} catch (Exception e) {
									LogUtils.logError("[KuwoReq.searchMusicApi]出错", e);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				LogUtils.logError("[KuwoReq.searchMusicApi]出错", e);
			}
		}
		return list;
	}

	/**
	 * 获取酷我音乐链接
	 * 
	 * @param mid
	 * @param format
	 */
	public static String getMusicLink(String mid, String format) {
		String url = "";
		if (StringUtil.isEmpty(mid)) {
			return url;
		}

		Map<String, String> content = new HashMap<String, String>();
		content.put("mid", mid);
		content.put("bdfrom", "yikatong");
		content.put("c", "YOUR_KUWO_CLIENT_KEY");
		if (StringUtil.isNotEmpty(format)) {
			content.put("format", format);
		} else {
			content.put("format", "mp3");
		}
		try {
			String urlTemp = "http://bd.kuwo.cn/mpage/service/songUrl?";
			String response = HttpUtil.get(urlTemp, content);
			LogUtils.debug("response=" + response);
			if (StringUtil.isNotEmpty(response)) {
				JSONObject jsonObject = new JSONObject(response);
				// A response with no "data" object or no "url" throws and is caught, so url stays
				// "".
				if (jsonObject != null && "1".equals(jsonObject.getString("status"))) {
					JSONObject data = jsonObject.getJSONObject("data");
					if (data != null) {
						url = data.getString("url");
					}
				}
			}
		} catch (Exception e) {
			LogUtils.logError("[KuwoReq.getMusicLinkApi]出错", e);
		}
		LogUtils.debug("url=" + url);
		return url;
	}

	/**
	 * 获取酷我音乐分类
	 */
	public static KuwoCategory getMusicCategory() {
		LogUtils.info("[KuwoReq.getMusicCategroy] ");
		KuwoCategory category = new KuwoCategory();

		Map<String, String> content = new HashMap<String, String>();
		content.put("bdfrom", "yikatong");
		content.put("c", "YOUR_KUWO_CLIENT_KEY");
		try {
			String urlTemp = "http://bd.kuwo.cn/mpage/api/category?";
			String response = HttpUtil.get(urlTemp, content);
			LogUtils.debug("response=" + response);
			if (StringUtil.isNotEmpty(response)) {
				category = GsonUtil.fromJson(response, KuwoCategory.class);
			}
		} catch (Exception e) {
			LogUtils.logError("[KuwoReq.getMusicCategroy]出错", e);
		}
		return category;
	}

	/**
	 * 获取酷我音乐分类列表
	 * 
	 * @param categoryId
	 * @param page
	 * @param pageSize
	 */
	public static KuwoCategroyPlayList getPlayListCategory(String categoryId, int page, int pageSize) {
		LogUtils.info("[KuwoReq.getPlayListCategroy] categroyId=" + categoryId);
		KuwoCategroyPlayList categroyPlayList = new KuwoCategroyPlayList();
		if (StringUtil.isEmpty(categoryId)) {
			return categroyPlayList;
		}

		Map<String, String> content = new HashMap<String, String>();
		content.put("bdfrom", "yikatong");
		content.put("c", "YOUR_KUWO_CLIENT_KEY");
		content.put("catId", categoryId);
		// Pages of 0 or below are sent as 0 and sizes of 0 or below as 10.
		if (page > 0) {
			content.put("pn", String.valueOf(page));
		} else {
			content.put("pn", "0");
		}
		if (pageSize > 0) {
			content.put("rn", String.valueOf(pageSize));
		} else {
			content.put("rn", String.valueOf(10));
		}
		try {
			String url = "http://bd.kuwo.cn/mpage/api/category?";
			String response = HttpUtil.get(url, content);
			LogUtils.debug("response=" + response);
			if (StringUtil.isNotEmpty(response)) {
				categroyPlayList = GsonUtil.fromJson(response, KuwoCategroyPlayList.class);
			}
		} catch (Exception e) {
			LogUtils.logError("[KuwoReq.getMusicCategroy]出错", e);
		}
		return categroyPlayList;
	}

	/**
	 * 获取酷我音乐列表详情
	 * 
	 * @param playListId
	 * @param page
	 * @param pageSize
	 */
	public static KuwoPlayListDetail getPlayListDetail(String playListId, int page, int pageSize) {
		LogUtils.info("[KuwoReq.getPlayListDetail] playListId=" + playListId);
		KuwoPlayListDetail playListDetail = new KuwoPlayListDetail();
		if (StringUtil.isEmpty(playListId)) {
			return playListDetail;
		}

		Map<String, String> content = new HashMap<String, String>();
		content.put("bdfrom", "yikatong");
		content.put("c", "YOUR_KUWO_CLIENT_KEY");
		content.put("pid", playListId);
		if (page >= 0) {
			content.put("pn", String.valueOf(page));
		} else {
			content.put("pn", "0");
		}
		if (pageSize > 0) {
			content.put("rn", String.valueOf(pageSize));
		} else {
			content.put("rn", String.valueOf(10));
		}
		try {
			String url = "http://www.kuwo.cn/bd/playlist/getPlaylistById?";
			String response = HttpUtil.get(url, content);
			LogUtils.debug("response=" + response);
			if (StringUtil.isNotEmpty(response)) {
				playListDetail = GsonUtil.fromJson(response, KuwoPlayListDetail.class);
			}
		} catch (Exception e) {
			LogUtils.logError("[KuwoReq.getPlayListDetail]出错", e);
		}
		return playListDetail;
	}

}
