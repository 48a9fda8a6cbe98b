/*
 * Holds the Activity passed to its constructor; the three setters take text and click listeners
 * but change no state.
 */
package cn.com.jallatec.xiaoka.dialog;

import android.app.Activity;
import android.content.DialogInterface;

public class CustemDialog {
	private Activity mContext;
	public CustemDialog(Activity context) {
		mContext=context;
	}
	public void setContentText(String content){
		
	}
	public void setLeftButton(String btnText,DialogInterface.OnClickListener mOnClickListener){
		
	}
	public void setRightButton(String btnText,DialogInterface.OnClickListener mOnClickListener){
		
	}
}
