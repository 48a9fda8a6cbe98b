/*
 * Holds shared string keys for the app id and the stored volume setting, plus integer codes
 * describing how speech synthesis ended.
 */
package cn.com.jallatec.xiaoka.iflytek.constant;

public class JallatecSpeechConstant {
	
	public static final String APPID_JALLATEC = "YOUR_IFLYTEK_APPID";
	public static final String SP_CONFIG_VOLUME_NUM = "SP_CONFIG_VOLUME_NUM";
	public static final String SP_KEY_VOLUME_NUM = "VOLUME_NUM";
	
	/**
	 * The five synthesis codes run from 0 to 4, and each value is distinct.
	 */
	public static final int TTS_CODE_DEFAULT = 0;
	public static final int TTS_CODE_FINISH = 1;
	public static final int TTS_CODE_NO_NEED = 2;
	public static final int TTS_CODE_INTERRUPT = 3;
	public static final int TTS_CODE_ERROR = 4;
}
