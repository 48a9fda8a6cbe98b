/*
 * Long-press menu for text message bubbles with copy, delete and forward items. The layout is
 * built in onCreate, and each tap is routed to the ChatRoomBubble given to the constructor, which
 * must implement IOnClickListener.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;

public class MyDialog extends Dialog implements android.view.View.OnClickListener{

	private TextView copy;
	private TextView delete;
	private TextView forward;
	Context context;
	ChatRoomBubble mChatRoomBubble;
	IOnClickListener iOnclicklistener;
	
	public MyDialog(Context context, ChatRoomBubble chatRoomBubble, int theme) {
		super(context, theme);
		this.context = context;
		mChatRoomBubble = chatRoomBubble;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The copy, delete and forward ids must all exist in dialogxml, or the listener
		// assignments fail with a NullPointerException.
		setContentView(R.layout.dialogxml);
		copy = (TextView) findViewById(R.id.copy);
		copy.setOnClickListener(this);
		delete = (TextView) findViewById(R.id.delete);
		delete.setOnClickListener(this);
		forward = (TextView) findViewById(R.id.forward);
		forward.setOnClickListener(this);
	}

	public interface IOnClickListener{
		public void deleteOnClick();
		public void forwardOnClick();
		public void copyOnClick();
	}

	@Override
	public void onClick(View v) {
		// The bubble is cast when tapped, so a bubble lacking IOnClickListener fails with
		// ClassCastException only on click, not when the dialog is built.
		iOnclicklistener = (IOnClickListener) mChatRoomBubble;
		switch(v.getId()) {
		case R.id.delete: iOnclicklistener.deleteOnClick(); break;
		case R.id.forward: iOnclicklistener.forwardOnClick(); break;
		case R.id.copy: iOnclicklistener.copyOnClick(); break;
		}
	}
	
}
