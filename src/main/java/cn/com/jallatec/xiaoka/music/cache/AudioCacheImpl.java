/*
 * Holds at most one pre-built batch of recommended audio under a single key.
 * cacheNextAudioRecommend fills it and getAudioRecommend hands it out once, building a list on the
 * spot when there is none. The map and the in-progress set are only touched under the instance
 * lock, but generation runs outside the lock. The in-progress marker keeps two overlapping calls
 * from generating twice.
 */
package cn.com.jallatec.xiaoka.music.cache;

import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.domain.CategoryInfo;
import cn.com.jallatec.xiaoka.music.utils.AudioRecommender;
import cn.com.jallatec.xiaoka.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 推荐音频缓存：预先生成下一批私人推荐，取走后清空，下次再缓存
 */
public class AudioCacheImpl {
    /** 私人推荐缓存的 key */
    private static final String AUDIO_RECOMMEND = "audio_recommend";

    /**
     * Removing on read means each cached batch reaches at most one caller.
     */
    private final Map<String, List<AudioBean>> cache = new HashMap<>();
    private final Set<String> caching = new HashSet<>();

    private AudioCacheImpl() {
    }

    private static class SingletonHolder {
        private static final AudioCacheImpl instance = new AudioCacheImpl();
    }

    public static AudioCacheImpl getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * 取走缓存的下一批私人推荐；没有缓存时当场生成
     */
    public List<AudioBean> getAudioRecommend() {
        List<AudioBean> list;
        synchronized (this) {
            // Taking the list out empties the cache, so the next cacheNextAudioRecommend call can
            // store a fresh batch.
            list = cache.remove(AUDIO_RECOMMEND);
        }
        if (list == null || list.isEmpty()) {
            LogUtils.debug("AudioCacheImpl no recommend cache, generating");
            // An empty cached list also counts as a miss; the list generated here is returned
            // without being cached.
            list = AudioRecommender.genRecommendList();
        }
        return list;
    }

    /**
     * 兴趣分类的更多音频
     */
    public List<AudioBean> getCategoryRecommend(CategoryInfo categoryInfo) {
        return AudioRecommender.getCategoryRecommendMore(categoryInfo);
    }

    /**
     * 生成并缓存下一批私人推荐，正在缓存时不重复生成
     */
    public void cacheNextAudioRecommend() {
        synchronized (this) {
            if (caching.contains(AUDIO_RECOMMEND)) {
                return;
            }
            caching.add(AUDIO_RECOMMEND);
        }
        try {
            // Generated without the lock held. A null or empty result is not stored, so any
            // earlier batch stays in place.
            List<AudioBean> list = AudioRecommender.genRecommendList();
            if (list != null && !list.isEmpty()) {
                synchronized (this) {
                    // A copy of the list is stored, so later changes to the generated list object
                    // do not alter the cache.
                    cache.put(AUDIO_RECOMMEND, new ArrayList<>(list));
                }
            }
        } finally {
            // This is cleared in finally so that an exception during generation does not leave the
            // key marked as caching, which would block every later attempt.
            synchronized (this) {
                caching.remove(AUDIO_RECOMMEND);
            }
        }
    }

    public synchronized boolean hasCache(String key) {
        List<AudioBean> list = cache.get(key);
        return list != null && !list.isEmpty();
    }

    public synchronized boolean isCaching(String key) {
        return caching.contains(key);
    }
}
