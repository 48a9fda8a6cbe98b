/*
 * Uploads hot-word lexicons through the shared recognizer obtained from IflytekManager. Both
 * public methods end in uploadhotString: uploadHot passes the caller's text and type straight
 * through. uploadContact first queries all contact names asynchronously and uploads them under the
 * type "contact" once the query finishes. Each upload gets its own listener, which only logs
 * success or failure later.
 */
package cn.com.jallatec.xiaoka.iflytek.hot;

import android.content.Context;

import cn.com.jallatec.xiaoka.iflytek.IflytekManager;
import cn.com.jallatec.xiaoka.util.LogUtils;

import com.iflytek.cloud.LexiconListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.util.ContactManager;

public class HotUpload {
	
	public void uploadHot(String hotString,String hotType){
		uploadhotString(hotString, hotType);
	}
	public void uploadContact(Context mContext) {
		ContactManager mgr = ContactManager.createManager(mContext,
				new ContactManager.ContactListener() {
					
					@Override
					public void onContactQueryFinish(String contactInfos, boolean changeFlag) {
						uploadhotString(contactInfos, "contact");
					}
				});
		mgr.asyncQueryAllContactsName();
	}
	

	private void uploadhotString(String hotString,String hotType){
		LogUtils.info("[热词上传]hotString:"+hotString+",hotType"+hotType);
		SpeechRecognizer mIat = IflytekManager.getInstans().getIat();
		// When the recognizer is not available yet, the upload is skipped silently and nothing is
		// logged.
		if(null != mIat){
			mIat.setParameter("engine_type", "cloud");
			mIat.setParameter("text_encoding", "utf-8");
			int ret = mIat.updateLexicon(hotType, hotString, new mLexiconListener(hotType));
			// A nonzero code means the request failed immediately, so only the code is logged
			// here.
			if(ret != 0){
				LogUtils.info("[热词上传]"+hotType+"失败,错误码:"+ret);
			}
		}
	}
	
	private class mLexiconListener implements LexiconListener{
		
		private String hotType;
		
		public mLexiconListener(String hotType) {
			this.hotType = hotType;
		}
		
		@Override
		public void onLexiconUpdated(String lexiconId, SpeechError error) {
			if(null == error){
				LogUtils.info("[讯飞上传热词]"+hotType+"成功");
			}else{
				LogUtils.info("[讯飞上传热词]"+hotType+"失败,错误:"+error.toString());
			}
		}
	}
}
