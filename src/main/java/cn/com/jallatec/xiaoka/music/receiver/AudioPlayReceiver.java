/*
 * Turns playback-control broadcasts into player actions. An intent's action string is matched
 * against four fixed values and passed to the shared play controller, the playback service's
 * notification view, or the user-info notification callback. An empty or unrecognised action does
 * nothing.
 */
package cn.com.jallatec.xiaoka.music.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.com.jallatec.xiaoka.callback.AppConfig;
import cn.com.jallatec.xiaoka.music.playback.PlayServiceHelper;
import cn.com.jallatec.xiaoka.music.utils.PlayController;
import cn.com.jallatec.xiaoka.music.view.PlaybackService;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.StringUtil;

public class AudioPlayReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		LogUtils.info("AudioPlayReceiver.onReceive action=" + action);
		// An intent with no action is logged and then dropped before the switch, because switching
		// on a null string would throw.
		if (StringUtil.isEmpty(action)) {
			return;
		}
		switch (action) {
			case "cn.com.jallatec.xiaoka.music.ACTION_PLAY_BUTTON" : {
				PlayController.getInstance().togglePlayPause();
				break;
			}
			case "cn.com.jallatec.xiaoka.music.ACTION_PLAY_NEXT" : {
				PlayController.getInstance().playNextTrack();
				break;
			}
			case "cn.com.jallatec.xiaoka.music.ACTION_CLOASE_NOTIFI" : {
				// The close action only does something while a play service is registered: it
				// stops playback first and then releases the notification view. With no service
				// registered, the broadcast is ignored.
				if (PlayServiceHelper.getAudioPlayService() != null) {
					PlayController.getInstance().stopPlay();
					PlaybackService audioPlayService = PlayServiceHelper
							.getAudioPlayService().getNotificationView();
					if (audioPlayService != null) {
						audioPlayService.release();
					}
				} 
				break;
			}
			case "cn.com.jallatec.xiaoka.music.ACTION_NOTIFI_ONCLICK": {
				AppConfig.getInstance().getUserInfo().onNotificationClick();
				break;
			}
		}
	}
	
}
