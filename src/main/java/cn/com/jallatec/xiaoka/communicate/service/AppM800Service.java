/*
 * Runs as a bound, sticky Android service that keeps a newest-first list of chat rooms for the
 * message screen. It also posts notifications for incoming messages and contact requests, opens
 * the call screen for incoming calls and counts down ephemeral messages. onCreate fetches the M800
 * SDK managers, registers receivers and queues LoadChatListTask on a single-thread executor. That
 * task builds the whole list and only then attaches the room listeners, whose callbacks queue
 * ChatListUpdateTask events on the same executor, so list changes apply one at a time in arrival
 * order. Each task edits a copy of the list and publishes it through setChatRoomList, which sends
 * CHAT_LIST_UPDATED_ACTION. Clients reach the service through LocalBinder.
 */
package cn.com.jallatec.xiaoka.communicate.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import cn.com.jallatec.xiaoka.HomeActivity;
import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.base.ResultCallback;
import cn.com.jallatec.xiaoka.communicate.api.ApiBundleField;
import cn.com.jallatec.xiaoka.communicate.msg.ChatActivity;
import cn.com.jallatec.xiaoka.communicate.msg.VoicActivity;
import cn.com.jallatec.xiaoka.communicate.msg.ViewEphemeralActivity;
import cn.com.jallatec.xiaoka.communicate.utils.CallManager;
import cn.com.jallatec.xiaoka.communicate.utils.ChatMessageSummary;
import cn.com.jallatec.xiaoka.communicate.utils.FindInfoUtils;
import cn.com.jallatec.xiaoka.communicate.utils.ShakeVoiceUtils;
import cn.com.jallatec.xiaoka.communicate.view.NewFriendActivity;
import cn.com.jallatec.xiaoka.communicate.view.fragment.SmsFragment;
import cn.com.jallatec.xiaoka.iflytek.bean.TextTts;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.SpHelper;

import com.m800.msme.api.M800CallNotification;
import com.m800.msme.api.M800Client;
import com.m800.msme.api.M800ClientConfiguration;
import com.m800.msme.api.ClientListener;
import com.m800.msme.api.IncomingCall;
import com.m800.msme.jni.StringMap;
import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.IM800ChatMessageManager;
import com.m800.sdk.chat.IM800ChatRoom;
import com.m800.sdk.chat.ContentChatMessage;
import com.m800.sdk.chat.group.GroupMember;
import com.m800.sdk.chat.group.GroupRoom;
import com.m800.sdk.chat.group.GroupRoomListener;
import com.m800.sdk.chat.group.GroupRoomRegistry;
import com.m800.sdk.chat.muc.MultiUserChatRoom;
import com.m800.sdk.chat.muc.MultiUserChatRoomListener;
import com.m800.sdk.chat.muc.MultiUserChatRoomManager;
import com.m800.sdk.chat.roommanager.RoomManager;
import com.m800.sdk.chat.roommanager.RoomStateListener;
import com.m800.sdk.chat.roomregistry.RoomEventListener;
import com.m800.sdk.chat.roomregistry.RoomMember;
import com.m800.sdk.chat.roomregistry.RoomRegistry;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;
import com.m800.sdk.contact.IM800ContactManager;
import com.m800.sdk.contact.IM800FindUserManager;
import com.m800.sdk.contact.IM800UserProfile;
import com.m800.sdk.contact.M800AddContactRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The interfaces give it four roles: the ephemeral-message contract used by ViewEphemeralActivity,
 * the cleanup methods that cancel notifications, the realtime call client listener, and the chat
 * message listener.
 */
public class AppM800Service extends Service implements ViewEphemeralActivity.EphemeralService, CleanupCallback,
        ClientListener,
        IM800ChatMessageManager.MessageListener {

    private static final String LOG_TAG = AppM800Service.class.getSimpleName();

    /**
     * Sent through LocalBroadcastManager each time a list is published, and again when a
     * single-user room's profile arrives later, so receivers should re-read getSmsItems on it.
     */
    public static final String CHAT_LIST_UPDATED_ACTION = "com.m800.demo.chat_list_updated";
    /**
     * Handled by chatReadReceiver; the sender must put the room ID as the "roomID" string extra
     * and the ChatRoomType as the serializable "roomType" extra.
     */
    public static final String CHAT_ROOM_MARK_AS_READ_ACTION = "com.m800.demo.chat_room_read";

    /**
     * Each notification kind has its own fixed ID, so a newer notification of one kind replaces
     * the older one instead of stacking, and the clear methods cancel a kind by its ID.
     */
    private static final int MESSAGE_NOTIFICATION_ID = 112233;
    private static final int NEW_FRIEND_REQ_NOTIFICATION_ID = 112234;
    private static final int ACCEPT_NOTIFICATION_ID = 112235;

    private LocalBinder binder;
    private M800SDK sdk;
    private IM800ChatMessageManager chatMessageManager;
    /**
     * These four room sources each take their own listener type; LoadChatListTask adds the
     * listeners, while reloadChatRoomList and onDestroy remove them.
     */
    private GroupRoomRegistry singleChatRoomManager;
    private MultiUserChatRoomManager multiChatRoomManager;
    private RoomManager systemChatRoomManager;
    private RoomRegistry smsChatRoomManager;
    private IM800FindUserManager findUserManager;
    private IM800ContactManager contactManager;
    private final String newMessagePrompt = "你有新的消息,是否播报？";
    private List<TextTts> pendingTtsList = new ArrayList<TextTts>();

    /**
     * Totals from the chat message manager, written only through setUnreadCounts under the service
     * lock and reset to zero by clearChatRoomList and reloadChatRoomList.
     */
    private int unreadChatCount;
    private int unreadMessageCount;
    /**
     * Sorts newest first because it compares the second item's time to the first's: items updated
     * at 10:00 and 11:00 end up with 11:00 first. Every item must carry a non-null lastUpdateTime,
     * or compareTo throws during the sort.
     */
    private Comparator<SmsFragment.ChatRoomItem> chatListComparator = new Comparator<SmsFragment.ChatRoomItem>() {
        @Override
        public int compare(SmsFragment.ChatRoomItem object1, SmsFragment.ChatRoomItem object2) {
            return object2.lastUpdateTime.compareTo(object1.lastUpdateTime);
        }
    };
    /**
     * The published list. Tasks never add to or remove from it; they replace the reference as a
     * whole through setChatRoomList. clearChatRoomList is the only code that empties it in place.
     */
    private List<SmsFragment.ChatRoomItem> chatRoomList;
    /**
     * One worker thread runs every list task in submission order, so no two tasks edit the list at
     * once. Each submit is guarded by isShutdown because a shut-down executor rejects new work.
     */
    private ExecutorService updateExecutor;

    /**
     * Reconnects the SDK when the network comes back, but only if it is disconnected and a user
     * has signed up, so no connection is tried before there is an account.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Airplane-mode broadcasts also reach this receiver, but only the connectivity action
            // leads to any work.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager manager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
                    Log.d(LOG_TAG, "Network connected, reconnect if now is disconnected in foreground.");
                    if (sdk.getManagement().isConnected() == false && sdk.hasUserSignedUp()) {
                        sdk.getManagement().connect();
                    }
                }
                // This runs for every connectivity broadcast, connected or not, whenever a
                // realtime client exists.
                M800Client client = sdk.getRealtimeClient();
                if (client != null) {
                    client.stop();
                }
            }
        }
    };

    /**
     * Registered with the filter from M800CallNotification.createIntentFilter; it passes the push
     * extras unchanged to CallManager.handleCallNotification.
     */
    private BroadcastReceiver callNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            Log.i(LOG_TAG, "<CallNotificationReceiver> Received push with bundle:" + extras.toString());
            CallManager.handleCallNotification(context, extras);
        }
    };

    /**
     * Instead of editing the list on the broadcast thread, it queues a ChatRoomMarkedAsRead task,
     * so the change takes its place in order behind events already waiting.
     */
    private BroadcastReceiver chatReadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String roomID = intent.getStringExtra("roomID");
            IM800ChatRoom.ChatRoomType roomType = (IM800ChatRoom.ChatRoomType) intent.getSerializableExtra("roomType");
            if (!updateExecutor.isShutdown()) {
                updateExecutor.submit(new ChatListUpdateTask(UpdateChatListEvent.ChatRoomMarkedAsRead, roomType,
                        roomID, null));
            }
        }
    };

    /**
     * Turns single-user room callbacks into Created, Removed and LastUpdateChanged events of type
     * SUC; the new update time goes along as the payload.
     */
    private GroupRoomListener singleRoomListener = new GroupRoomListener() {
        @Override
        public void onRoomJoined(String roomID) {
            if (!updateExecutor.isShutdown()) {
                updateExecutor.submit(new ChatListUpdateTask(UpdateChatListEvent.ChatRoomCreated,
                        IM800ChatRoom.ChatRoomType.SUC, roomID, null));
            }
        }

        @Override
        public void onRoomLeft(String roomID) {
            if (!updateExecutor.isShutdown()) {
                updateExecutor.submit(new ChatListUpdateTask(UpdateChatListEvent.ChatRoomRemoved,
                        IM800ChatRoom.ChatRoomType.SUC, roomID, null));
            }
        }

        @Override
        public void onRoomTimeUpdated(String roomID, Date date) {
            Log.d(LOG_TAG, "<IM800SingleUserChatRoomListener> onLastUpdateTimeChanged roomID=" + roomID);
            if (!updateExecutor.isShutdown()) {
                updateExecutor.submit(new ChatListUpdateTask(UpdateChatListEvent.ChatRoomLastUpdateChanged,
                        IM800ChatRoom.ChatRoomType.SUC, roomID, date));
            }
        }
    };

    /**
     * Turns multi-user room callbacks into list events of type MUC. Theme changes, members leaving
     * and role changes queue nothing, so they leave the list unchanged.
     */
    private MultiUserChatRoomListener multiRoomListener = new MultiUserChatRoomListener() {
        @Override
        public void onChatRoomCreated(String roomID) {
            if (!updateExecutor.isShutdown()) {
                updateExecutor.submit(new ChatListUpdateTask(UpdateChatListEvent.ChatRoomCreated,
                        IM800ChatRoom.ChatRoomType.MUC, roomID, null));
            }
        }

        @Override
        public void onChatRoomRemoved(String roomID) {
            if (!updateExecutor.isShutdown()) {
                updateExecutor.submit(new ChatListUpdateTask(UpdateChatListEvent.ChatRoomRemoved,
                        IM800ChatRoom.ChatRoomType.MUC, roomID, null));
            }
        }

        @Override
        public void onLastUpdateTimeChanged(String roomID, Date date) {
            Log.d(LOG_TAG, "<IM800MultiUserChatRoomListener> onLastUpdateTimeChanged roomID=" + roomID);
            if (!updateExecutor.isShutdown()) {
                updateExecutor.submit(new ChatListUpdateTask(UpdateChatListEvent.ChatRoomLastUpdateChanged,
                        IM800ChatRoom.ChatRoomType.MUC, roomID, date));
            }
        }

        // The new room name goes along as the payload and is applied only when the room already
        // has an item in the list.
        @Override
        public void onGroupNameChanged(String roomID, String roomName) {
            if (!updateExecutor.isShutdown()) {
                updateExecutor.submit(new ChatListUpdateTask(UpdateChatListEvent.ChatRoomNameChanged,
                        IM800ChatRoom.ChatRoomType.MUC, roomID, roomName));
            }
        }

        @Override
        public void onGroupThemeChanged(String roomID, String icon) {
        }

        @Override
        public void onGroupImageChanged(String roomID) {
            if (!updateExecutor.isShutdown()) {
                updateExecutor.submit(new ChatListUpdateTask(UpdateChatListEvent.ChatRoomIconChanged,
                        IM800ChatRoom.ChatRoomType.MUC, roomID, null));
            }
        }

        @Override
        public void onCurrentUserLeft(String roomID) {
            if (!updateExecutor.isShutdown()) {
                updateExecutor.submit(new ChatListUpdateTask(UpdateChatListEvent.ChatRoomLeave,
                        IM800ChatRoom.ChatRoomType.MUC, roomID, null));
            }
        }

        // The participant goes along as the payload so that ChatRoomJoin can tell whether the
        // joining member is the current user.
        @Override
        public void onMemberJoined(String roomID, IM800MultiUserChatRoomParticipant member) {
            Log.d(LOG_TAG, "<IM800MultiUserChatRoomListener> onMemberJoined roomID=" + roomID);
            if (!updateExecutor.isShutdown()) {
                updateExecutor.submit(new ChatListUpdateTask(UpdateChatListEvent.ChatRoomJoin,
                        IM800ChatRoom.ChatRoomType.MUC, roomID, member));
            }
        }

        @Override
        public void onMemberLeft(String roomID, IM800MultiUserChatRoomParticipant member) {
        }

        @Override
        public void onRoleChanged(String roomID, IM800MultiUserChatRoomParticipant member) {
        }
    };

    /**
     * The system room has only join and time-update callbacks; because the system item is built
     * from the manager's single room, the room ID here serves only to find the existing item.
     */
    private RoomStateListener systemRoomListener = new RoomStateListener() {
        @Override
        public void onRoomJoined(String roomID) {
            if (!updateExecutor.isShutdown()) {
                updateExecutor.submit(new ChatListUpdateTask(UpdateChatListEvent.ChatRoomCreated,
                        IM800ChatRoom.ChatRoomType.SYSTEM, roomID, null));
            }
        }

        @Override
        public void onRoomTimeUpdated(String roomID, Date date) {
            if (!updateExecutor.isShutdown()) {
                updateExecutor.submit(new ChatListUpdateTask(UpdateChatListEvent.ChatRoomLastUpdateChanged,
                        IM800ChatRoom.ChatRoomType.SYSTEM, roomID, date));
            }
        }
    };

    /**
     * Gives SMS rooms the same three events as single-user rooms, with type SMS.
     */
    private RoomEventListener smsRoomListener = new RoomEventListener() {
        @Override
        public void onRoomJoined(String roomID) {
            if (!updateExecutor.isShutdown()) {
                updateExecutor.submit(new ChatListUpdateTask(UpdateChatListEvent.ChatRoomCreated,
                        IM800ChatRoom.ChatRoomType.SMS, roomID, null));
            }
        }

        @Override
        public void onRoomLeft(String roomID) {
            if (!updateExecutor.isShutdown()) {
                updateExecutor.submit(new ChatListUpdateTask(UpdateChatListEvent.ChatRoomRemoved,
                        IM800ChatRoom.ChatRoomType.SMS, roomID, null));
            }
        }

        @Override
        public void onRoomTimeUpdated(String roomID, Date date) {
            if (!updateExecutor.isShutdown()) {
                updateExecutor.submit(new ChatListUpdateTask(UpdateChatListEvent.ChatRoomLastUpdateChanged,
                        IM800ChatRoom.ChatRoomType.SMS, roomID, date));
            }
        }
    };

    /**
     * Only onRequestReceived and onRequestResult do any work; errors, auto-accept changes and
     * roster updates are ignored.
     */
    private IM800ContactManager.RequestListener contactRequestListener = new IM800ContactManager.RequestListener() {
        @Override
        public void onError(IM800ContactManager.Error error) {
        }

        @Override
        public void onAutoAcceptChanged(boolean enabled) {
        }

        @Override
        public void onRosterUpdated() {
        }

        // For a request from another user, vibration and sound follow their settings even when the
        // app is in the foreground. A notification is added only when the app is in the background
        // and the "new_friend" setting is on. Every setting is read from "set_config" and counts
        // as true when absent.
        @Override
        public void onRequestReceived(M800AddContactRequest request) {
            LogUtils.info("onNewAddContactRequest" + request.getJID());
            if (request.getDirection() == M800AddContactRequest.Direction.Incoming) {//别人添加自己
                if (SpHelper.getBoolean2(getApplicationContext(), "set_config", "vibration_new_message", true)) {
                    ShakeVoiceUtils.shake(getApplicationContext());
                }
                if (SpHelper.getBoolean2(getApplicationContext(), "set_config", "sound_new_message", true)) {
                    ShakeVoiceUtils.voice(getApplicationContext());
                }
                if (!ShakeVoiceUtils.isRunningForeground(getApplicationContext())) {
                    if (SpHelper.getBoolean2(getApplicationContext(), "set_config", "new_friend", true)) {
                        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext()).setPriority(NotificationCompat.PRIORITY_DEFAULT);
                        final Intent friendIntent = new Intent(AppM800Service.this, NewFriendActivity.class);
                        // getActivities builds a back stack with HomeActivity under
                        // NewFriendActivity, so Back from the friend screen returns to home.
                        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                        // refreshes its extras each time.
                        Intent[] intentArray = new Intent[]{new Intent(AppM800Service.this, HomeActivity.class), friendIntent};
                        // The tag is added after friendIntent is put in the array, and the array
                        // holds the same object, so the started activity still receives it.
                        ApiBundleField.putApiTag(friendIntent, ApiBundleField.ApiTag.FindUserApi);

                        builder.setContentIntent(PendingIntent.getActivities(getApplicationContext(), 0, intentArray,
                                PendingIntent.FLAG_UPDATE_CURRENT));
                        // The notification is built and posted only in this callback; if no
                        // profile comes back, there is no notification, although vibration and
                        // sound have already played.
                        FindInfoUtils.loadProfile(request.getJID(), new ResultCallback<IM800UserProfile>() {
                            @Override
                            public void onResult(IM800UserProfile result) {
                                if (result != null) {
                                    Notification notification = builder.setContentTitle(result.getName()).setContentText("请求添加你为好友").
                                            setAutoCancel(true).setSmallIcon(R.mipmap.ic_launcher).build();
                                    ((NotificationManager) getSystemService(android.app.Service.NOTIFICATION_SERVICE))
                                            .notify(NEW_FRIEND_REQ_NOTIFICATION_ID, notification);
                                }
                            }
                        });
                    }
                }
            }
        }

        // Reacts only when the current user's own outgoing request is accepted. It repeats the
        // alert and notification steps of onRequestReceived without the API tag and posts under
        // ACCEPT_NOTIFICATION_ID.
        @Override
        public void onRequestResult(String jid, M800AddContactRequest.Direction direction, boolean accepted) {
            if (direction == M800AddContactRequest.Direction.Outgoing && accepted) {//添加别人成功
                if (SpHelper.getBoolean2(getApplicationContext(), "set_config", "vibration_new_message", true)) {
                    ShakeVoiceUtils.shake(getApplicationContext());
                }
                if (SpHelper.getBoolean2(getApplicationContext(), "set_config", "sound_new_message", true)) {
                    ShakeVoiceUtils.voice(getApplicationContext());
                }
                if (!ShakeVoiceUtils.isRunningForeground(getApplicationContext())) {
                    if (SpHelper.getBoolean2(getApplicationContext(), "set_config", "new_friend", true)) {
                        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext()).setPriority(NotificationCompat.PRIORITY_DEFAULT);
                        final Intent friendIntent = new Intent(AppM800Service.this, NewFriendActivity.class);
                        Intent[] intentArray = new Intent[]{new Intent(AppM800Service.this, HomeActivity.class), friendIntent};

                        builder.setContentIntent(PendingIntent.getActivities(getApplicationContext(), 0, intentArray,
                                PendingIntent.FLAG_UPDATE_CURRENT));
                        FindInfoUtils.loadProfile(jid, new ResultCallback<IM800UserProfile>() {
                            @Override
                            public void onResult(IM800UserProfile result) {
                                if (result != null) {
                                    Notification notification = builder.setContentTitle(result.getName()).setContentText("已添加你为好友").
                                            setAutoCancel(true).setSmallIcon(R.mipmap.ic_launcher).build();
                                    ((NotificationManager) getSystemService(android.app.Service.NOTIFICATION_SERVICE))
                                            .notify(ACCEPT_NOTIFICATION_ID, notification);
                                }
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * Fetches the SDK managers first, because the receivers and listeners registered after them
     * use those managers. The room listeners are not added here; LoadChatListTask adds them once
     * the first list exists, so no event task runs before there is a list to edit.
     */
    @Override
    public void onCreate() {
        Log.d(LOG_TAG, "onCreate");
        super.onCreate();

        binder = new LocalBinder();

        sdk = M800SDK.getInstance();
        chatMessageManager = sdk.getChatMessageManager();
        singleChatRoomManager = sdk.getSingleUserChatRoomManager();
        multiChatRoomManager = sdk.getMultiUserChatRoomManager();
        systemChatRoomManager = sdk.getSystemChatRoomManager();
        smsChatRoomManager = sdk.getSMSChatRoomManager();
        findUserManager = sdk.getFindUserManager();
        contactManager = sdk.getContactManager();

        // The realtime client can be absent before login; reloadChatRoomList tries again to attach
        // this listener later.
        M800Client client = sdk.getRealtimeClient();
        if (client != null) {
            client.addListener(this);
        }

        IntentFilter networkChangeFilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        networkChangeFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        registerReceiver(connectivityReceiver, networkChangeFilter);

        LocalBroadcastManager.getInstance(this).registerReceiver(callNotificationReceiver, M800CallNotification.createIntentFilter(
                this));

        if (contactManager != null) {
            contactManager.setRequestListener(contactRequestListener);
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(chatReadReceiver, new IntentFilter(CHAT_ROOM_MARK_AS_READ_ACTION));
        chatMessageManager.addMessageListener(this);

        // The list, the timer map and the executor are created before the first task is queued;
        // the receivers registered above run on the main thread, like onCreate itself, so they
        // cannot fire before this point.
        chatRoomList = new ArrayList<>();
        holdTimers = new ConcurrentHashMap<>();
        updateExecutor = Executors.newSingleThreadExecutor();
        if (!updateExecutor.isShutdown()) {
            updateExecutor.execute(new LoadChatListTask());
        }
    }

    /**
     * Undoes the registrations made in onCreate and LoadChatListTask.
     */
    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");

        M800Client client = sdk.getRealtimeClient();
        if (client != null) {
            client.removeListener(this);
        }
        unregisterReceiver(connectivityReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callNotificationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chatReadReceiver);

        if (contactManager != null) {
            contactManager.removeRequestListener(contactRequestListener);
        }

        chatMessageManager.removeMessageListener(this);
        singleChatRoomManager.removeListener(singleRoomListener);
        multiChatRoomManager.removeListener(multiRoomListener);
        systemChatRoomManager.removeListener(systemRoomListener);
        smsChatRoomManager.removeListener(smsRoomListener);

        // shutdown lets queued tasks finish. After it, every listener's isShutdown guard stops new
        // submissions, and LoadChatListTask's check keeps a late load from re-adding the listeners
        // removed above.
        updateExecutor.shutdown();

        super.onDestroy();
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; this method ignores
     * the intent, which may then be null.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(LOG_TAG, "onStartCommand");
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Returns the live list under the service lock rather than a copy; ChatListUpdateTask copies
     * it before making changes.
     */
    @Override
    public synchronized List<SmsFragment.ChatRoomItem> getSmsItems() {
        return chatRoomList;
    }

    /**
     * Empties the current list in place and zeroes the counts, but sends no
     * CHAT_LIST_UPDATED_ACTION broadcast.
     */
    @Override
    public synchronized void clearChatRoomList() {
        Log.d(LOG_TAG, "clearChatRoomList");
        if (chatRoomList != null) {
            chatRoomList.clear();
            setUnreadCounts(0, 0);
        }
    }

    /**
     * Starts a full rebuild: an empty list is set and the counts are zeroed at once, with no
     * broadcast until LoadChatListTask publishes. It calls execute without the isShutdown guard,
     * so it must not run after onDestroy, where a shut-down executor throws
     * RejectedExecutionException.
     */
    public void reloadChatRoomList() {
        Log.d(LOG_TAG, "reloadChatRoomList");
        synchronized (this) {
            chatRoomList = new ArrayList<>();
        }
        setUnreadCounts(0, 0);

        // The room listeners are removed from the managers before the reload; LoadChatListTask
        // adds them again once the new list is set.
        singleChatRoomManager.removeListener(singleRoomListener);
        multiChatRoomManager.removeListener(multiRoomListener);
        systemChatRoomManager.removeListener(systemRoomListener);
        smsChatRoomManager.removeListener(smsRoomListener);
        // A login brings the call client that onCreate, run before it, could not find.
        M800Client client = sdk.getRealtimeClient();
        if (client != null) {
            client.addListener(this);
        }
        updateExecutor.execute(new LoadChatListTask());
    }

    @Override
    public void clearChatMessageNotification() {
        // clearChatMessageNotification, clearAddContactRequestNotification and
        // clearNewContactNotification each cancel one kind of notification by its fixed ID.
        NotificationManager notificationManager = (NotificationManager) getSystemService(android.app.Service
                .NOTIFICATION_SERVICE);
        notificationManager.cancel(MESSAGE_NOTIFICATION_ID);
    }

    @Override
    public void clearAddContactRequestNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(android.app.Service
                .NOTIFICATION_SERVICE);
        notificationManager.cancel(NEW_FRIEND_REQ_NOTIFICATION_ID);
    }

    @Override
    public void clearNewContactNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(android.app.Service
                .NOTIFICATION_SERVICE);
        notificationManager.cancel(ACCEPT_NOTIFICATION_ID);
    }

    /**
     * Replacing the reference and sending the broadcast both happen under the lock, so a receiver
     * that calls getSmsItems sees this list or a newer one.
     */
    private synchronized void setChatRoomList(List<SmsFragment.ChatRoomItem> list) {
        chatRoomList = list;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(CHAT_LIST_UPDATED_ACTION));
    }

    /**
     * Both counts are written together under the lock, so a reader never sees one count new and
     * the other old.
     */
    private synchronized void setUnreadCounts(int chatCount, int messageCount) {
        unreadChatCount = chatCount;
        unreadMessageCount = messageCount;
    }

    /**
     * Builds a list item for a one-to-one room, starting from the creation time; later
     * LastUpdateChanged events replace that time. The name and icon come from the peer's profile
     * afterwards. The callback changes this same object, which by then may already be in the
     * published list, and broadcasts so the screen redraws. If every participant is the current
     * user, the name stays unset.
     */
    private SmsFragment.ChatRoomItem buildSingleRoomItem(GroupRoom aisChatRoom, String selfJID) {
        final SmsFragment.ChatRoomItem item = new SmsFragment.ChatRoomItem();
        item.roomId = aisChatRoom.getRoomId();
        item.roomType = IM800ChatRoom.ChatRoomType.SUC;
        item.lastUpdateTime = aisChatRoom.getCreationTime();
        item.lastUpdateText = ChatMessageSummary.formatDate(this, item.lastUpdateTime);
        item.unreadCount = chatMessageManager.getRoomPendingCount(aisChatRoom.getRoomId());
        item.lastMessage = chatMessageManager.getMessage(aisChatRoom.getRoomId());
        if (item.lastMessage != null) {
            item.lastMessageSummary = ChatMessageSummary.getRoomMessageSummary(this, IM800ChatRoom.ChatRoomType.SUC, null, item.lastMessage);
        }

        // the peer is the first participant that is not the current user
        String peerJID = null;
        List<GroupMember> members = singleChatRoomManager.getParticipants(aisChatRoom.getRoomId());
        for (GroupMember member : members) {
            if (!member.getJid().equals(selfJID)) {
                peerJID = member.getJid();
                break;
            }
        }

        if (peerJID != null) {
            FindInfoUtils.loadProfile(peerJID, new ResultCallback<IM800UserProfile>() {
                @Override
                public void onResult(IM800UserProfile result) {
                    if (result != null) {
                        item.displayName = result.getName();
                        item.iconUrl = result.getProfileImageURL();
                        LocalBroadcastManager.getInstance(AppM800Service.this).sendBroadcast(new Intent(CHAT_LIST_UPDATED_ACTION));
                    }
                }
            });
        }

        return item;
    }

    /**
     * Any exception while reading the room makes this return null, and both callers skip null
     * items. The name is the room subject and the icon is the local thumbnail path, when one
     * exists.
     */
    private SmsFragment.ChatRoomItem buildMultiRoomItem(MultiUserChatRoom aisMUC, String selfJID) {
        final SmsFragment.ChatRoomItem item = new SmsFragment.ChatRoomItem();
        try{
            item.roomId = aisMUC.getRoomId();
            item.roomType = IM800ChatRoom.ChatRoomType.MUC;
            item.hasLeft = aisMUC.isPublic();
            item.lastUpdateTime = aisMUC.getCreationTime();
            item.lastUpdateText = ChatMessageSummary.formatDate(this, item.lastUpdateTime);
            item.unreadCount = chatMessageManager.getRoomPendingCount(aisMUC.getRoomId());

            item.lastMessage = chatMessageManager.getMessage(aisMUC.getRoomId());
            if (item.lastMessage != null) {
                // The summary needs the sender's name, so it is filled in only when the profile
                // lookup answers, with a null name if none is found. No broadcast follows, so the
                // summary shows on the next redraw.
                FindInfoUtils.loadProfile(item.lastMessage.getSenderId(), new ResultCallback<IM800UserProfile>() {
                    @Override
                    public void onResult(IM800UserProfile result) {
                        String senderName = null;
                        if (result != null) {
                            senderName = result.getName();
                        }
                        item.lastMessageSummary = ChatMessageSummary.getRoomMessageSummary(AppM800Service.this, IM800ChatRoom
                                .ChatRoomType.MUC, senderName, item.lastMessage);
                    }
                });
            }

            item.displayName = aisMUC.getSubject();
            File iconFile = aisMUC.getThumbnailFile();
            if (iconFile != null) {
                item.iconUrl = iconFile.getAbsolutePath();
            }
        }catch (Exception e){
            LogUtils.logException(e);
            return null;
        }

        return item;
    }

    /**
     * Returns null both when there is no system room and when it has no last message, so an empty
     * system room is never listed. LoadChatListTask does not call this; the system item enters the
     * list only through ChatRoomCreated or LastUpdateChanged events.
     */
    private SmsFragment.ChatRoomItem buildSystemRoomItem() {
        IM800ChatRoom room = systemChatRoomManager.getChatRoom();
        SmsFragment.ChatRoomItem item = null;
        if (room != null) {
            item = new SmsFragment.ChatRoomItem();
            item.roomId = room.getRoomId();
            item.roomType = IM800ChatRoom.ChatRoomType.SYSTEM;
            item.lastUpdateTime = room.getCreationTime();
            item.lastUpdateText = ChatMessageSummary.formatDate(this, item.lastUpdateTime);
            item.unreadCount = chatMessageManager.getRoomPendingCount(room.getRoomId());
            item.lastMessage = chatMessageManager.getMessage(room.getRoomId());
            if (item.lastMessage != null) {
                item.lastMessageSummary = ChatMessageSummary.getRoomMessageSummary(this, IM800ChatRoom.ChatRoomType.SYSTEM, null,
                        item.lastMessage);
                item.displayName = getString(R.string.system_team_name);
            } else {
                item = null;
            }
        } else {
            Log.d(LOG_TAG, "systemChatRoom is null, SystemChatRoomID():" + systemChatRoomManager.getRoomId());
        }
        return item;
    }

    /**
     * SMS items always start with an unread count of 0. The display name is the first participant
     * whose JID differs from the user name; TextUtils.equals treats two nulls as equal and handles
     * null without throwing.
     */
    private SmsFragment.ChatRoomItem buildSmsRoomItem(IM800ChatRoom room, String selfUsername) {
        final SmsFragment.ChatRoomItem item = new SmsFragment.ChatRoomItem();
        item.roomId = room.getRoomId();
        item.roomType = IM800ChatRoom.ChatRoomType.SMS;
        item.lastUpdateTime = room.getCreationTime();
        item.lastUpdateText = ChatMessageSummary.formatDate(this, item.lastUpdateTime);
        item.unreadCount = 0;
        item.lastMessage = chatMessageManager.getMessage(item.roomId);
        if (item.lastMessage != null) {
            item.lastMessageSummary = ChatMessageSummary.getRoomMessageSummary(this, IM800ChatRoom.ChatRoomType.SMS, null,
                    item.lastMessage);
        }
        List<RoomMember> members = smsChatRoomManager.getParticipants(item.roomId);
        for (RoomMember member : members) {
            if (!TextUtils.equals(selfUsername, member.getJid())) {
                item.displayName = member.getJid();
                break;
            }
        }

        return item;
    }

    /**
     * One value for each kind of list change; ChatListUpdateTask.run has one switch case for each.
     */
    private static enum UpdateChatListEvent {
        ChatRoomNameChanged,
        ChatRoomIconChanged,
        ChatRoomCreated,
        ChatRoomRemoved,
        ChatRoomLastUpdateChanged,
        ChatRoomMarkedAsRead,
        ChatRoomLeave,
        ChatRoomJoin,
    }

    /**
     * Carries one list event. The payload depends on the event: a Date for
     * ChatRoomLastUpdateChanged, the name String for ChatRoomNameChanged, the participant for
     * ChatRoomJoin, and null for the others.
     */
    private class ChatListUpdateTask implements Runnable {
        private UpdateChatListEvent event;
        private IM800ChatRoom.ChatRoomType roomType;
        private String roomID;
        private Object payload;


        private ChatListUpdateTask(UpdateChatListEvent event, IM800ChatRoom.ChatRoomType roomType, String roomID, Object
                payload) {
            this.event = event;
            this.roomType = roomType;
            this.roomID = roomID;
            this.payload = payload;
        }

        /**
         * Edits a copy of the list, and the three flags decide what happens at the end. If nothing
         * matched, the list is not republished and no broadcast is sent.
         */
        @Override
        public void run() {
            boolean chatListChanged = false;
            boolean needSort = false;
            boolean unreadCountChanged = false;
            // Only the list is copied, not the items, so a field change such as unreadCount is
            // visible in the published list at once; adding, removing and sorting take effect only
            // when the copy is published.
            List<SmsFragment.ChatRoomItem> chatItems = new ArrayList<>(getSmsItems());
            SmsFragment.ChatRoomItem item;
            String selfJID = sdk.getUserJID();
            String selfUsername = sdk.getUsername();

            switch (event) {
                case ChatRoomCreated:
                    // An existing entry for the room is removed first, so a repeated creation
                    // event replaces the item rather than listing the room twice.
                    item = findRoomItem(chatItems);
                    if (item != null) {
                        chatItems.remove(item);
                        chatListChanged = true;
                    }
                    if (roomType == IM800ChatRoom.ChatRoomType.MUC) {
                        MultiUserChatRoom room = multiChatRoomManager.getRoom(roomID);
                        item = buildMultiRoomItem(room, selfJID);
                        if (item != null) {
                            chatItems.add(item);
                            chatListChanged = true;
                            needSort = true;
                        }
                    } else if (roomType == IM800ChatRoom.ChatRoomType.SUC) {
                        GroupRoom room = singleChatRoomManager.getRoom(roomID);
                        chatItems.add(buildSingleRoomItem(room, selfJID));
                        chatListChanged = true;
                        needSort = true;
                    } else if (roomType == IM800ChatRoom.ChatRoomType.SYSTEM) {
                        item = buildSystemRoomItem();
                        if (item != null) {
                            chatItems.add(item);
                            chatListChanged = true;
                            needSort = true;
                        }
                    } else if (roomType == IM800ChatRoom.ChatRoomType.SMS) {
                        IM800ChatRoom room = smsChatRoomManager.getRoom(roomID);
                        chatItems.add(buildSmsRoomItem(room, selfUsername));
                        chatListChanged = true;
                        needSort = true;
                    }
                    break;
                case ChatRoomMarkedAsRead:
                    item = findRoomItem(chatItems);
                    if (item != null) {
                        item.unreadCount = 0;
                        chatListChanged = true;
                        unreadCountChanged = true;
                    }
                    break;
                case ChatRoomNameChanged:
                    item = findRoomItem(chatItems);
                    if (item != null) {
                        // The name is applied only for MUC rooms, but any matching item still sets
                        // chatListChanged, so other room types just trigger a republish.
                        if (roomType == IM800ChatRoom.ChatRoomType.MUC) {
                            item.displayName = (String) payload;
                        }
                        chatListChanged = true;
                    }
                    break;
                case ChatRoomIconChanged:
                    item = findRoomItem(chatItems);
                    if (item != null) {
                        if (roomType == IM800ChatRoom.ChatRoomType.MUC) {
                            // Takes the room's cached icon file from the multi-user manager; when
                            // there is none, the icon URL is cleared so the list stops showing the
                            // old one.
                            File iconPath = M800SDK.getInstance().getMultiUserChatRoomManager().getCachedFile(roomID,
                                    true);
                            if (iconPath != null) {
                                item.iconUrl = iconPath.getAbsolutePath();
                            } else {
                                item.iconUrl = null;
                            }
                        }
                        chatListChanged = true;
                    }
                    break;
                // For a listed room, this refreshes the time, unread count, last message and
                // summary. For a MUC sender the name comes from a local, synchronous lookup, not
                // the asynchronous one the builders use. A room that is not yet listed is added
                // only if it is the system room or a SUC room; unlisted MUC and SMS rooms are
                // ignored.
                case ChatRoomLastUpdateChanged:
                    item = findRoomItem(chatItems);
                    if (item != null) {
                        item.lastUpdateTime = (Date) payload;
                        item.lastUpdateText = ChatMessageSummary.formatDate(AppM800Service.this, item.lastUpdateTime);
                        item.unreadCount = chatMessageManager.getRoomPendingCount(item.roomId);
                        item.lastMessage = chatMessageManager.getMessage(roomID);
                        if (item.lastMessage != null) {
                            String senderName = null;
                            if (roomType == IM800ChatRoom.ChatRoomType.MUC) {
                                String senderJID = item.lastMessage.getSenderId();
                                IM800UserProfile user = findUserManager.findM800UserByJIDFromLocal(senderJID);
                                if (user != null) {
                                    senderName = user.getName();
                                }
                            }
                            item.lastMessageSummary = ChatMessageSummary.getRoomMessageSummary(AppM800Service.this,
                                    roomType,
                                    senderName,
                                    item.lastMessage);
                        }
                        chatListChanged = true;
                        needSort = true;
                        unreadCountChanged = true;
                    } else {
                        // The system room ID is checked before the room type, so the system room
                        // is matched by its ID whatever type the event carries.
                        if (TextUtils.equals(roomID, systemChatRoomManager.getRoomId())) {
                            item = buildSystemRoomItem();
                            if (item != null) {
                                chatItems.add(item);
                                chatListChanged = true;
                                needSort = true;
                            }
                        } else if (roomType == IM800ChatRoom.ChatRoomType.SUC) {
                            GroupRoom room = singleChatRoomManager.getRoom(roomID);
                            chatItems.add(buildSingleRoomItem(room, selfJID));
                            chatListChanged = true;
                            needSort = true;
                        }
                    }
                    break;
                case ChatRoomRemoved:
                    item = findRoomItem(chatItems);
                    if (item != null) {
                        chatItems.remove(item);
                        chatListChanged = true;
                    }
                    break;
                // Leaving keeps the room in the list and only marks it; ChatRoomRemoved is the
                // event that deletes the item.
                case ChatRoomLeave:
                    item = findRoomItem(chatItems);
                    if (item != null) {
                        item.hasLeft = true;
                        chatListChanged = true;
                    }
                    break;
                case ChatRoomJoin:
                    item = findRoomItem(chatItems);
                    // Clears hasLeft only when the joining participant's member ID equals the
                    // user's own JID; other members joining change nothing.
                    if (item != null && payload instanceof IM800MultiUserChatRoomParticipant) {
                        if (TextUtils.equals(((IM800MultiUserChatRoomParticipant) payload).getMemberId(), selfJID)) {
                            item.hasLeft = false;
                            chatListChanged = true;
                        }
                    }
                    break;
            }

            // The list is sorted only when an item was added or its time changed. Unread totals
            // are fetched again only after MarkedAsRead or a LastUpdateChanged on a listed room.
            // Publishing last sends the broadcast that carries every change.
            if (chatListChanged) {
                if (needSort) {
                    Collections.sort(chatItems, chatListComparator);
                }

                if (unreadCountChanged) {
                    setUnreadCounts(chatMessageManager.getUnreadCount(), chatMessageManager.getMessageCount());
                }
                setChatRoomList(chatItems);
            }
        }

        /**
         * Returns the first item whose roomId equals this task's roomID, or null when there is
         * none; every item must have a non-null roomId.
         */
        private SmsFragment.ChatRoomItem findRoomItem(List<SmsFragment.ChatRoomItem> list) {
            SmsFragment.ChatRoomItem item = null;
            for (SmsFragment.ChatRoomItem candidate : list) {
                if (candidate.roomId.equals(roomID)) {
                    item = candidate;
                    break;
                }
            }
            return item;
        }
    }

    /**
     * Rebuilds the whole list from the managers: single-user rooms, then multi-user rooms without
     * failed builds, then SMS rooms. It then stores the counts, sorts once and publishes. The room
     * listeners are attached only after that, so event tasks always find a list to edit.
     */
    private class LoadChatListTask implements Runnable {
        @Override
        public void run() {
            String selfJID = sdk.getUserJID();
            String selfUsername = sdk.getUsername();
            List<SmsFragment.ChatRoomItem> chatItems = new ArrayList<>();

            List<GroupRoom> singleRoomList = singleChatRoomManager.getAllRooms();
            for (GroupRoom room : singleRoomList) {
                chatItems.add(buildSingleRoomItem(room, selfJID));
            }

            List<MultiUserChatRoom> mucList = multiChatRoomManager.getRooms();
            for (MultiUserChatRoom muc : mucList) {
                SmsFragment.ChatRoomItem item = buildMultiRoomItem(muc, selfJID);
                if (item != null) {
                    chatItems.add(item);
                }
            }

            List<IM800ChatRoom> smsRoomList = smsChatRoomManager.getAllRooms();
            for (IM800ChatRoom room : smsRoomList) {
                chatItems.add(buildSmsRoomItem(room, selfUsername));
            }

            setUnreadCounts(chatMessageManager.getUnreadCount(), chatMessageManager.getMessageCount());
            Collections.sort(chatItems, chatListComparator);
            setChatRoomList(chatItems);

            // The executor can be shut down while this task is still running; returning here keeps
            // listeners that onDestroy already removed from being added again.
            if (updateExecutor.isShutdown()) {
                return;
            }
            singleChatRoomManager.addListener(singleRoomListener);
            multiChatRoomManager.addListener(multiRoomListener);
            systemChatRoomManager.addListener(systemRoomListener);
            smsChatRoomManager.addListener(smsRoomListener);
        }
    }

    @Override
    public void onClientInfo(M800Client m800Client, Bundle bundle) {
        try {
            // The configuration is handed back only when present; the hold tone is only logged,
            // while a ringback file also calls setPushEnabled(true). Exceptions are caught and logged.
            M800ClientConfiguration configuration = m800Client.getConfiguration();
            if (configuration != null) {
                File holdTone = BaseApplication.getInstance().getHoldToneFile();
                if (holdTone != null) {
                    String pathName = holdTone.getAbsolutePath();
                    Log.d(LOG_TAG, "The path of hold tone:" + pathName);

                }
                File ringbackTone = BaseApplication.getInstance().getRingBackToneFile();
                if (ringbackTone != null) {
                    String pathName = ringbackTone.getAbsolutePath();
                    Log.d(LOG_TAG, "The path of ringback tone:" + pathName);
                    configuration.setPushEnabled(true);
                }

                // The configuration is passed back to configure even when neither tone file
                // exists.
                m800Client.configure(configuration);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error in onClientInitialized", e);
        }
    }

    @Override
    public void onNotification(M800Client m800Client, Bundle bundle) {

    }

    @Override
    public void onClientStatus(M800Client m800Client, int status, Bundle bundle) {

    }

    @Override
    public void onPushReceived(M800Client m800Client, Bundle bundle) {

    }

    /**
     * The "jid" extra is the caller, with "@" and the display name added when there is one: caller
     * "123" with display name "abc" gives "123@abc". The callee goes in the "callID" extra.
     * FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
     */
    @Override
    public void onIncomingCall(M800Client m800Client, IncomingCall incomingCall, StringMap stringMap) {
        Log.i(LOG_TAG, "onIncomingCall");
        String jid = incomingCall.getCaller();
        if (!TextUtils.isEmpty(incomingCall.getDisplayName())) {
            jid += "@" + incomingCall.getDisplayName();
        }

        Intent intent = new Intent();
        intent.putExtra("jid", jid);
        intent.putExtra("callID", incomingCall.getCallee());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(getApplicationContext(), VoicActivity.class);
        getApplicationContext().startActivity(intent);
    }

    /**
     * Only logs the event fields; nothing else reacts to client events.
     */
    @Override
    public void onClientEvent(M800Client m800Client, long opaque, long recvTime, short errCode, boolean isTimeout) {
        Log.i(LOG_TAG, "opaque:" + opaque + " responseTime:" + recvTime + " responseCode:" + errCode +
                " isTimeout:" + isTimeout);
    }

    /**
     * Only messages with status IncomingUnread are acted on. The notification needs the app to be
     * in the background and the "new_message" setting on; vibration and sound follow the rules
     * noted further down.
     */
    @Override
    public void onMessageReceived(IM800ChatMessage message) {
        LogUtils.info("" + message.getContentType());
        if (message.getStatus() == IM800ChatMessage.Status.IncomingUnread) {
            if (!ShakeVoiceUtils.isRunningForeground(getApplicationContext())) {
                if (SpHelper.getBoolean2(this, "set_config", "new_message", true)) {
                    final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext()).setPriority(NotificationCompat.PRIORITY_DEFAULT).setAutoCancel(true)
                            .setSmallIcon(R.mipmap.ic_launcher);
                    // Rooms whose ID contains "@" + the carrier domain (single-user rooms are keyed by the
                    // peer's JID) get type 0 and a name from the
                    // sender's profile; all others get type 1 and a name from the multi-user room
                    // manager. ChatActivity receives this type.
                    final boolean isSUC = message.getRoomId().contains("@" + M800SDK.getInstance().getCarrier());
                    final int type;
                    if (isSUC) {
                        type = 0;
                    } else {
                        type = 1;
                    }
                    // Text messages show their own text; other kinds show the summary text from
                    // ChatMessageSummary.
                    String msg = null;
                    if (message instanceof ContentChatMessage) {
                        ContentChatMessage contentMsg = (ContentChatMessage) message;
                        msg = contentMsg.getText();
                    } else {
                        msg = ChatMessageSummary.getMessageSummary(message);
                    }
                    // For single-user rooms the title and a post under MESSAGE_NOTIFICATION_ID
                    // happen in the profile callback, and only when a profile comes back and
                    // previews are enabled.
                    if (isSUC) {
                        FindInfoUtils.loadProfile(message.getSenderId(), new ResultCallback<IM800UserProfile>() {
                            @Override
                            public void onResult(IM800UserProfile result) {
                                if (result != null && SpHelper.getBoolean2(AppM800Service.this, "set_config", "show_preview", true)) {
                                    builder.setContentTitle(result.getName()).setSmallIcon(R.mipmap.ic_launcher);
                                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                                            .notify(MESSAGE_NOTIFICATION_ID, builder.build());
                                }
                            }
                        });
                    } else {
                        builder.setContentTitle(M800SDK.getInstance().getMultiUserChatRoomManager().getRoom(message.getRoomId())
                                .getSubject()).setSmallIcon(R.mipmap.ic_launcher).build();
                    }
                    // With previews off, the title and text are replaced by a generic prompt and
                    // an empty text, so the notification does not show the sender or the content.
                    if (SpHelper.getBoolean2(this, "set_config", "show_preview", true)) {
                        builder.setContentText(msg);
                    } else {
                        builder.setContentTitle("您收到一条新消息").setContentText("");
                    }
                    // The extras are set after the intents are placed in the array, but the array
                    // holds the same objects, so ChatActivity receives "RoomID" and "type".
                    // HomeActivity sits below it on the back stack.
                    final Intent chat = new Intent(getApplicationContext(), ChatActivity.class);
                    Intent home = new Intent(getApplicationContext(), HomeActivity.class);
                    chat.putExtra("RoomID", message.getRoomId());
                    Intent[] intentArray = new Intent[]{home, chat};
                    chat.putExtra("type", type);

                    builder.setContentIntent(PendingIntent.getActivities(getApplicationContext(), 0, intentArray,
                            PendingIntent.FLAG_UPDATE_CURRENT));
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context
                            .NOTIFICATION_SERVICE);
                    notificationManager.notify(MESSAGE_NOTIFICATION_ID, builder.build());
                }
            }
            // Vibration and sound skip the foreground check above and depend only on their
            // settings and on multiChatRoomManager.isOpen(roomID) being false.
            String roomID = message.getRoomId();
            boolean isInOpenMUC = multiChatRoomManager.isOpen(roomID);
            if (SpHelper.getBoolean2(this, "set_config", "vibration_new_message", true)) {
                if (!isInOpenMUC) {
                    ShakeVoiceUtils.shake(getApplicationContext());
                }
            }
            if (SpHelper.getBoolean2(this, "set_config", "sound_new_message", true)) {
                if (!isInOpenMUC) {
                    ShakeVoiceUtils.voice(getApplicationContext());
                }
            }
        }
    }

    @Override
    public void onMessageUpdated(IM800ChatMessage message) {

    }

    /**
     * Takes its duration and tick interval in seconds and turns them into milliseconds for
     * CountDownTimer; callback is the listener that receives the remaining time and may be null.
     */
    private class HoldTimer extends CountDownTimer {
        private ViewEphemeralActivity.TtlListener callback;
        private String messageId;

        public HoldTimer(long millisInFuture, long countDownInterval, String messageId) {
            // A ttl of 10 with interval 1 becomes a 10000 ms countdown that ticks every 1000 ms.
            super(millisInFuture * 1000, countDownInterval * 1000);
            this.messageId = messageId;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division turns the remaining time back into whole seconds, rounding down:
            // 4999 ms gives 4.
            millisUntilFinished /= 1000;
            if (callback != null) {
                callback.onTtlChanged(millisUntilFinished);
            }
            // Stores the remaining seconds through setRoomMuted under the message ID on every
            // tick.
            chatMessageManager.setRoomMuted(messageId, (int) millisUntilFinished);
        }

        /**
         * At the end, the listener gets 0, a stored value of 0 is written, and the message is
         * deleted.
         */
        @Override
        public void onFinish() {
            if (callback != null) {
                callback.onTtlChanged(0);
            }

            chatMessageManager.setRoomMuted(messageId, 0);
            chatMessageManager.deleteMessage(messageId);
            // Removing the whole state also drops the registered listener, so a later countdown
            // for this message needs a fresh registerTtlListener.
            holdTimers.remove(messageId);
        }
    }

    /**
     * Holds a message's listener and timer together, because a listener can be registered before
     * the countdown starts and must be handed to the timer once it exists.
     */
    private class EphemeralState {
        private ViewEphemeralActivity.TtlListener callback;
        private HoldTimer timer;
    }

    /**
     * Keyed by message ID; written from the binder-facing methods and from the timer's onFinish,
     * hence a concurrent map.
     */
    private Map<String, EphemeralState> holdTimers;

    @Override
    public void onRoomEvent(String roomID, Bundle bundle) {

    }
    /**
     * Only the first call for a message starts a timer; while one exists, later calls with another
     * ttl leave it running unchanged.
     */
    @Override
    public void startCountDown(String messageId, long ttlInSeconds) {
        EphemeralState state = holdTimers.get(messageId);
        if (state == null) {
            state = new EphemeralState();
            state.timer = new HoldTimer(ttlInSeconds, 1, messageId);
            holdTimers.put(messageId, state);
            state.timer.start();
        } else if (state.timer == null) {
            state.timer = new HoldTimer(ttlInSeconds, 1, messageId);
            state.timer.start();
        }
        // Copies the stored listener onto the timer in every branch, so the countdown reports to
        // it whether registration came before or after the start.
        state.timer.callback = state.callback;
    }

    /**
     * Creates the message's state if needed and replaces any listener stored earlier, passing the
     * new one to a running timer as well.
     */
    @Override
    public void registerTtlListener(String messageId, ViewEphemeralActivity.TtlListener listener) {
        EphemeralState state = holdTimers.get(messageId);
        if (state == null) {
            state = new EphemeralState();
            holdTimers.put(messageId, state);
        }
        state.callback = listener;
        if (state.timer != null) {
            state.timer.callback = state.callback;
        }
    }

    /**
     * Detaches the listener only; the timer keeps running and the state stays in the map, so the
     * countdown still ends by deleting the message.
     */
    @Override
    public void releaseMessage(String messageId) {
        EphemeralState state = holdTimers.get(messageId);
        if (state != null) {
            state.callback = null;
            if (state.timer != null) {
                state.timer.callback = null;
            }
        }
    }

    /**
     * Handed out by onBind; a client in the same process gets the service instance through
     * getService.
     */
    public class LocalBinder extends Binder {
        public AppM800Service getService() {
            return AppM800Service.this;
        }
    }
}
