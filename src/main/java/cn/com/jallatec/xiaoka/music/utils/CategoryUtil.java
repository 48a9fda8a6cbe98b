/*
 * Holds two pairs of parallel id and name arrays, one for radio and one for music, starting from
 * built-in defaults. loadCategories can replace both pairs from a remote JSON config, chosen by
 * app type. It also appends a CategoryInfo for each child entry to static music and radio lists.
 * findCategory and markCategoryFrom classify an id against the current arrays, so their results
 * depend on whether a load has replaced the defaults.
 */
package cn.com.jallatec.xiaoka.music.utils;

import cn.com.jallatec.xiaoka.callback.AppConfig;
import cn.com.jallatec.xiaoka.constant.AppTypeName;
import cn.com.jallatec.xiaoka.domain.CategoryJson;
import cn.com.jallatec.xiaoka.music.domain.CategoryInfo;
import cn.com.jallatec.xiaoka.music.domain.UserInterestScore;
import cn.com.jallatec.xiaoka.util.GsonUtil;
import cn.com.jallatec.xiaoka.util.HttpUtil;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class CategoryUtil {
	
	/**
	 * Index i in each id array pairs with index i in the matching name array. The arrays are only
	 * swapped all together, in loadCategories.
	 */
	private static String[] broadcastIds = new String[]{
			"1750",
			"1751",
			"1752",
			"1753",
			"1754",
			"1755",
			"1760",
			"1764",
			"1765",
			"1766",
			"1767"
	};
	
	private static String[] broadcastNames = new String[] {
			"新闻",
			"科技",
			"汽车",
			"财经",
			"体育",
			"军事",
			"脱口秀",
			"吐槽评论",
			"段子",
			"小说",
			"相声评书"
	};
	
	private static String[] musicIds = new String[]{
			"167",
			"168",
			"173",
			"170",
			"169",
			"88079",
			"88081",
			"88089",
			"88085",
			"88078",
			"88091"
	};
	
	private static String[] musicNames = new String[] {
			"流行",
			"摇滚",
			"民谣",
			"布鲁斯",
			"嘻哈",
			"劲爆",
			"经典老歌",
			"中国风",
			"纯音乐",
			"网络歌曲",
			"影视歌曲"
	};
	
	/**
	 * Appended to on every successful load and never cleared in this class, so repeated loads add
	 * duplicate entries.
	 */
	private final static List<CategoryInfo> musicCategories = new ArrayList<>();
	private final static List<CategoryInfo> radioCategories = new ArrayList<>();
	public static void loadCategories() {
		try {
			LogUtils.debug("app type=" +  AppConfig.getInstance().getAppInfo().getAppType());
			String url;
			// The HUI_TING app type reads one config endpoint, and every other type reads another.
			if (AppTypeName.HUI_TING == AppConfig.getInstance().getAppInfo().getAppType()) {
				LogUtils.debug("慧听分类");
				url = "http://media.example/static/carCate.js";
			} else {
				url = "http://api.example/static/categroys.json";
			}
			// Any network or parse failure lands in the outer catch, which leaves the arrays as
			// they were.
			String result = HttpUtil.get(url, null);
			if (StringUtil.isNotEmpty(result)) {
				CategoryJson categoryJson = GsonUtil.fromJson(result, CategoryJson.class);
				if (categoryJson != null) {
					if (categoryJson.getList() != null && categoryJson.getList().size() > 0) {
						List<String> broadcastNamesList = new ArrayList<String>();
						List<String> broadcastIdsList = new ArrayList<String>();
						List<String> musicNamesList = new ArrayList<String>();
						List<String> musicIdsList = new ArrayList<String>();
						//获取电台和音乐兴趣标签
						for (int i=0; i<categoryJson.getList().size(); i++) {
							CategoryJson.ListBean listBean = categoryJson.getList().get(i);
							if (listBean != null) {
								List<CategoryJson.ListBean.ChildrenBean> childrenBeanList = listBean.getChildren();
								if (childrenBeanList != null && childrenBeanList.size() > 0) {
									for (int j=0; j<childrenBeanList.size(); j++) {
										CategoryJson.ListBean.ChildrenBean childrenBean = childrenBeanList.get(j);
										if (childrenBean != null) {
											CategoryInfo categoryInfo = new CategoryInfo();
											// A child typed "0" goes to radio and "1" goes to
											// music. Any other type gets no categoryFrom and still
											// falls into radioCategories below, but is not added
											// to either id list.
											if ("0".equals(childrenBean.getType())) {
												// A null id or name is stored as an empty string, so
												// the id and name lists keep the same indices.
												broadcastIdsList.add(childrenBean.getCatId() == null ? "" : childrenBean.getCatId().trim());
												broadcastNamesList.add(childrenBean.getName() == null ? "" : childrenBean.getName().trim());
												categoryInfo.categoryFrom = "0";
											} else if ("1".equals(childrenBean.getType())) {
												musicIdsList.add(childrenBean.getCatId() == null ? "" : childrenBean.getCatId().trim());
												musicNamesList.add(childrenBean.getName() == null ? "" : childrenBean.getName().trim());
												categoryInfo.categoryFrom = "1";
											}
											categoryInfo.categroyId = childrenBean.getCatId() == null ? "" : childrenBean.getCatId().trim();
											categoryInfo.categroyName = childrenBean.getName() == null ? "" : childrenBean.getName().trim();
											categoryInfo.categroyCover = childrenBean.getFace() == null ? "" : childrenBean.getFace().trim();
											if ("1".equals(categoryInfo.categoryFrom)) {
												musicCategories.add(categoryInfo);
											} else {
												radioCategories.add(categoryInfo);
											}
										}
									}
								}
							}
						}
						LogUtils.debug("电台兴趣分类：" + broadcastIdsList + "\n" +   broadcastNamesList);
						LogUtils.debug("音乐兴趣分类：" + musicIdsList + "\n" + musicNamesList);
						LogUtils.debug("musicCategroyInfoList="+musicCategories);
						LogUtils.debug("radioCategroyInfoList="+radioCategories);
						
						// The arrays are replaced only when both radio and music lists are
						// non-empty. A config with only radio children keeps both default pairs,
						// although the CategoryInfo lists still grow.
						if (broadcastNamesList.size() > 0 && broadcastIdsList.size() > 0 && musicNamesList.size() > 0 && musicIdsList.size() > 0) {
							broadcastIds = broadcastIdsList.toArray(new String[broadcastIdsList.size()]);
							broadcastNames = broadcastNamesList.toArray(new String[broadcastNamesList.size()]);
							musicIds = musicIdsList.toArray(new String[musicIdsList.size()]);
							musicNames = musicNamesList.toArray(new String[musicNamesList.size()]);
						}
						LogUtils.debug("电台兴趣分类：" + broadcastIdsList + "\n" +   broadcastNamesList);
						LogUtils.debug("音乐兴趣分类：" + musicIdsList + "\n" + musicNamesList);
					}
				}
			}
		} catch (Exception e) {
			LogUtils.logError("请求AudioCategroyUtil.reqServerCategroy出错", e);
		}
	}
	
	
	/**
	 * Returns the shared array itself, so any change a caller makes to it changes the lookups for
	 * everyone.
	 */
	public static String[] getBroadcastIdArray() {
		return broadcastIds;
	}
	
	public static String[] getMusicIdArray() {
		return musicIds;
	}
	
	/**
	 * Copies the ids into a new list. A null or empty array gives an empty list.
	 */
	public static List<String> getBroadcastIdList() {
		List<String> broadcastIdList = new ArrayList<>();
		if (broadcastIds != null && broadcastIds.length > 0) {
			for (String id : broadcastIds) {
				broadcastIdList.add(id);
			}
		}
		LogUtils.debug("getBrocastIdList size=" + broadcastIdList.size());
		return broadcastIdList;
	}
	

	public static List<String> getMusicIdList() {
		List<String> musicIdList = new ArrayList<>();
		if (musicIds != null && musicIds.length > 0) {
			for (String id : musicIds) {
				musicIdList.add(id);
			}
		}
		LogUtils.debug("getMusicIdList size=" + musicIdList.size());
		return musicIdList;
	}
	
	/**
	 * 判断参数是否为兴趣标签,兴趣返回类别和位置
	 * @param cateIds	查询的cateId
	 * @return	返回的类似+位置，即category+position
	 */
	public static CategoryInfo findCategory(String cateIds) {
		// Radio ids are searched first, so an id that appears in both sets is reported as radio.
		// For example, with the defaults, "1752" gives radio, position 2 and the third radio name.
		if (!StringUtil.isEmpty(cateIds)) {
			int broadcastPosition = -1;
			for (int i=0; i<broadcastIds.length; i++) {
				if (cateIds.equals(broadcastIds[i])) {
					broadcastPosition = i;
					LogUtils.debug("电台cateId position=" + broadcastPosition);
					CategoryInfo categoryInfo = new CategoryInfo();
					categoryInfo.categroyId = cateIds;
					categoryInfo.categoryFrom = "0";
					categoryInfo.position = i;
					// The name is set only when the name array is long enough. Otherwise
					// categroyName is left unset.
					if (broadcastNames.length > 0 && i < broadcastNames.length) {
						categoryInfo.categroyName = broadcastNames[i];
					}
					return categoryInfo;
				}
			}
			if (broadcastPosition==-1) {
				int musicPosition = -1;
				for (int i=0; i<musicIds.length; i++) {
					if (cateIds.equals(musicIds[i])) {
						musicPosition = i;
						LogUtils.debug("音乐cateId position=" + musicPosition);
						CategoryInfo categoryInfo = new CategoryInfo();
						categoryInfo.categroyId = cateIds;
						categoryInfo.categoryFrom = "1";
						categoryInfo.position = i;
						if (musicNames.length > 0 && i < musicNames.length) {
							categoryInfo.categroyName = musicNames[i];
						}
						return categoryInfo;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * 标记分类ID的分类,0代表电台，1表示音乐
	 * @param userInterestScore
	 */
	public static void markCategoryFrom(UserInterestScore userInterestScore) {
		// Any id not among the radio ids is marked "1", even if it is not a music id either. For
		// example, "99999" is marked "1".
		if (userInterestScore != null && !StringUtil.isEmpty(userInterestScore.cateId)) {
			boolean isBc = false;
			for (String broastId:broadcastIds) {
				if (userInterestScore.cateId.equals(broastId)) {
					isBc = true;
					break;
				}
			}
			if (isBc) {
				userInterestScore.categroyFrom = "0";
			} else {
				userInterestScore.categroyFrom = "1";
			}
		}
	}
	
}
