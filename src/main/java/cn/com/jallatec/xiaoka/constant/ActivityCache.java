/*
 * Holds fixed string keys and mode tags for caching the main screens' state: message list,
 * contacts, fuzzy search with its keyword and page number, chat detail title and music playback.
 */
package cn.com.jallatec.xiaoka.constant;

/**
 * Four values equal those in SPConstant, so a constant from either class reaches the same stored
 * entry.
 */
public class ActivityCache {
	
	/**
	 * ↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓
	 * ↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓以下是主页面缓存标识↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓
	 * ↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓
     */
	
	public final static String PLAY_MUSIC_TAG="playMusicTag";

	/**
	 * 缓存http访问的API成功的标签
	 */
	public final static String HTTP_WEATHER_SUCCESS="successed!";
	/**
	 * 聊天列表activity缓存模式
	 */
	public final static String MESSAGE_ACTIVITY="MESSAGE_ACTIVITY";
	/**
	 * 联系人列表页缓存模式
	 */
	public final static String CONTACTS_ACTIVITY="CONTACTS_ACTIVITY";
	/**
	 * 模糊搜索activity缓存模式
	 */
	public final static String SEARCH_ACTIVITY_MODE="SEARCH_ACTIVITY";
	/**
	 * 聊天详情页title缓存
	 */
	public final static String MY_CONTENT="MY_CONTENT";
	/**
	 * 模糊搜索关键字缓存模式
	 */
	public final static String SEARCH_ACTIVITY_MODE_KEYWORD="SEARCH_ACTIVITY_KEYWORD";
	
	/**
	 * 模糊搜索页面码
	 */
	public final static String SEARCH_ACTIVITY_PAGE_NUM="SEARCH_ACTIVITY_PAGE_NUM";

    
}
