/*
 * Shows another user's profile and lets the user add, accept or refuse a friend request, dial,
 * make a voice call, chat or open the collect screen. The profile comes from a user profile or an
 * add-contact request passed in the intent. onCreate fills the views, may ask the server for a
 * newer profile, and, when no request was passed, looks up the roster contact; if none is found,
 * LoadRequestTask looks for a pending request instead. The tasks, the contact manager's request
 * listener callbacks and the server refresh change contactProfile or addContactRequest and then
 * redraw through updateProfileViews and updateRequestButtons.
 */
package cn.com.jallatec.xiaoka.communicate.contact;

import com.bumptech.glide.Glide;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.base.BaseAsyncTask;
import cn.com.jallatec.xiaoka.communicate.constant.M800Keys;
import cn.com.jallatec.xiaoka.communicate.my.MyCenterActivity;
import cn.com.jallatec.xiaoka.communicate.utils.LocalCallStatusUtil;
import cn.com.jallatec.xiaoka.communicate.utils.CallManager;
import cn.com.jallatec.xiaoka.communicate.utils.ChatHistoryApi;
import cn.com.jallatec.xiaoka.communicate.utils.MsgUtil;
import cn.com.jallatec.xiaoka.communicate.view.TaCollectActivity;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrderHandler;
import cn.com.jallatec.xiaoka.iflytek.TextHandler;
import cn.com.jallatec.xiaoka.util.LogUtils;

import com.m800.sdk.M800SDK;
import com.m800.sdk.contact.IM800FindUserManager;
import com.m800.sdk.common.M800PacketError;
import com.m800.sdk.contact.IM800Contact;
import com.m800.sdk.contact.IM800ContactManager;
import com.m800.sdk.contact.IM800UserProfile;
import com.m800.sdk.contact.M800AddContactRequest;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * 个人资料界面，处理好友请求、通话和消息
 */
public class PersonalActivity extends BaseActivity implements IM800ContactManager.RequestListener {

    /**
     * Static so the request threads, the tasks and the voice callbacks can read it as
     * PersonalActivity.contactJid. Every onCreate that gets past the intent check overwrites it,
     * including one that then opens MyCenterActivity, and every onResume sets it back to this
     * screen's contact.
     */
    public static String contactJid;
    /**
     * Filled from the roster contact by updateProfileViews and updateRequestButtons, and null
     * until a contact with a number is found; DialCallback checks it before dialing.
     */
    private String phoneNumber;

    private ImageView headerView;
    private TextView nameView;
    private ImageView genderView;
    private TextView phoneView;
    private Button addFriendButton;
    private Button phoneButton;
    private Button voiceButton;
    private Button messageButton;
    private Button refuseButton;
    private Button agreeButton;
    private RelativeLayout collectLayout;
    /**
     * Past the check in onCreate at least one of this and addContactRequest is non-null, and when
     * both are present the profile's JID wins for contactJid.
     */
    private IM800UserProfile contactProfile;
    private M800AddContactRequest addContactRequest;
    private IM800ContactManager contactManager;
    private IM800FindUserManager findUserManager;
    /**
     * Created in initBaseData, so it exists only on the branch of onCreate that shows the profile;
     * the tasks post MAX_RESULTS to it.
     */
    private ActivityHandler handler;
    /**
     * Set only when the contact has a phone number, and then kept, even if a later refresh finds
     * none; the collect screen gets it under the extra key "friednphone".
     */
    private String friendPhone = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_personal);
        setTitle2("个人资料");
        showSpeechInput();

        // Read from the intent with a default of false, so a server refresh happens only when the
        // caller asks for it.
        boolean updateRequired = false;
        if (getIntent() != null) {
            Serializable contactProfileTmp = getIntent().getSerializableExtra(M800Keys.USER_PROFILE_KEY);
            // The instanceof test also rejects null and any other type, leaving the field null.
            if (contactProfileTmp instanceof IM800UserProfile) {
                contactProfile = (IM800UserProfile) contactProfileTmp;
            }

            Serializable addContactRequestTmp = getIntent().getSerializableExtra(M800Keys.ADD_CONTACT_REQUEST_KEY);
            if (addContactRequestTmp instanceof M800AddContactRequest) {
                addContactRequest = (M800AddContactRequest) addContactRequestTmp;
            }

            updateRequired = getIntent().getBooleanExtra(M800Keys.UPDATE_USER_PROFILE_ACTION, false);
        }

        // The listener is registered before the intent check, so contactManager is set even when
        // the screen finishes at once, and onDestroy can always remove the listener.
        contactManager = M800SDK.getInstance().getContactManager();
        contactManager.setRequestListener(this);
        findUserManager = M800SDK.getInstance().getFindUserManager();

        // With neither extra there is no JID to show, so the screen closes without binding views.
        if (contactProfile == null && addContactRequest == null) {
            LogUtils.debug("Failed to get IM800UserProfile & mAddContactRequest from intent!");
            finish();
        } else {
            String userJID = M800SDK.getInstance().getUserJID();
            // Example: with a profile and a request both passed, the profile's JID is used; with
            // only a request, the request's JID.
            contactJid = contactProfile == null ? addContactRequest.getJID() : contactProfile.getJID();
            // The user's own JID goes to MyCenterActivity instead, and this screen closes.
            if (TextUtils.equals(userJID, contactJid)) {
                startActivity(new Intent(this, MyCenterActivity.class));
                finish();
            } else {
                initBaseData();
                updateProfileViews();
                updateRequestButtons();
                // Errors from the server lookup are ignored; a non-null profile replaces the one
                // from the intent and redraws only the profile views, not the buttons.
                if (updateRequired) {
                    findUserManager.findM800UserByJIDFromServer(contactJid, new IM800FindUserManager.FindM800UserByJIDCallback() {
                        @Override
                        public void complete(String jid, IM800UserProfile im800UserProfile, boolean changed) {
                            if (im800UserProfile != null) {
                                contactProfile = im800UserProfile;
                                updateProfileViews();
                            }
                        }

                        @Override
                        public void error(String jid, M800PacketError m800PacketError, String message) {

                        }
                    });
                }
                // When a request was passed, the buttons already come from it and no contact
                // lookup runs.
                if (addContactRequest == null) {
                    new LoadContactTask().execute(new Void[0]);
                }
            }
        }

    }

    /**
     * 初始化基本数据
     */
    private void initBaseData() {
        // Must run before updateProfileViews and updateRequestButtons, which use these view fields
        // without null checks. This activity handles clicks for the six buttons and the collect
        // row.
        handler = new ActivityHandler(this);
        headerView = (ImageView) findViewById(R.id.person_info_header);
        nameView = (TextView) findViewById(R.id.person_info_name);
        genderView = (ImageView) findViewById(R.id.person_info_sex);
        phoneView = (TextView) findViewById(R.id.person_info_phone);
        addFriendButton = (Button) findViewById(R.id.person_info_add_friend);
        addFriendButton.setOnClickListener(this);
        phoneButton = (Button) findViewById(R.id.person_info_phone_button);
        phoneButton.setOnClickListener(this);
        voiceButton = (Button) findViewById(R.id.person_info_voice_button);
        voiceButton.setOnClickListener(this);
        messageButton = (Button) findViewById(R.id.person_info_message);
        messageButton.setOnClickListener(this);
        refuseButton = (Button) findViewById(R.id.refuse_add);
        refuseButton.setOnClickListener(this);
        agreeButton = (Button) findViewById(R.id.agree_add);
        agreeButton.setOnClickListener(this);
        collectLayout = (RelativeLayout) findViewById(R.id.person_info_collect);
        collectLayout.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores contactJid to this screen's contact with the same rule as onCreate. The guard
        // skips the JID step on a screen whose onCreate finished for lack of extras.
        if (contactProfile != null || addContactRequest != null) {
            contactJid = contactProfile == null ? addContactRequest.getJID() : contactProfile.getJID();
        }
        // Maps reply codes to handlers that act on this screen, and hands them to
        // IflytekOrderHandler on every resume.
        HashMap<Integer, TextHandler> callbacks = new HashMap<>();
        callbacks.put(10002, new DialCallback());
        callbacks.put(10003, new VoiceCallCallback());
        callbacks.put(2101, new CloseCallback());
        callbacks.put(10008, new ChatCallback());
        IflytekOrderHandler.getInstance().addReplyCallbacks(callbacks);
    }

    /**
     * 更新个人资料界面
     */
    private void updateProfileViews() {
        // When only a request is known, the name, gender and picture are not filled.
        if (contactProfile != null) {

            // The roster lookup, keyed by contactJid, decides whether the collect row is shown:
            // only a contact with a non-null number makes it visible.
            IM800Contact contact = M800SDK.getInstance().getContactManager().getContactByPhoneNumber(contactJid);
            if (contact != null) {
                phoneNumber = contact.getPhoneNumber();
                if (phoneNumber != null) {
                    friendPhone = phoneNumber;
                    collectLayout.setVisibility(View.VISIBLE);
                } else {
                    collectLayout.setVisibility(View.GONE);
                }
            } else {
                collectLayout.setVisibility(View.GONE);
            }
            nameView.setText(contactProfile.getName());
            IM800UserProfile.Gender gender = contactProfile.getGender();
            // Any gender other than male or female hides the icon.
            if (gender.equals(IM800UserProfile.Gender.Male)) {
                genderView.setImageResource(R.mipmap.person_info_man);
            } else if (gender.equals(IM800UserProfile.Gender.Female)) {
                genderView.setImageResource(R.mipmap.person_info_woman);
            } else {
                genderView.setVisibility(View.GONE);
            }

            // The default header shows while loading and also when the URL is null or fails; the
            // application context ties the load to the app rather than to this activity.
            Glide.with(getApplicationContext())
                    .load(contactProfile.getProfileImageURL())
                    .placeholder(R.mipmap.default_header)
                    .error(R.mipmap.default_header)
                    .dontAnimate()
                    .into(headerView);
        }
    }

    /**
     * 刷新
     */
    private void updateRequestButtons() {

        // First pass, from the request alone: incoming shows agree and refuse, outgoing shows a
        // disabled "等待验证" button, and no request shows an enabled "添加好友" button.
        if (addContactRequest != null) {
            if (addContactRequest.getDirection() == M800AddContactRequest.Direction.Incoming) {
                addFriendButton.setVisibility(View.GONE);
                agreeButton.setVisibility(View.VISIBLE);
                refuseButton.setVisibility(View.VISIBLE);
            } else if (addContactRequest.getDirection() == M800AddContactRequest.Direction.Outgoing) {
                addFriendButton.setVisibility(View.VISIBLE);
                addFriendButton.setEnabled(false);
                addFriendButton.setText("等待验证");
                agreeButton.setVisibility(View.GONE);
                refuseButton.setVisibility(View.GONE);
            }
        } else {
            addFriendButton.setVisibility(View.VISIBLE);
            addFriendButton.setEnabled(true);
            addFriendButton.setText("添加好友");
            agreeButton.setVisibility(View.GONE);
            refuseButton.setVisibility(View.GONE);
        }

        // Second pass overrides the first: a roster contact hides the add button and shows message
        // and voice, with the phone button only when the contact has a number. Example: an
        // outgoing request plus an existing contact ends with the add button hidden.
        IM800Contact contact = M800SDK.getInstance().getContactManager().getContactByPhoneNumber(contactJid);
        if (contact != null) {
            addFriendButton.setVisibility(View.GONE);
            messageButton.setVisibility(View.VISIBLE);
            voiceButton.setVisibility(View.VISIBLE);
            phoneNumber = contact.getPhoneNumber();
            if (null != phoneNumber) {
                phoneView.setText(phoneNumber);
                phoneButton.setVisibility(View.VISIBLE);
            } else {
                phoneButton.setVisibility(View.GONE);
            }
        } else {
            // Without a contact, the add button is forced visible only when there is no request,
            // so an incoming request keeps showing agree and refuse instead.
            if (addContactRequest == null) {
                addFriendButton.setVisibility(View.VISIBLE);
            }
            messageButton.setVisibility(View.GONE);
            voiceButton.setVisibility(View.GONE);
            phoneButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Runs the base class's click handling before the cases below.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.person_info_add_friend:
                // The string array becomes the task's params, so "123" is sent as the request
                // message.
                new AddFriendTask().execute(new String[]{"123"});
                // Runs beside AddFriendTask with no ordering between them, and reads the static
                // contactJid when the thread runs.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ChatHistoryApi.sendFriendRequest(M800SDK.getInstance().getUserJID(), PersonalActivity.contactJid);
                    }
                }).start();
                break;
            case R.id.person_info_phone_button:
                LocalCallStatusUtil.getInstance().setCalling(true);
                // This button is visible only when phoneNumber is non-null (see updateRequestButtons).
                // ACTION_CALL needs the CALL_PHONE permission.
                Intent intentPhone = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                startActivity(intentPhone);
                break;
            case R.id.person_info_voice_button:
                CallManager.makeOnnetCall(this, contactJid);
                break;
            case R.id.person_info_message:
                MsgUtil.chat(this, contactJid);
                break;
            case R.id.agree_add:
                // Both buttons stay disabled until RespondRequestTask reports back, which blocks a
                // second tap while the first response is in flight.
                agreeButton.setEnabled(false);
                refuseButton.setEnabled(false);
                new RespondRequestTask(true).execute(new Void[0]);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ChatHistoryApi.agreeFriendRequest(PersonalActivity.contactJid, M800SDK.getInstance().getUserJID());
                    }
                }).start();
                break;
            case R.id.refuse_add:
                agreeButton.setEnabled(false);
                refuseButton.setEnabled(false);
                new RespondRequestTask(false).execute(new Void[0]);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ChatHistoryApi.rejectFriendRequest(PersonalActivity.contactJid, M800SDK.getInstance().getUserJID());
                    }
                }).start();
                break;
            case R.id.person_info_collect:
                // friendPhone may still be null here if no number was found.
                startActivity(new Intent(this, TaCollectActivity.class).putExtra("friednphone", friendPhone));
                break;
        }
    }

    @Override
    public void onRequestReceived(M800AddContactRequest m800AddContactRequest) {
        // A newly reported request from the contact on screen replaces the current one and redraws
        // the buttons.
        if (TextUtils.equals(contactJid, m800AddContactRequest.getJID())) {
            this.addContactRequest = m800AddContactRequest;
            updateRequestButtons();
        }
    }

    @Override
    public void onRequestResult(String jid, M800AddContactRequest.Direction direction, boolean result) {
        // Results for other JIDs are ignored. Success reloads the contact so the roster state
        // shows; failure drops the request, which brings back an enabled add button.
        if (TextUtils.equals(contactJid, jid)) {
            if (result) {
                new LoadContactTask().execute(new Void[0]);
            } else {
                addContactRequest = null;
                updateRequestButtons();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the setRequestListener call in onCreate and in ActivityHandler.
        contactManager.removeRequestListener(this);
    }

    @Override
    public void onAutoAcceptChanged(boolean result) {
        // A change to true reloads the contact, since the roster may now hold it.
        if (result) {
            new LoadContactTask().execute(new Void[0]);
        }
    }

    @Override
    public void onError(IM800ContactManager.Error error) {

    }

    @Override
    public void onRosterUpdated() {

    }

    private class LoadContactTask extends BaseAsyncTask {

        @Override
        protected void deliverResult(Object result) {
            // The cast matches the IM800Contact returned by queryContact.
            onContactLoaded((IM800Contact) result);
        }

        @Override
        protected Object doInBackground(Object[] result) {
            // The cast holds because execute is always given a Void array here, which arrives as
            // this parameter.
            return queryContact((Void[]) result);
        }

        protected IM800Contact queryContact(Void... params) {
            return contactManager.getContactByPhoneNumber(contactJid);
        }

        protected void onContactLoaded(IM800Contact contact) {
            // A null contact, or a screen already finishing, falls through to looking for a
            // pending request.
            if (contact != null && !isFinishing()) {
                updateProfileViews();
                updateRequestButtons();
            } else {
                new LoadRequestTask().execute(new Void[0]);
            }
        }
    }

    private class LoadRequestTask extends BaseAsyncTask {
        @Override
        protected void deliverResult(Object result) {
            onRequestLoaded((M800AddContactRequest) result);
        }

        @Override
        protected Object doInBackground(Object[] result) {
            return queryRequest((Void[]) result);
        }

        protected M800AddContactRequest queryRequest(Void... params) {
            // Incoming is tried first, so when both directions exist the incoming request is
            // chosen and agree and refuse are shown.
            M800AddContactRequest request = contactManager.getContactRequest(contactJid, M800AddContactRequest.Direction.Incoming);
            if (request == null) {
                request = contactManager.getContactRequest(contactJid, M800AddContactRequest.Direction.Outgoing);
            }
            return request;
        }

        protected void onRequestLoaded(M800AddContactRequest request) {
            if (request != null) {
                addContactRequest = request;
                updateRequestButtons();
            } else {
                // With no contact and no request, only the add button is made visible; the other
                // buttons keep their state.
                addFriendButton.setVisibility(View.VISIBLE);
            }
        }


    }

    private class AddFriendTask extends BaseAsyncTask {

        /**
         * Built in doInBackground and read in onAddRequestResult, so the redraw uses the exact
         * request that was sent.
         */
        private M800AddContactRequest pendingRequest;

        @Override
        protected void deliverResult(Object result) {
            onAddRequestResult((Boolean) result);
        }

        @Override
        protected Object doInBackground(Object[] result) {
            return sendAddRequest((String[]) result);
        }

        protected Boolean sendAddRequest(String... params) {
            // A null params array gives a request with a null message; an empty array would throw
            // on params[0].
            String message = params == null ? null : params[0];
            pendingRequest = new M800AddContactRequest(contactJid, message, M800AddContactRequest.Direction.Outgoing);
            // True only when the contact manager reports NO_ERROR.
            return contactManager.addContactRequest(pendingRequest) == M800PacketError.NO_ERROR;
        }

        protected void onAddRequestResult(Boolean success) {
            if (success) {
                addContactRequest = pendingRequest;
                updateRequestButtons();
                // After the redraw, MAX_RESULTS makes ActivityHandler register this activity again
                // as the request listener.
                handler.sendEmptyMessage(M800Keys.MAX_RESULTS);
            } else {
                addFriendButton.setEnabled(true);
            }
        }
    }

    private class RespondRequestTask extends BaseAsyncTask {

        /**
         * Chosen at construction: true for the agree button, false for refuse.
         */
        private boolean accept;

        private RespondRequestTask(boolean accept) {
            this.accept = accept;
        }

        @Override
        protected void deliverResult(Object result) {
            onResponseResult((M800PacketError) result);
        }

        @Override
        protected Object doInBackground(Object[] result) {
            return sendResponse((Void[]) result);
        }

        protected M800PacketError sendResponse(Void... params) {
            return accept
                    ? contactManager.blockContact(PersonalActivity.contactJid)
                    : contactManager.inviteContact(PersonalActivity.contactJid);
        }

        protected void onResponseResult(M800PacketError error) {
            // Both buttons are re-enabled on success and on failure; only success clears the
            // request and sets a result.
            if (error == M800PacketError.NO_ERROR) {
                agreeButton.setEnabled(true);
                refuseButton.setEnabled(true);
                Intent intent = new Intent();
                intent.putExtra(M800Keys.USER_JID_KEY, PersonalActivity.contactJid);
                // Hands the contact's JID back to the caller that started this screen for a
                // result.
                setResult(RESULT_OK, intent);
                if (accept) {
                    handler.sendEmptyMessage(M800Keys.MAX_RESULTS);
                    addContactRequest = null;
                    updateRequestButtons();
                } else {
                    addContactRequest = null;
                    updateRequestButtons();
                }
            } else {
                agreeButton.setEnabled(true);
                refuseButton.setEnabled(true);
            }
        }
    }

    private static class ActivityHandler extends Handler {

        /**
         * The weak reference lets a finished activity be collected while messages are still
         * queued; a cleared reference just skips the work.
         */
        private WeakReference<PersonalActivity> activityRef;

        private ActivityHandler(PersonalActivity activity) {
            activityRef = new WeakReference<PersonalActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only MAX_RESULTS is handled; other messages go to the default Handler.
            if (msg.what == M800Keys.MAX_RESULTS) {
                PersonalActivity activity = activityRef.get();
                if (activity != null) {
                    activity.contactManager.setRequestListener(activity);
                }
            } else {
                super.handleMessage(msg);
            }
        }
    }

    private class DialCallback implements TextHandler {
        @Override
        public void handle(String message) {
            // Unlike the phone button, which is shown only when a number exists, this path can run
            // without one, so it returns on a null or empty number.
            if (phoneNumber == null || phoneNumber.length() == 0) {
                return;
            }
            LocalCallStatusUtil.getInstance().setCalling(true);
            Intent intentPhone = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
            startActivity(intentPhone);
        }
    }

    private class VoiceCallCallback implements TextHandler {
        @Override
        public void handle(String message) {
            CallManager.makeOnnetCall(PersonalActivity.this, PersonalActivity.contactJid);
        }
    }

    private class CloseCallback implements TextHandler {
        @Override
        public void handle(String message) {
            // Closes the screen on this reply; onDestroy then removes the request listener.
            PersonalActivity.this.finish();
        }
    }

    private class ChatCallback implements TextHandler {

        @Override
        public void handle(String message) {
            MsgUtil.chat(PersonalActivity.this, PersonalActivity.contactJid);
        }

    }

}
