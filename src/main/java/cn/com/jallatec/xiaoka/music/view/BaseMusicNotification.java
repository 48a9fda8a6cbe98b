package cn.com.jallatec.xiaoka.music.view;

import android.app.Notification;

import cn.com.jallatec.xiaoka.music.IMusicNotification;
import cn.com.jallatec.xiaoka.music.constant.PlayerConstant;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;

/**
 * Music播放信息推送接口定义
 */
public interface BaseMusicNotification extends IMusicNotification
{
	/** MUSIC通知Id */
	int NOTIFICATION_ID = 10001;

	/**
	 * 获取通知栏
	 * 
	 * @return Notification
	 */
	Notification getMusicNotifi();

	/**
	 * 更新通知栏
	 * 
	 * @param playState 播放状态
	 * @param playType 播放类型
	 * @param audioBean 播放的AudioBean
	 */
	void updateNotifi(int playState, PlayerConstant.PlayType playType, AudioBean audioBean);

	/**
	 * 判断通知栏是否在显示
	 * 
	 * @return boolean
	 */
	boolean isShowing();

	/**
	 * 取消通知
	 */
	void onCancelMusicNotifi();
}
