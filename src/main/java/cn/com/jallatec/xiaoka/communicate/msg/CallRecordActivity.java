/*
 * Shows one peer's profile and call log, and lets the user dial, voice-call, chat with, add,
 * accept or refuse that peer, also by spoken command. onCreate reads the call-log group, plus a
 * profile or add-contact request, from the launching intent. It closes when neither is present and
 * opens MyCenterActivity when the peer is the signed-in user. The buttons are set by
 * updateFriendButtons from two pieces of state: addContactRequest, and whether the contact manager
 * returns a contact for peerJid. The background tasks and the contact-manager listener callbacks
 * change that state and then call updateFriendButtons again.
 */
package cn.com.jallatec.xiaoka.communicate.msg;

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
import android.widget.ListView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.base.BaseAsyncTask;
import cn.com.jallatec.xiaoka.communicate.Bean.CallLogGroup;
import cn.com.jallatec.xiaoka.communicate.Bean.DBCallLog;
import cn.com.jallatec.xiaoka.communicate.constant.M800Keys;
import cn.com.jallatec.xiaoka.communicate.msg.adapter.CallLogAdapter;
import cn.com.jallatec.xiaoka.communicate.my.MyCenterActivity;
import cn.com.jallatec.xiaoka.communicate.utils.LocalCallStatusUtil;
import cn.com.jallatec.xiaoka.communicate.utils.CallManager;
import cn.com.jallatec.xiaoka.communicate.utils.ChatHistoryApi;
import cn.com.jallatec.xiaoka.communicate.utils.MsgUtil;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrderHandler;
import cn.com.jallatec.xiaoka.iflytek.TextHandler;

import com.m800.sdk.M800SDK;
import com.m800.sdk.contact.IM800FindUserManager;
import com.m800.sdk.common.M800PacketError;
import com.m800.sdk.contact.IM800Contact;
import com.m800.sdk.contact.IM800ContactManager;
import com.m800.sdk.contact.IM800UserProfile;
import com.m800.sdk.contact.M800AddContactRequest;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CallRecordActivity extends BaseActivity implements
        IM800ContactManager.RequestListener {

    private String contactName;
    /**
     * Set only by updateFriendButtons, from a found contact; until then it is null, which is why
     * DialAction checks it before dialing.
     */
    private String phoneNumber;

    private Button phoneButton;
    private ImageView headerImage, sexImage;
    private TextView nameText, phoneText;
    private Button addFriendButton, voiceButton, messageButton, agreeButton,
            refuseButton;
    private ListView phoneInfoList;
    private CallLogAdapter recordAdapter;
    /**
     * Read from the intent as a Parcelable; its items are copied into callLogs, which is the list
     * every CallLogAdapter built here shows.
     */
    private CallLogGroup callLogGroup;
    private String outName;
    private String callee, network, phoneExtra, inputText, lastNumber;
    private List<DBCallLog> callLogs;
    private String caller;
    /**
     * JID of the peer on show, taken from the profile when one was given and otherwise from the
     * add request. Every contact-manager call, listener match, voice call and chat action here is
     * keyed on it.
     */
    private String peerJid;
    /**
     * May come from the intent or be replaced by a server lookup; while it is null,
     * updateProfileViews draws nothing.
     */
    private IM800UserProfile UserProfile;
    private IM800ContactManager contactManager;
    /**
     * Pending friend request with this peer, or null for none; its direction picks which of the
     * add, agree and refuse buttons show.
     */
    private M800AddContactRequest addContactRequest;
    private IM800FindUserManager findUserManager;
    /**
     * Created in initBaseData; the tasks post MAX_RESULTS to it so that this activity is set as
     * the request listener again.
     */
    private ActivityHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_callrecord);
        setTitle2("简介");
        Intent getIntent = getIntent();

        callLogGroup = getIntent.getParcelableExtra("CallLogGroup");
        outName = getIntent.getStringExtra("outname");
        contactName = getIntent.getStringExtra("cmingname");
        callee = getIntent.getStringExtra("callee");
        network = getIntent.getStringExtra("wangluo");
        phoneExtra = getIntent.getStringExtra("dianhua");
        inputText = getIntent.getStringExtra("yuyin");
        caller = getIntent.getStringExtra("caller");
        callLogs = new ArrayList<>();

        // The items are added to a fresh list so the adapter reads a list held by this activity.
        callLogs.addAll(callLogGroup.getItems());

        // Views must be looked up before updateProfileViews and updateFriendButtons write to them.
        initBaseData();
        updateProfileViews();

        showSpeechInput();

        // True only when the intent carries UPDATE_USER_PROFILE_ACTION, in which case a server
        // lookup refreshes the profile after the first draw.
        boolean profileNeedUpdate;
        if (getIntent() != null) {
            Serializable profileExtra = getIntent().getSerializableExtra(M800Keys.USER_PROFILE_KEY);
            // The instanceof test also rejects a null extra, so a missing key leaves the field
            // null.
            if (profileExtra instanceof IM800UserProfile) {
                UserProfile = (IM800UserProfile) profileExtra;
            }

            Serializable requestExtra = getIntent().getSerializableExtra(M800Keys.ADD_CONTACT_REQUEST_KEY);
            if (requestExtra instanceof M800AddContactRequest) {
                addContactRequest = (M800AddContactRequest) requestExtra;
            }

            profileNeedUpdate = getIntent().getBooleanExtra(M800Keys.UPDATE_USER_PROFILE_ACTION, false);
        } else {
            profileNeedUpdate = false;
        }
        contactManager = M800SDK.getInstance().getContactManager();
        contactManager.setRequestListener(this);

        findUserManager = M800SDK.getInstance().getFindUserManager();

        // With neither a profile nor a request there is no peer to show, so the screen closes at
        // once.
        if (UserProfile == null && addContactRequest == null) {
            finish();
        } else {
            String mainJId = M800SDK.getInstance().getUserJID();
            // When both extras are present, the profile's JID is used.
            peerJid = UserProfile == null ? addContactRequest.getJID() : UserProfile
                    .getJID();

            // Opening one's own entry sends the user to MyCenterActivity instead of this screen.
            if (TextUtils.equals(mainJId, peerJid)) {
                Intent intent = new Intent(this, MyCenterActivity.class);
                startActivity(intent);
                finish();
            } else {
                // Views and the handler are looked up again, so handler is replaced by a new
                // instance for the rest of the activity's life.
                initBaseData();
                updateProfileViews();
                updateFriendButtons();

                // The cached profile is drawn first. A server reply that carries a profile
                // replaces UserProfile and redraws the views, while a failed lookup keeps the
                // cached one.
                if (profileNeedUpdate) {
                    findUserManager.findM800UserByJIDFromServer(peerJid,
                            new IM800FindUserManager.FindM800UserByJIDCallback() {

                                @Override
                                public void complete(String jid,
                                              IM800UserProfile profile, boolean fromServer) {
                                    if (profile != null) {
                                        UserProfile = profile;
                                        updateProfileViews();
                                    }
                                }

                                @Override
                                public void error(String jid,
                                              M800PacketError error, String message) {
                                    // Ignore profile update failure
                                }
                            });
                }

                // When a request is already known, its buttons stand until a listener callback
                // arrives. Otherwise the contact is looked up, falling back to any stored request.
                if (addContactRequest == null) {
                    new LoadContactTask().execute();
                }

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Maps command codes from IflytekOrderHandler to actions on this peer: 10002 dials, 10003
        // voice-calls, 2101 closes the screen and 10008 opens chat. The map is rebuilt and
        // registered on each resume.
        HashMap<Integer, TextHandler> callbacks = new HashMap<>();
        callbacks.put(10002, new DialAction());
        callbacks.put(10003, new CallVoiceAction());
        callbacks.put(2101, new FinishAction());
        callbacks.put(10008, new ChatAction());
        IflytekOrderHandler.getInstance().addReplyCallbacks(callbacks);

    }

    private class FinishAction implements TextHandler {

        @Override
        public void handle(String inputText) {
            finish();
        }
    }

    private class CallVoiceAction implements TextHandler {

        @Override
        public void handle(String inputText) {
            // Starts an on-net call to peerJid, the same call the voice button makes.
            CallManager.makeOnnetCall(CallRecordActivity.this, peerJid);
        }

    }

    private class ChatAction implements TextHandler {

        @Override
        public void handle(String inputText) {
            MsgUtil.chat(CallRecordActivity.this, peerJid);
        }

    }

    private class DialAction implements TextHandler {

        @Override
        public void handle(String inputText) {
            // Does nothing until updateFriendButtons has found a contact with a phone number,
            // because that is the only place phoneNumber is set.
            if (phoneNumber != null && phoneNumber.length() != 0) {
                // The call status is flagged as calling before the dial intent starts, the same as the
                // phone button.
                LocalCallStatusUtil.getInstance().setCalling(true);
                Intent intent = new Intent(Intent.ACTION_CALL,
                        Uri.parse("tel:" + phoneNumber));
                startActivity(intent);
            }

        }

    }

    /**
     * Looks up the views, routes the six buttons' clicks to this activity's onClick, and creates a
     * new handler.
     */
    private void initBaseData() {
        handler = new ActivityHandler(this);
        headerImage = (ImageView) findViewById(R.id.person_info_header);
        nameText = (TextView) findViewById(R.id.person_info_name);
        sexImage = (ImageView) findViewById(R.id.person_info_sex);
        phoneText = (TextView) findViewById(R.id.person_info_phone);
        addFriendButton = (Button) findViewById(R.id.person_info_add_friend);
        addFriendButton.setOnClickListener(this);
        phoneButton = (Button) findViewById(R.id.person_info_phone_button);
        phoneButton.setOnClickListener(this);
        voiceButton = (Button) findViewById(R.id.person_info_voice_button);
        voiceButton.setOnClickListener(this);
        messageButton = (Button) findViewById(R.id.person_info_message);
        messageButton.setOnClickListener(this);
        agreeButton = (Button) findViewById(R.id.agree_add);
        agreeButton.setOnClickListener(this);
        refuseButton = (Button) findViewById(R.id.refuse_add);
        refuseButton.setOnClickListener(this);
        phoneInfoList = (ListView) findViewById(R.id.phone_info);
    }

    /**
     * Works in two passes. The first uses addContactRequest: incoming shows agree and refuse,
     * outgoing shows a disabled waiting button, and none shows an enabled add button. The second
     * uses the contact lookup: an existing contact hides add and shows message and voice. A
     * request with any other direction leaves the first pass's views unchanged.
     */
    private void updateFriendButtons() {
        if (addContactRequest != null) {
            if (addContactRequest.getDirection() == M800AddContactRequest.Direction.Incoming) {
                addFriendButton.setVisibility(View.GONE);
                agreeButton.setVisibility(View.VISIBLE);
                refuseButton.setVisibility(View.VISIBLE);
            } else
                if (addContactRequest.getDirection() == M800AddContactRequest.Direction.Outgoing) {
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

        IM800Contact contact = M800SDK.getInstance().getContactManager()
                .getContactByPhoneNumber(peerJid);
        // The found contact supplies phoneNumber; when it has none, the phone button stays hidden
        // and voice dialing is blocked too.
        if (contact != null) {
            addFriendButton.setVisibility(View.GONE);
            messageButton.setVisibility(View.VISIBLE);
            voiceButton.setVisibility(View.VISIBLE);
            phoneNumber = contact.getPhoneNumber();
            if (phoneNumber != null) {
                phoneText.setText(phoneNumber);
                phoneButton.setVisibility(View.VISIBLE);
            } else {
                phoneButton.setVisibility(View.GONE);
            }
        } else {
            // A pending request keeps the add button as the first pass left it, so incoming
            // requests keep it hidden.
            if (addContactRequest == null) {
                addFriendButton.setVisibility(View.VISIBLE);
            }
            messageButton.setVisibility(View.GONE);
            voiceButton.setVisibility(View.GONE);
            phoneButton.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing while UserProfile is null. Otherwise it sets the name and a gender icon, hiding
     * the icon for any gender other than male or female. It loads the avatar with default_header
     * as both placeholder and error image, and attaches a new adapter over callLogs each time it
     * runs.
     */
    private void updateProfileViews() {
        if (UserProfile != null) {
            nameText.setText(UserProfile.getName());
            IM800UserProfile.Gender gender = UserProfile.getGender();
            if (gender.equals(IM800UserProfile.Gender.Male)) {
                sexImage.setImageResource(R.mipmap.person_info_man);
            } else if (gender.equals(IM800UserProfile.Gender.Female)) {
                sexImage.setImageResource(R.mipmap.person_info_woman);
            } else {
                sexImage.setVisibility(View.GONE);
            }
            Glide.with(this).load(UserProfile.getProfileImageURL())
                    .placeholder(R.mipmap.default_header)
                    .error(R.mipmap.default_header).dontAnimate().into(headerImage);
            recordAdapter = new CallLogAdapter(this, callLogs);
            phoneInfoList.setAdapter(recordAdapter);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.person_info_add_friend:
                // The request goes out twice and independently: through the contact manager in
                // AddFriendTask, and through ChatHistoryApi on its own thread with the own JID
                // first.
                new AddFriendTask().execute("123");
                new Thread(new Runnable() {
                    public void run() {
                        ChatHistoryApi.sendFriendRequest(M800SDK
                                .getInstance().getUserJID(), peerJid);
                    }
                }).start();
                break;
            case R.id.person_info_phone_button:
                // This button is shown only after updateFriendButtons found a non-null phoneNumber
                // for the contact.
                LocalCallStatusUtil.getInstance().setCalling(true);
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                startActivity(intent);
                break;
            case R.id.person_info_voice_button:
                CallManager
                        .makeOnnetCall(CallRecordActivity.this, peerJid);
                break;
            case R.id.person_info_message:
                MsgUtil.chat(CallRecordActivity.this, peerJid);
                break;
            case R.id.agree_add:
                // Both reply buttons are disabled so only one reply is in flight; onResponseResult
                // enables them again if the reply fails.
                agreeButton.setEnabled(false);
                refuseButton.setEnabled(false);
                new RequestResponseTask(true).execute();
                new Thread(new Runnable() {
                    public void run() {
                        // Here the peer is passed first as the requester, the reverse of the order
                        // used by sendFriendRequest.
                        ChatHistoryApi.agreeFriendRequest(peerJid, M800SDK
                                .getInstance().getUserJID());
                    }
                }).start();
                break;
            case R.id.refuse_add:
                agreeButton.setEnabled(false);
                refuseButton.setEnabled(false);
                new RequestResponseTask(false).execute();
                new Thread(new Runnable() {
                    public void run() {
                        ChatHistoryApi.rejectFriendRequest(peerJid, M800SDK
                                .getInstance().getUserJID());
                    }
                }).start();
                break;
            default:
                break;
        }
    }

    /**
     * Sends the reply to the peer's request on a background thread and hands the packet error to
     * onResponseResult through deliverResult.
     */
    private class RequestResponseTask extends
            BaseAsyncTask<Void, Void, M800PacketError> {
        private boolean accept;

        private RequestResponseTask(boolean accept) {
            this.accept = accept;
        }

        @Override
        protected M800PacketError doInBackground(Void... params) {
            return respondToRequest(params);
        }

        protected M800PacketError respondToRequest(Void... params) {
            return accept ? contactManager.blockContact(peerJid)
                    : contactManager.inviteContact(peerJid);
        }

        @Override
        protected void deliverResult(M800PacketError error) {
            onResponseResult(error);
        }

        /**
         * On success, the result intent gives the calling screen peerJid under USER_JID_KEY.
         * Accepting re-registers the listener through the handler, while refusing clears the
         * request so the add button comes back.
         */
        protected void onResponseResult(M800PacketError error) {
            if (error == M800PacketError.NO_ERROR) {
                Intent result = new Intent();
                result.putExtra(M800Keys.USER_JID_KEY, peerJid);
                setResult(RESULT_OK, result);

                if (accept) {
                    handler.sendEmptyMessage(M800Keys.MAX_RESULTS);
                } else {
                    addContactRequest = null;
                    updateFriendButtons();
                }
            } else {
                agreeButton.setEnabled(true);
                refuseButton.setEnabled(true);
            }
        }
    }

    @Override
    public void onRosterUpdated() {
        // Do nothing
    }

    @Override
    public void onAutoAcceptChanged(boolean enabled) {
        // Once auto-accept turns on the peer may already be a contact, so the contact lookup runs
        // again; turning it off changes nothing here.
        if (enabled) {
            new LoadContactTask().execute();
        }
    }

    @Override
    public void onError(IM800ContactManager.Error error) {
    }

    @Override
    public void onRequestReceived(M800AddContactRequest request) {
        // Requests that concern other peers are ignored.
        if (TextUtils.equals(peerJid, request.getJID())) {
            addContactRequest = request;
            updateFriendButtons();
        }
    }

    @Override
    public void onRequestResult(String jid,
                  M800AddContactRequest.Direction direction, boolean accepted) {
        // An accepted result means the contact should now exist, so it is reloaded; a refused one
        // drops the request and shows the add state.
        if (TextUtils.equals(peerJid, jid)) {
            if (accepted) {
                new LoadContactTask().execute();
            } else {
                addContactRequest = null;
                updateFriendButtons();
            }
        }
    }

    private class LoadAddRequestTask extends
            BaseAsyncTask<Void, Void, M800AddContactRequest> {

        @Override
        protected M800AddContactRequest doInBackground(Void... params) {
            return loadAddRequest(params);
        }

        /**
         * Incoming requests are checked first, so when both directions exist the incoming one is
         * used and agree and refuse show.
         */
        protected M800AddContactRequest loadAddRequest(Void... params) {
            M800AddContactRequest request = contactManager.getContactRequest(
                    peerJid, M800AddContactRequest.Direction.Incoming);
            if (request == null) {
                request = contactManager
                        .getContactRequest(peerJid,
                                M800AddContactRequest.Direction.Outgoing);
            }

            return request;
        }

        @Override
        protected void deliverResult(M800AddContactRequest request) {
            onAddRequestLoaded(request);
        }

        protected void onAddRequestLoaded(M800AddContactRequest request) {
            // With no contact and no request, only the add button is forced visible; the other
            // buttons keep their current state.
            if (request != null) {
                addContactRequest = request;
                updateFriendButtons();
            } else {
                addFriendButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private class LoadContactTask extends
            BaseAsyncTask<Void, Void, IM800Contact> {

        @Override
        protected IM800Contact doInBackground(Void... params) {
            return loadContact(params);
        }

        protected IM800Contact loadContact(Void... params) {
            return contactManager.getContactByPhoneNumber(peerJid);
        }

        @Override
        protected void deliverResult(IM800Contact contact) {
            onContactLoaded(contact);
        }

        protected void onContactLoaded(IM800Contact contact) {
            // A contact found after the activity began finishing is handled the same as no
            // contact: the request lookup runs instead.
            if (contact != null && !isFinishing()) {
                updateProfileViews();
                updateFriendButtons();
            } else {
                new LoadAddRequestTask().execute();
            }
        }
    }

    private class AddFriendTask extends BaseAsyncTask<String, Void, Boolean> {

        private M800AddContactRequest request;

        @Override
        protected Boolean doInBackground(String... params) {
            return addContact(params);
        }

        protected Boolean addContact(String... params) {
            // The first string parameter becomes the request message; the request is also kept so
            // that onAddContactResult can store it.
            String message = params == null ? null : params[0];
            request = new M800AddContactRequest(peerJid, message,
                    M800AddContactRequest.Direction.Outgoing);
            return contactManager.addContactRequest(request) == M800PacketError.NO_ERROR;
        }

        @Override
        protected void deliverResult(Boolean added) {
            onAddContactResult(added);
        }

        protected void onAddContactResult(Boolean added) {
            // On success the stored outgoing request switches the buttons to the waiting state and
            // the listener is set again; on failure the add button is enabled again.
            if (added) {
                // The stored outgoing request makes updateFriendButtons show the waiting state.
                addContactRequest = request;
                updateFriendButtons();
                handler.sendEmptyMessage(M800Keys.MAX_RESULTS);
            } else {
                addFriendButton.setEnabled(true);
            }
        }
    }

    // Re-registers the activity as contact listener on request.
    private static class ActivityHandler extends Handler {

        /**
         * Held weakly so a queued message does not keep a finished activity alive; a cleared
         * reference turns the message into a no-op.
         */
        private WeakReference<CallRecordActivity> activityRef;

        private ActivityHandler(CallRecordActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == M800Keys.MAX_RESULTS) {
                CallRecordActivity activity = activityRef.get();
                if (activity != null) {
                    activity.contactManager
                            .setRequestListener(activity);
                }
            } else {
                // Any other message code goes to the base Handler.
                super.handleMessage(msg);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with setRequestListener in onCreate so contact-manager callbacks stop reaching
        // this activity once it is destroyed.
        contactManager.removeRequestListener(CallRecordActivity.this);
    }
}
