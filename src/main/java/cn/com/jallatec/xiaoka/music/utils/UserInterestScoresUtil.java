/*
 * Builds the list of interest categories used for music recommendations, sorted by score from
 * highest to lowest. getUserInterestScore first asks ServerReqMusic for scores unless told to stay
 * local, and falls back to getLocalUserInterestScores when that step is skipped, throws or yields
 * nothing. The local path reads the user's chosen radio and music category ids from stored
 * preferences through SpHelper. If both are blank, it instead picks up to six categories at random
 * from CategoryUtil's music and broadcast id lists.
 */
package cn.com.jallatec.xiaoka.music.utils;

import android.content.Context;

import cn.com.jallatec.xiaoka.callback.AppConfig;
import cn.com.jallatec.xiaoka.music.domain.UserInterestScore;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.SpHelper;
import cn.com.jallatec.xiaoka.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * 用户兴趣积分工具
 */
public class UserInterestScoresUtil
{

	/**
	 * 获取用户兴趣分
	 */
	public static List<UserInterestScore> getUserInterestScore()
	{
		// Defaults to trying the server first.
		return getUserInterestScore(false);
	}
	
	/**
	 * 获取用户兴趣分
	 * @param isUseLocalData 是否使用本地兴趣数据
	 */
	public static List<UserInterestScore> getUserInterestScore(boolean isUseLocalData)
	{
		Context context = AppConfig.getInstance().getContext();
		LogUtils.debug("[UserInterestScoresUtil.getUserInterestScore] context="+context);
		List<UserInterestScore> userInsSoce = null;
		if(!isUseLocalData){//使用服务器数据
			try
			{
				userInsSoce = ServerReqMusic.getUserInterestScores(context);
				LogUtils.debug("服务器userInsSoce="+userInsSoce);
			}
			catch (Exception e)
			{
				// A server failure is only logged, and the still-null list then drops into the
				// local fallback below.
				LogUtils.logError("获取服务器用户兴趣积分异常", e);
			}
		}
		// Also reached whenever isUseLocalData is true, since userInsSoce is still null at this
		// point.
		if(userInsSoce == null || userInsSoce.size() == 0){//如果服务器没有返回数据
			LogUtils.debug("获取服务器用户兴趣积分失败，改用本地用户兴趣积分");
			userInsSoce = getLocalUserInterestScores();
			LogUtils.debug("本地userInsSoce="+userInsSoce);
		}
		//按积分排序
		if(userInsSoce == null){
			userInsSoce = new ArrayList<UserInterestScore>();
		}else{
			for (UserInterestScore userInterestScore : userInsSoce) {
				// Entries with a blank name get the name of the category looked up by cateId, so
				// callers can show a name for every entry.
				if(StringUtil.isBlank(userInterestScore.categroyName)){
	        		userInterestScore.categroyName = CategoryUtil.findCategory(userInterestScore.cateId).categroyName;
	        	}
			}
			// Sorts in descending order by score; Collections.sort is stable, so entries with
			// equal scores keep the music-before-radio order the local path produces.
			Collections.sort(userInsSoce, new Comparator<UserInterestScore>() {

				@Override
				public int compare(UserInterestScore lhs, UserInterestScore rhs)
				{
					return rhs.score - lhs.score;
				}
			});
		}
		LogUtils.debug("userInsSoce.size="+userInsSoce.size());
		return userInsSoce;
	}
	
	/**
	 * 获取本地用户兴趣积分
	 */
	public static List<UserInterestScore> getLocalUserInterestScores(){
		Context context = AppConfig.getInstance().getContext();
		LogUtils.debug("[UserInterestScoresUtil.getLocalUserInterestScores] context="+context);
		String brocast = SpHelper.getString2(context, "sp", "slect_brocast");// 用户选择的兴趣电台
		String music = SpHelper.getString2(context, "sp", "slect_music");// 用户选择的兴趣音乐
		LogUtils.debug("brocast="+brocast+", music="+music);
		List<String> radioList = new ArrayList<String>();
		List<String> muList = new ArrayList<String>();
		// Random selection happens only when both stored strings are blank; if either has content,
		// only the stored values are used.
		if(!StringUtil.isNotBlank(brocast) && !StringUtil.isNotBlank(music)){//如果本地没有兴趣类别,那么从默认分类里随机选择
			LogUtils.debug("random interest");
			List<String> musicCategroyIds = CategoryUtil.getMusicIdList();
			List<String> radioCategroyIds = CategoryUtil.getBroadcastIdList();
			int totalSelectCategroy = 6;//选择分类的个数
			int categroyNums;//选择的兴趣分类个数
			Random random = new Random();
			// Picks 0 to 5 music categories, so music alone never fills all six slots.
			categroyNums = random.nextInt(totalSelectCategroy);
			int index=0;
			LogUtils.debug("categroyNums="+categroyNums);
			// Clamps the count to the available music ids: if nextInt gives 4 but only 2 ids
			// exist, 2 are taken.
			if(musicCategroyIds != null && musicCategroyIds.size() < categroyNums){//music数量 少于 需要选择的兴趣分类个数
				LogUtils.debug("musicCategroyIds.length < categroyNums  length="+musicCategroyIds.size());
				categroyNums = musicCategroyIds.size();
			}
			LogUtils.debug("categroyNums="+categroyNums);
			if(categroyNums>0){
				LogUtils.debug("music 分类");
				while (muList.size() < categroyNums && musicCategroyIds.size() > 0) {// 循环随机选择
					index = random.nextInt(musicCategroyIds.size());
					LogUtils.debug("position="+index);
					muList.add(musicCategroyIds.get(index));
					// Removing the picked id shrinks the bound for the next nextInt and stops the
					// same id from being chosen twice.
					musicCategroyIds.remove(index);// 已选的删除，避免重复
				}
			}
			//然后，看下Music不足的话，用radio补充
			if (radioCategroyIds != null && radioCategroyIds.size() > 0 && muList.size() < totalSelectCategroy) {//radio不为空，且music不足
				// 需要从radio里面再取0-num的数据
				categroyNums = totalSelectCategroy - muList.size();
				LogUtils.debug("radio 分类 categroyNums="+categroyNums);
				
				// Radio fills the rest of the six slots: with 3 music picks it wants 3 radio ids,
				// capped at the size of the radio list.
				if(categroyNums > radioCategroyIds.size()){//防止超出最大值
					categroyNums = radioCategroyIds.size();
				}
				
				while (radioList.size() < categroyNums && radioCategroyIds.size() > 0) {// 循环随机选择
					index = random.nextInt(radioCategroyIds.size());
					LogUtils.debug("position="+index);
					radioList.add(radioCategroyIds.get(index));
					radioCategroyIds.remove(index);// 已选的删除，避免重复
				}
			}
			
		}else{//如果本地已有兴趣，那么就直接把本地兴趣转换为积分形式
			LogUtils.debug("sp interest");
			if (brocast != null && !brocast.equals("")) {// FM缓存
				// The comma-separated ids are taken as they are, with no trimming and no removal
				// of duplicates.
				String[] split = brocast.split(",");
				for (int i = 0; i < split.length; i++) {
					radioList.add(split[i]);
				}
			} 
			if (music != null && !music.equals("")) {// MUSIC缓存
				String[] split = music.split(",");
				for (int i = 0; i < split.length; i++) {
					muList.add(split[i]);
				}
			} 
		}
		List<UserInterestScore> userInsSoce = new ArrayList<UserInterestScore>();
		LogUtils.debug("radioList---"+radioList);
		LogUtils.debug("muList---"+muList);
		for (int i = 0; i < muList.size(); i++) {
			// Every local entry gets the same value 30; music ids are tagged "1" and radio ids
			// "0", and music entries come first.
			userInsSoce.add(new UserInterestScore(muList.get(i), null, 30, "1"));
		}
		for (int i = 0; i < radioList.size(); i++) {
			userInsSoce.add(new UserInterestScore(radioList.get(i), null, 30, "0"));
		}
		return userInsSoce;
	}
}
