/*
 * Builds playlists of AudioBean items from two sources: categories with categroyFrom "0" are
 * filled from KaolaRequest album pages and those with "1" from KuwoRequest playlists.
 * genAudioRecommend splits a total time across the user's interest categories by score and appends
 * a random Kuwo category. It fills each category's list and then concatenates interest audio,
 * Kaola top-list picks, Kaola recommend picks and the random Kuwo audio, in that order. The same
 * fill helpers serve the "play more" paths for a single category or album. Every path drops audio
 * whose id is a key of the filter map, and shared state lives in each UserInterestScore or
 * AlbumInfo the caller passes in.
 */
package cn.com.jallatec.xiaoka.music.utils;

import android.os.Handler;
import android.os.Message;

import cn.com.jallatec.xiaoka.domain.KaolaBrocast;
import cn.com.jallatec.xiaoka.domain.KuwoCategory;
import cn.com.jallatec.xiaoka.domain.KuwoCategory.DataBean.ListBean;
import cn.com.jallatec.xiaoka.domain.KuwoCategory.DataBean.ListBean.ChildrenBean;
import cn.com.jallatec.xiaoka.domain.KuwoCategroyPlayList;
import cn.com.jallatec.xiaoka.domain.KuwoPlayListDetail;
import cn.com.jallatec.xiaoka.domain.KuwoPlayListDetail.DataBean.MusicListBean;
import cn.com.jallatec.xiaoka.music.constant.PlayerConstant;
import cn.com.jallatec.xiaoka.music.domain.AlbumInfo;
import cn.com.jallatec.xiaoka.music.domain.AlbumIssue;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.domain.CategoryInfo;
import cn.com.jallatec.xiaoka.music.domain.UserInterestScore;
import cn.com.jallatec.xiaoka.music.listener.PlayModeListener;
import cn.com.jallatec.xiaoka.util.GsonUtil;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.StringUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 推荐音频工具类
 */
public class AudioRecommender {
	/** 兴趣分类时长占比，70% */
	public static double scoreTimeRatio = 0.7;
	/** 考拉电台排行时长占比，10% */
	public static double topListTimeRatio = 0.1;
	/** 考拉电台推荐时长占比，10% */
	public static double recommendTimeRatio = 0.1;
	/** 酷我随机音乐时长占比，10% */
	public static double randomTimeRatio = 0.1;
	public static int lastAlbumIndex = -1;
	public static int lastPageIndex = -1;

	/**
	 * 根据兴趣分类生成推荐列表
	 */
	public static List<AudioBean> genRecommendList() {
		// 获取用户各兴趣分类的分数
		List<UserInterestScore> userScores = UserInterestScoresUtil.getUserInterestScore();
		// The score list is passed on and edited in place: random entries are removed and
		// re-added, category ids may be swapped, and time and list are overwritten.
		LogUtils.debug("userSoces=" + userScores);
		// 过滤列表
		Map<String, Integer> filterIntegerMap = FilterAudioIds.getFilterAudioIds();
		// A null handler makes notifyProgress a no-op, so this entry point builds the list without
		// sending progress messages.
		return genAudioRecommend(PlayerConstant.RECOMMEND_TOTAL_TIME, userScores, filterIntegerMap, null);
	}

	/**
	 * 得到推荐音乐数据
	 * 
	 * @param handler
	 *            接收进度消息的Handler，可为空
	 */
	public synchronized static List<AudioBean> genAudioRecommend(long time, List<UserInterestScore> userScores,
			Map<String, Integer> filterIntegerMap, final Handler handler) {
		// The method is synchronized on the class, so two builds never interleave their edits to
		// shared UserInterestScore objects. If userScores is null or empty, no request is made and
		// an empty list is returned. Any exception is logged and whatever was added to
		// recommendAudioList so far is returned.
		LogUtils.debug("[AudioRecommendUtil.genAudioRecommend] time=" + time);
		List<AudioBean> recommendAudioList = new ArrayList<AudioBean>();
		try {
			if (userScores != null && userScores.size() > 0) {
				// 设置进度条，并监听Process的总进度
				ProgressTimer progressTimer = new ProgressTimer(8000, 50, new PlayModeListener() {
					@Override
					public void onPlayModeChanged(int mode) {
						notifyProgress(handler, mode);
					}
				});
				// The timer is given 8000 and 50 and a listener, and every mode it reports is
				// forwarded to the handler through notifyProgress until stop is called after the
				// last step.
				progressTimer.start();
				// 1、计算各分类应获得的时长，并加入随机分类
				addRandomScore(time, userScores);
				// addRandomScore has to run first. It clears each list, sets each category's time
				// and appends the random Kuwo category, and both fill steps below read those
				// values.
				LogUtils.debug("filterIntegerMap.size=" + filterIntegerMap.size() + ": " + filterIntegerMap);
				// 2、设置酷我分类的audio歌单分类值
				fillKuwoCategories(userScores, filterIntegerMap);
				// 3、设置考拉分类的audio专辑值
				fillKaolaCategories(userScores, filterIntegerMap);
				// Each fill method handles only its own source, picked by categroyFrom, so the
				// order of the two calls does not change which entries get filled.
				LogUtils.debug("处理完兴趣分类userScores=" + userScores);
				// 兴趣分类列表
				List<AudioBean> myScoreAudioList = new ArrayList<AudioBean>();
				// 随机列表
				List<AudioBean> randomMusicList = new ArrayList<AudioBean>();
				// 4、兴趣分类的音频加入兴趣分类列表，随机分类的音频加入随机列表
				for (UserInterestScore userInterestScore : userScores) {
					// The random category is kept apart so that its audio goes to the end of the
					// playlist, after the Kaola sections, however the categories are ordered.
					if (userInterestScore.isRandomMusic) {
						randomMusicList.addAll(userInterestScore.list);
					} else {
						myScoreAudioList.addAll(userInterestScore.list);
					}
				}
				// 5、推荐列表按兴趣分类、考拉排行、考拉推荐、随机排序
				recommendAudioList.addAll(myScoreAudioList);
				// 6、考拉台排行榜
				List<AudioBean> kaolaTopList = getKaolaTopList(time, filterIntegerMap);
				// The top list and the recommend list each get their own share of time (0.1 by
				// default) and are built straight from time, not from the category scores.
				LogUtils.debug("kaolaTopList.size=" + kaolaTopList.size());
				recommendAudioList.addAll(kaolaTopList);
				// 7、考拉台推荐
				List<AudioBean> kaolaRecommendList = getKaolaRecommendList(time, filterIntegerMap);
				LogUtils.info("kaolaRecommendList.size=" + kaolaRecommendList.size());
				recommendAudioList.addAll(kaolaRecommendList);
				// 8、加入随机音频列表
				LogUtils.info("randomMusicList.size=" + randomMusicList.size());
				// 酷我随机音频列表加入最后
				recommendAudioList.addAll(randomMusicList);
				// 9、关闭进度条Process的显示及维护
				progressTimer.stop();
				LogUtils.info("recommendAudioList---" + recommendAudioList.size());
			}
		} catch (Exception e) {
			// The catch wraps all steps, so a failure in a later step still returns the audio
			// already gathered.
			LogUtils.logError("AudioRecommendUtil.genAudioRecommend异常", e);
		} // end try catch
		LogUtils.debug("recommendAudioList.size=" + recommendAudioList.size());
		return recommendAudioList;
	}

	/**
	 * Fills only arg1, always 100, and arg2 with the mode the timer reported, so a receiver must
	 * read the progress value from arg2.
	 */
	private static void notifyProgress(final Handler handler, int mode) {
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.arg1 = 100;
			msg.arg2 = mode;
			handler.sendMessage(msg);
		}
	}

	/**
	 * 填充考拉电台各个分类对应的音频列表到userScore.list中
	 * 
	 * @param listKaolaCates
	 * @param filterIntegerMap
	 */
	public static void fillKaolaCategories(final List<UserInterestScore> listKaolaCates, Map<String, Integer> filterIntegerMap) {
		// Entries are changed in place. Each category with categroyFrom "0" gets audio added to
		// its list until its time (recommendByType 1) or listSize (recommendByType 2) is reached,
		// or until the category runs out of albums. One exception stops the loop over all
		// remaining categories.
		LogUtils.debug("[AudioRecommendUtil.getKaolaCategroyList]");
		try {
			for (int i = 0; i < listKaolaCates.size(); i++) {
				UserInterestScore mCategory = listKaolaCates.get(i);
				// Categories from other sources are skipped and their lists are left untouched.
				if ("0".equals(mCategory.categroyFrom)) {// 考拉电台
					Long cateTime = mCategory.time;// 当前分类可分得的总时间
					String categroyId = mCategory.cateId;
					int totalTime = 0;// 本次循环，已获得的音频总时长
					// Only the first page of up to 50 albums in the category is used. If that
					// request fails or is empty, the category stays empty.
					KaolaBrocast brocast = KaolaRequest.getCategoryContent(categroyId, "1", "50");
					if (brocast != null && brocast.getResult() != null && brocast.getResult().getList() != null && brocast.getResult().getList().size() > 0) {
						List<KaolaBrocast.ResultBean.ListBean> list = brocast.getResult().getList();
						LogUtils.debug("list.size---" + list.size());
						Random random = new Random();
						// Albums are drawn at random without replacement, so no album is fetched
						// twice for one category and the loop ends at the latest when the page is
						// used up.
						while (list.size() > 0) {// 按专辑循环以达到用户需求的时长
							int albumIndex = random.nextInt(list.size());
							String currentAlbumId = list.get(albumIndex).getCid();
							LogUtils.debug("专辑id=" + currentAlbumId + ", albumIndex=" + albumIndex);
							AlbumIssue albumIssue = fetchAlbumPage(currentAlbumId, "1", "50");
							// The album is removed before its result is checked, so an album that
							// fails to load is still dropped and cannot stall the loop.
							list.remove(albumIndex);
							if (albumIssue != null && albumIssue.getResult() != null && albumIssue.getResult().getList() != null && albumIssue.getResult().getList().size() > 0) {
								List<AudioBean> albumAudios = albumIssue.getResult().getList();
								for (int j = 0; j < albumAudios.size(); j++) {
									LogUtils.debug("index=" + j + ",recommendByType=" + mCategory.recommendByType + ", cateTime=" + mCategory.time + ", totalTime=" + totalTime
											+ ", listSize=" + mCategory.listSize + ", size=" + mCategory.list.size());
									AudioBean audioBean = albumAudios.get(j);
									// With a null filter map, every audio is accepted. Otherwise
									// an audio whose aid is a key of the map is skipped and the
									// scan moves to the next audio in the same album.
									if (filterIntegerMap == null || !filterIntegerMap.containsKey(audioBean.aid)) {
										totalTime += audioBean.duration;
										LogUtils.debug("cid1=" + categroyId + ", cid2=" + audioBean.categoryId);
										// The audio is filed under the interest category it was
										// chosen for, replacing any categoryId the album page
										// carried.
										audioBean.categoryId = categroyId;
										AudioBeanFormat.normalizeBean(audioBean);
										mCategory.list.add(audioBean);
										// In count mode one album can supply many audio. For
										// example, with listSize 20 and a first album of 50
										// unfiltered audio, the first 20 are taken and the
										// category is then complete.
										if (2 == mCategory.recommendByType) {
											// 达到指定的数量
											if (mCategory.list.size() >= mCategory.listSize) {// 退出当前专辑
												break;
											} // end if
										} else {
											// 按时长推荐时每个专辑只取一个音频
											break;
										} // end if else
									} else {
										LogUtils.debug("需要过滤aid=" + audioBean.aid + ", index=" + (j + 1));
									}
								}
								// Time mode (1) ends the category at the time limit and count
								// mode (2) at listSize. A time measured on
								// kept songs only, so albums whose songs are all filtered add
								// nothing.
								if (1 == mCategory.recommendByType) {// 1
									// 达到指定的时长
									if (totalTime >= cateTime) {// 已经加完list。退出当前分类
										break;
									} // end if
								} else if (2 == mCategory.recommendByType && mCategory.list.size() >= mCategory.listSize) {
									break;
								} // end if
							} // end if
						}
					}
				} // end if
			} // end for
		} catch (Exception e) {
			LogUtils.logError("AudioRecommendUtil.getKaolaCategroyList异常", e);
		}
	}

	/**
	 * 考拉排行榜歌单
	 * 
	 * @param filterIntegerMap
	 */
	public static List<AudioBean> getKaolaTopList(long time, Map<String, Integer> filterIntegerMap) {
		// Picks one unfiltered audio per randomly chosen top-list entry until the summed duration
		// reaches the top-list share of time, or until the entries run out. Errors are logged and
		// the audio gathered so far is returned.
		LogUtils.debug("[AudioRecommendUtil.getKaolaTopList]");
		List<AudioBean> kaolaTopList = new ArrayList<AudioBean>();
		try {
			// Each returned AudioBean is used only for its aid, which is passed to fetchAlbumPage
			// as an album id.
			List<AudioBean> list = KaolaRequest.getTopList("1", "50");
			if (list != null && list.size() > 0) {
				LogUtils.debug("topList.size=" + list.size());
				// For example, time 3600000 with ratio 0.1 gives a limit of 360000. The result is
				// cast to int, so a time above about 2.1e10 would overflow.
				int limitTime = (int) (time * topListTimeRatio);
				int totalTime = 0;// 本次循环，已获得的音频总时长
				Random random = new Random();
				while (list.size() > 0) {// 按专辑循环以达到用户需求的时长
					// As in fillKaolaCategories, a drawn entry is removed whether or not its album
					// loads, so each entry is tried at most once.
					int albumIndex = random.nextInt(list.size());
					LogUtils.debug("专辑id=" + list.get(albumIndex).aid + ", albumIndex=" + albumIndex);
					AlbumIssue albumIssue = fetchAlbumPage(list.get(albumIndex).aid, "1", "50");
					list.remove(albumIndex);
					if (albumIssue != null && albumIssue.getResult() != null && albumIssue.getResult().getList() != null && albumIssue.getResult().getList().size() != 0) {
						List<AudioBean> albumAudios = albumIssue.getResult().getList();
						LogUtils.debug("Aulist.size=" + albumAudios.size());
						for (int j = 0; j < albumAudios.size(); j++) {
							AudioBean audioBean = albumAudios.get(j);
							// The first audio on the album's first page that passes the filter is
							// taken, and the break stops after it. If every audio is filtered,
							// that album adds nothing.
							if (filterIntegerMap == null || !filterIntegerMap.containsKey(audioBean.aid)) {
								totalTime += audioBean.duration;
								AudioBeanFormat.normalizeBean(audioBean);
								kaolaTopList.add(audioBean);
								break;
							} else {
								LogUtils.debug("需要过滤aid=" + audioBean.aid + ", index=" + j);
							}
						}
						// The limit is checked only after an album loaded. In the worst case the
						// list ends one audio past the limit, because the check comes after
						// adding.
						if (totalTime >= limitTime) {
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			LogUtils.logError("AudioRecommendUtil.getKaolaTopList异常", e);
		}
		return kaolaTopList;
	}

	/**
	 * 考拉台推荐歌单
	 * 
	 * @param filterIntegerMap
	 */
	public static List<AudioBean> getKaolaRecommendList(long time, Map<String, Integer> filterIntegerMap) {
		// Works like getKaolaTopList, but draws from the recommend list and uses
		// recommendTimeRatio as its share of time.
		LogUtils.debug("[AudioRecommendUtil.getKaolaRecommendList]");
		List<AudioBean> kaolaRecommendList = new ArrayList<AudioBean>();
		try {
			List<AudioBean> list = KaolaRequest.getRecommendList("1", "50");
			if (list != null && list.size() > 0) {
				LogUtils.debug("topList.size=" + list.size());
				// With time 3600000 and the default ratio of 0.1, this limit is also 360000, so
				// the recommend section aims at about the same length as the top-list section.
				int limitTime = (int) (time * recommendTimeRatio);
				int totalTime = 0;// 本次循环，已获得的音频总时长
				Random random = new Random();
				while (list.size() > 0) {// 按专辑循环以达到用户需求的时长
					int albumIndex = random.nextInt(list.size());
					AlbumIssue albumIssue = fetchAlbumPage(list.get(albumIndex).aid, "1", "50");
					list.remove(albumIndex);
					if (albumIssue != null && albumIssue.getResult() != null && albumIssue.getResult().getList() != null && albumIssue.getResult().getList().size() != 0) {
						List<AudioBean> albumAudios = albumIssue.getResult().getList();
						LogUtils.debug("Aulist.size=" + albumAudios.size());
						for (int j = 0; j < albumAudios.size(); j++) {
							AudioBean audioBean = albumAudios.get(j);
							if (filterIntegerMap == null || !filterIntegerMap.containsKey(audioBean.aid)) {
								totalTime += audioBean.duration;
								AudioBeanFormat.normalizeBean(audioBean);
								kaolaRecommendList.add(audioBean);
								break;
							} else {
								LogUtils.debug("需要过滤aid=" + audioBean.aid + ", index=" + j);
							}
						}
						if (totalTime >= limitTime) {
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			LogUtils.logError("AudioRecommendUtil.getKaolaRecommendList异常", e);
		}
		return kaolaRecommendList;
	}

	/**
	 * 填充酷我音乐各个分类对应的音频列表到userScore.list中
	 * 
	 * @param userScores
	 * @param filterIntegerMap
	 */
	public static void fillKuwoCategories(final List<UserInterestScore> userScores, Map<String, Integer> filterIntegerMap) {
		// Fills each category with categroyFrom "1" from one random Kuwo playlist, chosen through
		// a random page, and then from one random page of that playlist's songs. Nothing beyond
		// that one song page is fetched, so a category can end short of its time or listSize.
		LogUtils.debug("[AudioRecommendUtil.getKuwoCategroyList]");
		try {
			for (int i = 0; i < userScores.size(); i++) {
				UserInterestScore mCategory = userScores.get(i);
				// This also covers the random category that addRandomScore appends, because it is
				// given categroyFrom "1".
				if ("1".equals(mCategory.categroyFrom)) {
					long cateTime = mCategory.time;// 当前分类应获得的时长
					String cid = mCategory.cateId;
					LogUtils.debug("cid=" + cid + ":" + mCategory.categroyName);
					// 1、获得总歌单
					KuwoCategroyPlayList playListCategory = KuwoRequest.getPlayListCategory(cid, 0, 1);
					if (playListCategory != null && playListCategory.getData() != null && playListCategory.getData().getTotal() > 0) {
						int totalPlayList = playListCategory.getData().getTotal();
						// Ceiling division into pages of 50. For example, 120 playlists give 3
						// pages, so page is in 0..2. A total above 0 keeps totalPage at least 1,
						// which nextInt needs.
						int totalPage = (totalPlayList + 49) / 50;
						Random random = new Random();
						int page = random.nextInt(totalPage);// 随机获得一页歌单
						LogUtils.debug("1、兴趣分类categroyId=" + cid + "，总歌单数total=" + totalPlayList + ", totalPage=" + totalPage + ", page=" + page);
						KuwoCategroyPlayList kaolaCategroyPlayList = KuwoRequest.getPlayListCategory(cid, page, 50);

						if (kaolaCategroyPlayList != null && kaolaCategroyPlayList.getData() != null && kaolaCategroyPlayList.getData().getList() != null
								&& kaolaCategroyPlayList.getData().getList().size() > 0) {
							// 从随机页中的歌单中随机选取一个歌单
							int total = kaolaCategroyPlayList.getData().getList().size();
							int playListIdIndex = random.nextInt(total);
							String playListId = kaolaCategroyPlayList.getData().getList().get(playListIdIndex).getCatId();
							LogUtils.debug("本次获取歌单数total=" + total + ", playListIdIndex=" + playListIdIndex + ", playListId=" + playListId);
							// 2、随机一个歌单中，获得一页歌曲列表
							KuwoPlayListDetail kuwoPlayListDetail = KuwoRequest.getPlayListDetail(playListId, 1, 1);
							if (kuwoPlayListDetail != null && kuwoPlayListDetail.getData() != null && kuwoPlayListDetail.getData().getTotal() > 0) {
								int totalAudio = kuwoPlayListDetail.getData().getTotal();
								// For example, 250 songs gives 3 pages of 100 and songPage is in
								// 0..2.
								int totalSongPages = (totalAudio + 99) / 100;
								int songPage = random.nextInt(totalSongPages);
								LogUtils.debug("2、本歌单歌曲数total=" + totalAudio + ", totalPage=" + totalSongPages + ", page=" + songPage);
								KuwoPlayListDetail audios = KuwoRequest.getPlayListDetail(playListId, songPage, 100);
								// 判断该歌单歌曲列表是否有数据
								if (audios != null && audios.getData() != null && audios.getData().getMusicList() != null && audios.getData().getMusicList().size() > 0) {
									List<MusicListBean> musicList = audios.getData().getMusicList();
									LogUtils.debug("total=" + musicList.size() + ",recommendByType=" + mCategory.recommendByType + ", cateTime=" + mCategory.time + ", totalTime=" + 0
											+ ", listSize=" + mCategory.listSize + ", size=" + mCategory.list.size());
									int totalTime = 0;
									// Songs are drawn at random without replacement from the
									// fetched page, so the order differs on each call and no song
									// repeats.
									while (musicList.size() > 0) {
										int index = random.nextInt(musicList.size());
										MusicListBean bean = musicList.get(index);
										// Filtering happens on the Kuwo song id before conversion,
										// so skipped songs are never converted.
										if (filterIntegerMap == null || !filterIntegerMap.containsKey(bean.getId())) {
											AudioBean audioBean = AudioBeanFormat.convertKuwoMusic(bean, cid, playListId, false);
											// 当前列表的歌单时间总和
											totalTime += audioBean.duration;
											AudioBeanFormat.normalizeBean(audioBean);
											LogUtils.debug("cid1=" + cid + ", cid2=" + audioBean.categoryId);
											audioBean.categoryId = cid;
											mCategory.list.add(audioBean);
										} else {
											LogUtils.debug("需要过滤aid=" + bean.getId() + ", index=" + index);
										}
										// The song is removed whether it was kept or filtered,
										// which makes sure the loop ends once the page is used up.
										musicList.remove(index);

										// totalTime counts only songs from this category, starting
										// at 0, while list.size() includes entries already in the
										// list. Lists are cleared only by addRandomScore, so in
										// count mode a list that already held listSize entries
										// stops after one draw.
										if (2 == mCategory.recommendByType) {// 2
											// 达到指定的数量
											if (mCategory.list.size() >= mCategory.listSize) {// 已经加完list。获取下一个分类
												break;
											} // end if
										} else {// 1
											// 达到指定的时长
											if (totalTime >= cateTime) {// 已经加完list。获取下一个分类
												break;
											} // end if
										} // end if else

									}
								}
							}
						}
					}
				}
				// end if
			}
			// end for
		} catch (Exception e) {
			LogUtils.logError("AudioRecommendUtil.getKuwoCategroyList异常", e);
		}
	}

	/**
	 * Prepares score entries before filling. In one pass it clears every list, drops entries
	 * marked isRandomMusic and may swap category ids. A second pass splits the scoreTimeRatio
	 * share of time by score. Finally it appends one new random Kuwo entry. Removing old random
	 * entries first means that repeated calls on the same list keep at most one of them.
	 */
	private static void addRandomScore(long time, List<UserInterestScore> userScores) {
		try {
			int totalScore = 0;
			Random random = new Random();
			// i is not advanced after a removal, because the next entry has shifted into slot i.
			for (int i = 0; i < userScores.size();) {
				UserInterestScore mCategory = userScores.get(i);
				mCategory.list.clear();
				if (mCategory.isRandomMusic) {
					userScores.remove(i);
					continue;
				}
				totalScore += mCategory.score;
				// 部分分类随机替换为相近的分类
				mCategory.cateId = resetCategoryId(mCategory.cateId, random);
				i++;
			}
			// If all scores sum to 0, the time split is skipped and every entry keeps the time it
			// held before.
			if (totalScore > 0) {
				BigDecimal totalScoreBigDecimal = new BigDecimal(totalScore);
				BigDecimal limitTime = new BigDecimal(time * scoreTimeRatio);
				for (int i = 0; i < userScores.size(); i++) {
					UserInterestScore mCategory = userScores.get(i);
					BigDecimal mCategoryScoreBigDecimal = new BigDecimal(mCategory.score);
					// 按分数占比分配时长
					mCategory.time = mCategoryScoreBigDecimal.multiply(limitTime).divide(totalScoreBigDecimal, 1, BigDecimal.ROUND_HALF_UP).longValue();
					LogUtils.debug("totalScores=" + totalScore + ", thisScore=" + mCategory.score + ", time=" + mCategory.time);
				}
			}
			// 随机分类(酷我)
			UserInterestScore randomUserScore = new UserInterestScore();
			randomUserScore.isRandomMusic = true;
			// Marking the entry as Kuwo lets fillKuwoCategories fill it, and isRandomMusic lets
			// genAudioRecommend move its audio to the end. Its score of 0 keeps it out of the
			// score split.
			randomUserScore.categroyFrom = "1";
			randomUserScore.score = 0;
			randomUserScore.time = (long) (time * randomTimeRatio);
			// One first-level category and then one of its children are picked at random. If any
			// level is missing or empty, no random entry is added.
			KuwoCategory kuwoCategory = KuwoRequest.getMusicCategory();
			if (kuwoCategory != null && kuwoCategory.getData() != null && kuwoCategory.getData().getList() != null && kuwoCategory.getData().getList().size() > 0) {
				int indexList = random.nextInt(kuwoCategory.getData().getList().size());
				ListBean categroyLevelOneCategory = kuwoCategory.getData().getList().get(indexList);
				if (categroyLevelOneCategory != null) {
					List<ChildrenBean> childrenBeanList = categroyLevelOneCategory.getChildren();
					if (childrenBeanList != null && childrenBeanList.size() > 0) {
						ChildrenBean categoryRandom = childrenBeanList.get(random.nextInt(childrenBeanList.size()));
						if (categoryRandom != null) {
							randomUserScore.cateId = String.valueOf(categoryRandom.getCatId());
							randomUserScore.categroyName = categoryRandom.getName();
							userScores.add(randomUserScore);
						}
					}
				}
			}
		} catch (Exception e) {
			LogUtils.logError("AudioRecommendUtil.getmyScore异常", e);
		}
		LogUtils.debug("分数排序前userScores=" + userScores);
	}

	/**
	 * 对部分分类随机替换为相近的分类id
	 */
	private static String resetCategoryId(String categoryIdOld, Random random) {
		// Null or empty ids are returned unchanged. Each of the four listed ids is kept or
		// replaced by its paired id with equal odds, and any other id is returned as it is.
		String categoryIdNew = categoryIdOld;
		if (StringUtil.isNotEmpty(categoryIdOld)) {
			if ("170".equals(categoryIdOld)) {
				if (0 == random.nextInt(2)) {
					categoryIdNew = categoryIdOld;
				} else {
					categoryIdNew = "166";
				}
			} else if ("88079".equals(categoryIdOld)) {
				if (0 == random.nextInt(2)) {
					categoryIdNew = categoryIdOld;
				} else {
					categoryIdNew = "171";
				}
			} else if ("88085".equals(categoryIdOld)) {
				if (0 == random.nextInt(2)) {
					categoryIdNew = categoryIdOld;
				} else {
					categoryIdNew = "174";
				}
			} else if ("88091".equals(categoryIdOld)) {
				if (0 == random.nextInt(2)) {
					categoryIdNew = categoryIdOld;
				} else {
					categoryIdNew = "88090";
				}
			} else {
				categoryIdNew = categoryIdOld;
			}
			if (!categoryIdOld.equals(categoryIdNew)) {
				LogUtils.debug("重置categoryIdOld=" + categoryIdOld + ", categoryIdNew=" + categoryIdNew);
			}
		}

		return categoryIdNew;
	}

	private static AlbumIssue fetchAlbumPage(String currentAlbumId, String nextPage, String requestSize) {
		// Page and size are passed as strings, and the album's audio page is requested from
		// KaolaRequest.
		LogUtils.debug("AlbumActivity.getAlbumPageNext " + " currentAlbumId=" + currentAlbumId + ", nextPage=" + nextPage + ", size=" + requestSize);
		String albumIssueJson = KaolaRequest.requestAudioList(currentAlbumId, nextPage, requestSize, null);
		// The response JSON is parsed into AlbumIssue, and every caller checks the result and its
		// list for null before using them.
		return GsonUtil.fromJson(albumIssueJson, AlbumIssue.class);
	}

	/**
	 * 上方播放专辑推荐更多列表数据
	 * 
	 * @param albumInfo
	 */
	public static List<AudioBean> getAlbumRecommendMore(AlbumInfo albumInfo) {
		// Returns the next page of audio for the album being played, and moves albumInfo's paging
		// state forward so that the next call continues from there. A nextPage of -1 means no
		// further pages, and an empty list is returned.
		LogUtils.debug("getAlbumReommendMoreList albumInfo=" + albumInfo);
		List<AudioBean> list = new ArrayList<AudioBean>();
		if (albumInfo != null && StringUtil.isNotEmpty(albumInfo.albumId) && StringUtil.isNotEmpty(albumInfo.from) && albumInfo.nextPage != -1) {
			// 过滤列表
			Map<String, Integer> filterIntegerMap = FilterAudioIds.getFilterAudioIds();
			LogUtils.debug("filterIntegerMap=" + filterIntegerMap);
			// For a Kuwo album, the page is loaded into albumInfo.list, copied out and then
			// cleared. The caller gets the audio through the returned list, and albumInfo keeps
			// only the paging fields.
			if ("1".equals(albumInfo.from)) {
				albumInfo = fillKuwoAlbumInfo(albumInfo, filterIntegerMap);
				LogUtils.debug("list.size=" + albumInfo.list.size());
				if (albumInfo.list != null && albumInfo.list.size() > 0) {
					list.addAll(albumInfo.list);
					albumInfo.list.clear();
				}
			} else if ("0".equals(albumInfo.from)) {
				// Kaola albums page through fetchAlbumPage from page 1, and an empty next ends the
				// paging. Any other from value returns an empty list.
				AlbumIssue albumIssue = fetchAlbumPage(albumInfo.albumId, String.valueOf(Math.max(albumInfo.nextPage, 1)), "50");
				// nextPage is set to -1 before the result is checked, so a failed request ends the
				// paging instead of retrying the same page.
				albumInfo.nextPage = -1;
				if (albumIssue != null && albumIssue.getResult() != null && albumIssue.getResult().getList() != null) {
					if (StringUtil.isNotEmpty(albumIssue.getResult().getNext())) {
						// The next page number comes from the response, and an empty next leaves
						// nextPage at -1.
						albumInfo.nextPage = Integer.parseInt(albumIssue.getResult().getNext());
					}
					for (AudioBean audioBean : albumIssue.getResult().getList()) {
						if (filterIntegerMap == null || !filterIntegerMap.containsKey(audioBean.aid)) {
							AudioBeanFormat.normalizeBean(audioBean);
							list.add(audioBean);
						}
					}
				}
			}
		}
		LogUtils.debug("getAlbumReommendMoreList list.size=" + list.size());
		return list;
	}

	/**
	 * 兴趣分类播放更多
	 * 
	 * @param categoryInfo
	 */
	public static List<AudioBean> getCategoryRecommendMore(CategoryInfo categoryInfo) {
		// The default size of 20 matches the fallback used for a size that is not positive.
		return getCategoryRecommendMore(categoryInfo, 20);
	}

	/**
	 * 兴趣分类播放更多
	 * 
	 * @param categoryInfo
	 * @param listSize
	 */
	public static List<AudioBean> getCategoryRecommendMore(CategoryInfo categoryInfo, int listSize) {
		LogUtils.debug("AudioRecommendUtil.getCategroyRecommendMore categoryInfo=" + categoryInfo);
		List<AudioBean> audioBeanList = null;
		if (categoryInfo == null || StringUtil.isEmpty(categoryInfo.categroyId) || StringUtil.isEmpty(categoryInfo.categoryFrom)) {
			LogUtils.error("AudioRecommendUtil.getCategroyRecommendMore error categoryInfo=" + categoryInfo);
			audioBeanList = new ArrayList<AudioBean>();
			return audioBeanList;
		}
		// A throwaway score entry with score 30 is built. Count mode (recommendByType 2) makes the
		// fill stop at listSize audio instead of a time limit.
		UserInterestScore userInterestScore = new UserInterestScore(categoryInfo.categroyId, categoryInfo.categroyName, 30, categoryInfo.categoryFrom);
		userInterestScore.recommendByType = 2;
		if (listSize > 0) {
			userInterestScore.listSize = listSize;
		} else {
			userInterestScore.listSize = 20;
		}
		audioBeanList = getRecommendByScore(userInterestScore);
		return audioBeanList;
	}

	public static List<AudioBean> getRecommendByScore(UserInterestScore userInterestScore) {
		// Fills a single score entry from its own source and returns a new list of its audio.
		// Invalid input, or a source other than "0" or "1", gives an empty list.
		LogUtils.debug("userInterestScore=" + userInterestScore);
		List<AudioBean> audioBeanList = new ArrayList<AudioBean>();
		if (!isScoreValid(userInterestScore)) {
			LogUtils.error("UserInterestScore不合法");
			return audioBeanList;
		}
		List<UserInterestScore> userScores = new ArrayList<UserInterestScore>();
		userScores.add(userInterestScore);
		// 1、设置分类列表的sets值
		if (2 == userInterestScore.recommendByType) {
			LogUtils.debug("recommend playlist.size=" + userInterestScore.listSize);
			if (userInterestScore.listSize <= 0) {
				userInterestScore.listSize = 20;
			} // end if
		} else {
			// 按一小时分配时长
			addRandomScore(3600000L, userScores);
		}
		// 过滤列表
		Map<String, Integer> filterIntegerMap = FilterAudioIds.getFilterAudioIds();
		// In time mode, the single entry receives the whole 0.7 share of one hour (2520000) if its
		// score is above 0. addRandomScore also cleared its list, may have swapped its cateId and
		// appended a random Kuwo entry.
		LogUtils.debug("filterIntegerMap=" + filterIntegerMap);
		if ("0".equals(userInterestScore.categroyFrom)) {// 考拉电台
			// 2、设置考拉分类的audio专辑值
			fillKaolaCategories(userScores, filterIntegerMap);
		} else if ("1".equals(userInterestScore.categroyFrom)) {
			// 3、设置酷我分类的audio歌单分类值
			fillKuwoCategories(userScores, filterIntegerMap);
		}
		// Only the first entry is read, and a random entry appended by addRandomScore is never
		// returned here.
		userInterestScore = userScores.get(0);
		LogUtils.debug("userInterestScore=" + userInterestScore);
		audioBeanList.addAll(userInterestScore.list);

		LogUtils.debug("audioBeanList.size=" + audioBeanList.size() + ", audioBeanList=" + audioBeanList);
		return audioBeanList;
	}

	/**
	 * 酷我专辑（歌单）翻页
	 * 
	 * @param albumInfo
	 * @param filterIntegerMap
	 */
	public static AlbumInfo fillKuwoAlbumInfo(AlbumInfo albumInfo, Map<String, Integer> filterIntegerMap) {
		// Loads albumInfo.nextPage of a Kuwo playlist into albumInfo.list, replacing what the list
		// held, and updates total, totalPage, thisPage, nextPage and prevPage. The same object is
		// returned.
		LogUtils.debug("AudioRecommendUtil.getKuwoAlbumInfo albumInfo=" + albumInfo);
		// Invalid input or finished paging returns albumInfo unchanged, and its list is not
		// cleared or created.
		if (albumInfo == null || StringUtil.isEmpty(albumInfo.albumId) || albumInfo.nextPage == -1) {
			LogUtils.error("illegal data");
			return albumInfo;
		}
		// 1、设置APP推荐更多的pagesize，默认100
		if (albumInfo.perPageSize <= 0) {
			// Pages here are numbered from 0 and requested with perPageSize songs each. A size
			// that is not positive falls back to 100.
			albumInfo.perPageSize = 100;
		} // end if
		if (albumInfo.nextPage == 0) {
			albumInfo.prevPage = -1;
		} // end if

		// Creating the list when it is null means callers can always read albumInfo.list after a
		// valid call.
		if (albumInfo.list == null) {
			albumInfo.list = new ArrayList<AudioBean>();
		}
		albumInfo.list.clear();
		// 2、从服务端获取
		KuwoPlayListDetail kuwoPlayListDetail = KuwoRequest.getPlayListDetail(albumInfo.albumId, albumInfo.nextPage, albumInfo.perPageSize);
		if (kuwoPlayListDetail != null && kuwoPlayListDetail.getData() != null && kuwoPlayListDetail.getData().getTotal() > 0) {
			try {
				albumInfo.total = kuwoPlayListDetail.getData().getTotal();
			} catch (Exception e) {
			}
			// For example, total 250 with perPageSize 100 gives totalPage 3. Requesting page 2
			// moves nextPage to 3, which reaches totalPage, so nextPage becomes -1.
			albumInfo.totalPage = (albumInfo.total + albumInfo.perPageSize - 1) / albumInfo.perPageSize;
			albumInfo.thisPage = albumInfo.nextPage;
			albumInfo.nextPage = albumInfo.thisPage + 1;
			LogUtils.debug("nextPage=" + albumInfo.nextPage + ", totalPage=" + albumInfo.totalPage);
			// The totalPage > 0 test keeps a zero totalPage from ending paging on its own.
			if (albumInfo.totalPage > 0 && albumInfo.nextPage >= albumInfo.totalPage) {
				LogUtils.error("没有下一页了");
				albumInfo.nextPage = -1;
			}
			// On page 0, prevPage stays at the -1 set above, and later pages point back one page.
			if (albumInfo.thisPage != 0) {
				albumInfo.prevPage = albumInfo.thisPage - 1;
			}
			List<MusicListBean> musicList = kuwoPlayListDetail.getData().getMusicList();
			if (musicList == null) {
				musicList = new ArrayList<MusicListBean>();
			}
			LogUtils.debug("total=" + musicList.size());
			for (int i = 0; i < musicList.size(); i++) {
				MusicListBean musicListBean = musicList.get(i);
				if (filterIntegerMap != null && filterIntegerMap.containsKey(musicListBean.getId())) {
					LogUtils.debug("需要过滤aid=" + musicListBean.getId() + ", index=" + i);
					continue;
				}
				// The playlist id serves as the album id, and songs are converted in page order
				// with filtered ids left out.
				AudioBean audioBean = AudioBeanFormat.convertKuwoMusic(musicListBean, albumInfo.categroyId, albumInfo.albumId, false);
				albumInfo.list.add(audioBean);
			}
		} else {
			// An empty or failed response ends the paging, and the list stays empty after the
			// clear above.
			albumInfo.nextPage = -1;
		}
		LogUtils.debug("AudioRecommendUtil.getKuwoAlbumInfo end albumInfo=" + albumInfo);
		return albumInfo;
	}

	/**
	 * 数据检查
	 * 
	 * @param userInsterestScore
	 */
	private static boolean isScoreValid(UserInterestScore userInsterestScore) {
		// Both cateId and categroyFrom must be non-empty, since the fill methods select the source
		// by categroyFrom and request audio by cateId.
		return userInsterestScore != null && !StringUtil.isEmpty(userInsterestScore.cateId) && !StringUtil.isEmpty(userInsterestScore.categroyFrom);
	}

}
