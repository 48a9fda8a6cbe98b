package cn.com.jallatec.xiaoka.callback;

import java.util.HashSet;
import java.util.Set;

import cn.com.jallatec.xiaoka.callback.impl.DefaultUserInfo;
import cn.com.jallatec.xiaoka.util.LogUtils;

/**
 * Pauses the music for other audio (speech, calls, focus loss) and resumes it when the last of
 * them is done. Each pause that found the music playing gets an id; the music resumes once every
 * such id has been handed back. A play started by the user drops the pending ids.
 */
public class CallbackRegistry {
	private static final CallbackRegistry INSTANCE = new CallbackRegistry();

	public static CallbackRegistry getInstance() {
		return INSTANCE;
	}

	private DefaultUserInfo userInfo;
	private final Set<Integer> pauseIds = new HashSet<>();
	private int lastId;

	private CallbackRegistry() {
	}

	public synchronized void register(DefaultUserInfo userInfo) {
		this.userInfo = userInfo;
	}

	/**
	 * @return the id to hand to resumeMusic, or 0 when the music was not playing
	 */
	public synchronized int pauseMusic(String tag) {
		LogUtils.debug("[CallbackRegistry.pauseMusic] tag=" + tag + ", pauseIds=" + pauseIds);
		if (userInfo == null) {
			return 0;
		}
		if (userInfo.isMusicPlaying()) {
			userInfo.pauseMusic();
		} else if (pauseIds.isEmpty()) {
			return 0;
		}
		int id = ++lastId;
		pauseIds.add(id);
		return id;
	}

	public synchronized void resumeMusic(int pauseId) {
		LogUtils.debug("[CallbackRegistry.resumeMusic] pauseId=" + pauseId + ", pauseIds=" + pauseIds);
		if (pauseIds.remove(pauseId) && pauseIds.isEmpty() && userInfo != null) {
			userInfo.resumeMusic();
		}
	}

	public synchronized void notifyPlayStart() {
		pauseIds.clear();
	}
}
