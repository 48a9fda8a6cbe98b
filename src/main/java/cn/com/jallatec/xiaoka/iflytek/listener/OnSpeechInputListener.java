/*
 * Callback with no arguments, signalling that speech input has occurred.
 */
package cn.com.jallatec.xiaoka.iflytek.listener;

public interface OnSpeechInputListener {
	public void onSpeechInput();
}
