/*
 * Holds the two cache keys for the hot and category recommendation lists.
 */
package cn.com.jallatec.xiaoka.constant;

public class CacheConstant {

    /**缓存热门推荐key*/
    public static final String AUDIO_RECOMMEND = "audio_recommend";
    
    /**缓存分类推荐key*/
    public static final String CATEGROY_RECOMMEND = "categroy_recommend";
}
