/*
 * Screen for one contact, identified by the "jid" extra, that offers to call again or to close.
 * The contact's profile picture fills a foreground view and a faded background view, both loaded
 * with Glide in onStart, and the replay button starts an on-net call through CallManager. Of the
 * CallListener callbacks only onCallEventReceived acts: it sets the call type to "2" and closes
 * the screen.
 */
package cn.com.jallatec.xiaoka.communicate.msg;

import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.communicate.utils.CallManager;

import com.bumptech.glide.Glide;
import com.m800.msme.api.M800Call;
import com.m800.msme.api.CallListener;
import com.m800.msme.jni.EMsmeMediaType;
import com.m800.sdk.M800SDK;
import com.m800.sdk.contact.IM800Contact;
import com.m800.sdk.contact.IM800UserProfile;

import java.util.Map;

public class ReBroadcastAactivity extends BaseActivity implements
		View.OnClickListener, CallListener {

	private String contactJid;
	private ImageView replayCallButton;
	private ImageView endButton;
	private ImageView rebroadcastView;
	private ImageView backgroundView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_rebroadcast);
		contactJid = getIntent().getStringExtra("jid");
		replayCallButton = (ImageView) findViewById(R.id.btn_replay_call);
		endButton = (ImageView) findViewById(R.id.btn_end);
		rebroadcastView = (ImageView) findViewById(R.id.iv_rebroadcast);
		backgroundView = (ImageView) findViewById(R.id.iv_bitmap);
		// ImageView.setAlpha(int) takes 0–255, so 25 draws the background at about a tenth of full
		// opacity; onStart sets the same value again.
		backgroundView.setAlpha(25);

		backgroundView.invalidate();

	}

	@Override
	protected void onStart() {
		super.onStart();
		// The jid is looked up as a phone number. When the jid, the contact or its profile is
		// missing, no image request is made.
		if (null != contactJid) {
			IM800Contact contact = M800SDK.getInstance().getContactManager()
					.getContactByPhoneNumber(contactJid);
			if (null != contact) {
				IM800UserProfile profile = contact.getUserProfile();
				if (null != profile) {
					// Both views load the same profile URL and share the header placeholder; only
					// the error image differs, the header default here and the cover default for
					// the background.
					Glide.with(ReBroadcastAactivity.this).load(profile.getProfileImageURL()).placeholder(R.mipmap.default_header).error(R.mipmap.default_header).dontAnimate().into(rebroadcastView);
					Glide.with(ReBroadcastAactivity.this).load(profile.getProfileImageURL()).placeholder(R.mipmap.default_header).error(R.mipmap.default_cover).dontAnimate().into(backgroundView);
				}

			}
		}
		// Click listeners are attached on every start, whether or not a profile was found.
		replayCallButton.setOnClickListener(this);
		endButton.setOnClickListener(this);
		backgroundView.setAlpha(25);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_replay_call:
			// A call is placed only when the jid resolves to a known contact; otherwise the tap
			// does nothing.
			if (null != contactJid) {
				IM800Contact contact = M800SDK.getInstance().getContactManager()
						.getContactByPhoneNumber(contactJid);
				if (contact != null) {
					contact.getUserProfile();
					CallManager.makeOnnetCall(getApplicationContext(), contactJid);
				}
			}

			break;
		case R.id.btn_end:
			this.finish();
			break;

		}
	}

	@Override
	public void onCallStarted(M800Call m800Call) {

	}

	@Override
	public void onCallConnected(M800Call m800Call) {

	}

	@Override
	public void onCallRinging(M800Call m800Call) {

	}

	@Override
	public void onCallHeld(M800Call m800Call) {

	}

	@Override
	public void onCallResumed(M800Call m800Call) {

	}

	@Override
	public void onCallTerminated(M800Call m800Call) {

	}

	@Override
	public void onCallReconnecting(M800Call m800Call) {

	}

	@Override
	public void onCallAnswering(M800Call m800Call) {

	}

	@Override
	public void onCallIncoming(M800Call m800Call) {

	}

	@Override
	public void onCallEventReceived(M800Call call, int eventType, Map<String, String> eventParams) {
		CallManager.setCallType("2");
		// Finishing goes through runOnUiThread so it runs on the main thread whatever thread
		// delivers the event. Any event type closes the screen.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});

	}

	@Override
	public void onCallInfoReceived(M800Call m800Call, int eventType, Map<String, String> eventParams) {

	}

	@Override
	public void onCallOutgoing(M800Call m800Call) {

	}

	@Override
	public void onCallRemoteHeld(M800Call m800Call) {

	}

	@Override
	public void onCallIdle(M800Call m800Call) {

	}

	@Override
	public void onCallDurationUpdated(M800Call m800Call, long duration) {

	}

	@Override
	public void onMediaStateChanged(M800Call m800Call, EMsmeMediaType eMsmeMediaType, boolean enabled) {

	}

	@Override
	public void onLocalVideoReady(M800Call m800Call, SurfaceView surfaceView) {

	}

	@Override
	public void onRemoteVideoReady(M800Call m800Call, SurfaceView surfaceView) {

	}

	@Override
	public void onCallMuteChanged(M800Call m800Call, int mediaType, boolean muted) {

	}

	@Override
	public void onCallStatusChanged(M800Call m800Call, int status) {

	}
}
