package cn.com.jallatec.xiaoka.chatcore;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.elvavo.database.ElvavoDatabase;
import com.elvavo.management.messages.dto.MUMSApplicationProvisionalInformation;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.ContentChatMessage;
import com.m800.sdk.chat.M800MessageLocation;

import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cn.com.jallatec.xiaoka.communicate.service.AppM800Service;
import cn.com.jallatec.xiaoka.util.LoginUtil;

/**
 * What the chat-core tests share: waiting for the app's start (the SDK is configured on a
 * background thread), the bound chat service, and a text message as the SDK hands one over.
 */
public final class Chat {
    static final String CARRIER = "jallatec.m800-api.com";
    /** The user's PIN, as the sign-up's provisioning hands it out (lower case). */
    static final String PIN = "ab12cd";

    private Chat() {
    }

    /** Runs the main looper until the condition holds (at most ten seconds). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** The app's start has configured the SDK. */
    static M800SDK sdk() throws Exception {
        waitFor(() -> M800SDK.getInstance() != null);
        return M800SDK.getInstance();
    }

    /**
     * A user who has signed up to the messaging service and logged in to the app, as sign-up and
     * LoginUtil.recordLoginSuccess store them.
     */
    static void signIn(String phone) throws Exception {
        sdk();
        ElvavoDatabase.UserSettings.currentUser.setString("+86" + phone + "@" + CARRIER);
        ElvavoDatabase.UserSettings.setToken("token");
        ElvavoDatabase.UserSettings.setPassword("secret");
        MUMSApplicationProvisionalInformation provision = new MUMSApplicationProvisionalInformation();
        provision.setAttributes(Collections.singletonList(new MUMSAttribute("com.elvavo.user.pin", PIN)));
        ElvavoDatabase.ServerSettings.saveProvisionInfo(provision);
        LoginUtil.recordLoginSuccess(RuntimeEnvironment.getApplication(), phone, "mark");
    }

    /** The chat service, bound as the app's screens bind it. */
    static AppM800Service service() throws Exception {
        sdk();
        final AppM800Service[] bound = new AppM800Service[1];
        Application app = RuntimeEnvironment.getApplication();
        app.bindService(new Intent(app, AppM800Service.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((AppM800Service.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        waitFor(() -> bound[0] != null);
        loaded(bound[0]);
        return bound[0];
    }

    /**
     * Waits for the service's first list load on its own thread: the load hands the room
     * listeners to the SDK only after it has published the list, and a room event before that is
     * not heard.
     */
    public static void loaded(AppM800Service service) throws Exception {
        java.lang.reflect.Field executor = AppM800Service.class.getDeclaredField("updateExecutor");
        executor.setAccessible(true);
        ((java.util.concurrent.ExecutorService) executor.get(service)).submit(() -> { }).get(20, TimeUnit.SECONDS);
    }

    /** Forgets the rooms and messages a test left in the SDK's database and caches, and the login. */
    static void forget() throws Exception {
        com.elvavo.database.AppDatabase.deleteAndRecreate(RuntimeEnvironment.getApplication(), true);
        java.lang.reflect.Field provision = ElvavoDatabase.ServerSettings.class.getDeclaredField("provisionInfo");
        provision.setAccessible(true);
        provision.set(null, null);
        com.elvavo.database.ChatMessageRecord.outgoingMessageIds.clear();
        com.elvavo.chat.ElvavoChatRoom.ROOMS_BY_ID.clear();
        com.elvavo.chat.ElvavoMessage.messageCache.clear();
        LoginUtil.clearLoginRecord();
    }

    /** A text message of a room, as IM800ChatMessageManager delivers it. */
    static ContentChatMessage text(final String roomId, final String sender, final ContentChatMessage.Direction direction,
                                   final ContentChatMessage.Status status, final String text) {
        final Date date = new Date();
        return new ContentChatMessage() {
            @Override public String getText() { return text; }
            @Override public String getMessageId() { return "m-" + text.hashCode(); }
            @Override public void applyExtras(Bundle extras) { }
            @Override public String getSenderId() { return sender; }
            @Override public String getRoomId() { return roomId; }
            @Override public Direction getDirection() { return direction; }
            @Override public Date getDate() { return date; }
            @Override public Status getStatus() { return status; }
            @Override public String getBody() { return text; }
            @Override public ContentType getContentType() { return ContentType.Text; }
            @Override public M800MessageLocation getLocation() { return null; }
        };
    }
}
