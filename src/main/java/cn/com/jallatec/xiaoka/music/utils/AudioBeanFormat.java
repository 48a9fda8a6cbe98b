/*
 * Static helpers that build AudioBean objects from remote list items and fill in display defaults.
 * normalizeBean runs the description, artist and category fix-ups in that order on an existing
 * bean. The two converters set fixed source and type markers and replace an empty title or artist
 * with a placeholder.
 */
package cn.com.jallatec.xiaoka.music.utils;

import cn.com.jallatec.xiaoka.domain.KaolaBroadcastProgramList_V12;
import cn.com.jallatec.xiaoka.domain.KuwoPlayListDetail;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.domain.CategoryInfo;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudioBeanFormat {
	
	public static void normalizeBean(AudioBean audioBean) {
		fillDescription(audioBean);
		fillArtist(audioBean);
		mapCategoryId(audioBean);
	}
	
	public static void mapCategoryId(AudioBean audioBean) {
		if (audioBean != null && !StringUtil.isEmpty(audioBean.categoryId)) {
			// The value is compared after trimming, but only four ids are replaced; any other id
			// is left as it was, untrimmed. For example, " 171 " becomes "88079".
			if ("166".equals(audioBean.categoryId.trim())) {
				audioBean.categoryId = "170";
			} else if ("171".equals(audioBean.categoryId.trim())) {
				audioBean.categoryId = "88079";
			} else if ("174".equals(audioBean.categoryId.trim())) {
				audioBean.categoryId = "88085";
			} else if ("88090".equals(audioBean.categoryId.trim())) {
				audioBean.categoryId = "88091"; //归为影视歌曲
			}
		}
	}
	
	public static void fillDescription(AudioBean audioBean) {
		if (audioBean != null) {
			if (StringUtil.isEmpty(audioBean.description)) {
				audioBean.description = "暂无描述";
			} else if (audioBean.description.length() > 60) {
				audioBean.description = audioBean.description.substring(0, 60);
			}
		}
	}
	
	public static void fillArtist(AudioBean audioBean) {
		// Only fills an empty artist: the album name is used if there is one, otherwise the
		// unknown placeholder.
		if (audioBean != null && StringUtil.isEmpty(audioBean.artist)) {
			if (StringUtil.isNotEmpty(audioBean.albumName)) {
				audioBean.artist = audioBean.albumName;
			} else {
				audioBean.artist = "未知";
			}
		}
	}
	
	public static AudioBean convertKuwoMusic(KuwoPlayListDetail.DataBean.MusicListBean musicListBean, String categroyId, String playListId, boolean fillUrl) {
		AudioBean audioBean = new AudioBean();
		audioBean.aid = musicListBean.getId();
		audioBean.title = musicListBean.getSongName();
		audioBean.artist = musicListBean.getArtist();
		if (StringUtil.isNotEmpty(musicListBean.getDuration())) {
			try {
				// The duration string is in seconds and is stored in milliseconds, so "215"
				// becomes 215000. A non-numeric string leaves the bean's default duration.
				audioBean.duration = Integer.parseInt(musicListBean.getDuration()) * 1000;
			} catch (Exception e) {
			}
		}
		audioBean.albumId = playListId;
		audioBean.albumName = musicListBean.getAlbumName();
		// An empty category argument falls back to "1".
		if (StringUtil.isNotEmpty(categroyId)) {
			audioBean.categoryId = categroyId;
		} else {
			audioBean.categoryId = "1";
		}
		audioBean.from = "1";
		if (StringUtil.isEmpty(audioBean.title)) {
			audioBean.title = "未知";
		}
		if (StringUtil.isEmpty(audioBean.artist)) {
			audioBean.artist = "未知";
		}
		// The cover is the first non-empty image URL, checked in the order 500, 300, then 100. If
		// all are empty, the cover is an empty string.
		if (StringUtil.isNotEmpty(musicListBean.getPic500())) {
			audioBean.cover = musicListBean.getPic500();
		} else if (StringUtil.isNotEmpty(musicListBean.getPic300())) {
			audioBean.cover = musicListBean.getPic300();
		} else if (StringUtil.isNotEmpty(musicListBean.getPic100())) {
			audioBean.cover = musicListBean.getPic100();
		} else {
			audioBean.cover = "";
		}
		// When fillUrl is false, playurl is set to an empty string and no link lookup is made.
		if (fillUrl) {
			audioBean.playurl = KuwoRequest.getMusicLink(audioBean.aid, null);
		} else {
			audioBean.playurl = "";
		}
		return audioBean;
	}
	
	public static boolean isValidCategory(CategoryInfo categoryInfo) {
		if (categoryInfo != null && StringUtil.isNotEmpty(categoryInfo.categroyId) && StringUtil.isNotEmpty(categoryInfo.categoryFrom)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns a map with "pos" (Integer) and "programList" (List of AudioBean). For a null or
	 * empty input, the map is empty and has neither key.
	 */
	public static Map<String,Object> convertKaolaPrograms(List<KaolaBroadcastProgramList_V12.ResultBean> programs) {
		Map<String,Object> result = new HashMap<>();
		List<AudioBean> audioBeens = new ArrayList<>();
		int currentPos = 0;
		if (programs != null && programs.size() != 0) {
			long currentTime = System.currentTimeMillis();
			LogUtils.debug("AudioBeanFormat list = "+programs.size() + ", currentTime=" + currentTime);
			for (int i = 0; i < programs.size(); i ++) {
				KaolaBroadcastProgramList_V12.ResultBean resultBean = programs.get(i);
				AudioBean audioBean = new AudioBean();
				audioBean.aid = String.valueOf(resultBean.getProgramId());
				audioBean.broadcastId = audioBean.aid;
				audioBean.title = resultBean.getTitle();
				audioBean.artist = resultBean.getBroadcastName();
				audioBean.playurl = resultBean.getBackLiveUrl();
				audioBean.beginTime = resultBean.getBeginTime();
				audioBean.endTime = resultBean.getEndTime();
				audioBean.startTime = resultBean.getStartTime();
				audioBean.finishTime = resultBean.getFinishTime();
				audioBean.from = "2";
				audioBean.type = "11";
				if (StringUtil.isEmpty(audioBean.title)) {
					audioBean.title = "未知";
				}
				if (StringUtil.isEmpty(audioBean.artist)) {
					audioBean.artist = "未知";
				}
				audioBean.cover = resultBean.getBroadcastImg();
				// The last program whose start-to-finish window includes the current time wins,
				// and the default is 0. For example, windows [0,100] and [100,200] with now=100
				// both match, so pos=1.
				if (currentTime >= resultBean.getStartTime() && currentTime <= resultBean.getFinishTime()) {
					currentPos = i;
					LogUtils.debug("当前播position="+currentPos);
				}
				audioBeens.add(audioBean);
			}
			LogUtils.debug("AudioBeanFormat beanList = "+audioBeens.size());
			result.put("pos", currentPos);
			result.put("programList", audioBeens);
			return result;
		} else {
			LogUtils.debug("error data list = "+ programs);
		}
		return result;
	}
	
}
