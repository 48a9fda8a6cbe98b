package cn.com.jallatec.xiaoka.chatcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.ContentChatMessage;
import com.m800.sdk.chat.FileChatMessage;
import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.M800ChatRoomError;
import com.m800.sdk.chat.M800MessageLocation;
import com.m800.sdk.chat.group.GroupRoomRegistry;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.adapter.ChatAdapter;
import cn.com.jallatec.xiaoka.communicate.utils.EmojiManager;
import cn.com.jallatec.xiaoka.communicate.utils.VoicePlayerHelper;
import cn.com.jallatec.xiaoka.domain.ChatMsgEntity;
import cn.com.jallatec.xiaoka.music.service.AppAudioManager;

/** The chat screen's rows: each message in the bubble of its kind and side, with its menu; voice rows play. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ChatBubblesTest {
    /**
     * Bob's id in the number@carrier form; every message built here puts him in the room id BOB +
     * "(NATIVE)".
     */
    private static final String BOB = "+8613800000001@" + Chat.CARRIER;

    /**
     * The adapter reads the message and the showTime flag from this wrapper; showTime true makes
     * the row's v_time visible and false leaves it gone, as the first test checks.
     */
    private static ChatMsgEntity entity(IM800ChatMessage message, boolean showTime) {
        ChatMsgEntity entity = new ChatMsgEntity();
        entity.setIM800ChatMessage(message);
        entity.setShowTime(showTime);
        return entity;
    }

    @After
    public void tearDown() throws Exception {
        // The SDK's rooms, message caches and login are statics and database rows that outlive a
        // test, so they are emptied after each one.
        Chat.forget();
    }

    @Test
    public void aTextRowDrawsItsEmojiCodesAsPicturesOnItsSide() throws Exception {
        // A plain Activity run through setup() is enough to serve as the adapter's context, the
        // owner of its dialogs and the source of the clipboard service.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        Chat.sdk();
        // The emoji table has to be loaded before getView, or no code in the text could be turned
        // into a picture.
        EmojiManager.getInstance().loadEmojis(screen);
        ChatAdapter adapter = new ChatAdapter(screen, null, null, "me");
        // An incoming, read message with its time shown; the second row is an outgoing message
        // whose delivery failed, with its time hidden.
        adapter.add(entity(Chat.text(BOB + "(NATIVE)", BOB, IM800ChatMessage.Direction.Incoming,
                IM800ChatMessage.Status.IncomingRead, "好的[微笑][没有这个]"), true));
        adapter.add(entity(Chat.text(BOB + "(NATIVE)", "me", IM800ChatMessage.Direction.Outgoing,
                IM800ChatMessage.Status.OutgoingDeliveryFailed, "收到"), false));

        // A FrameLayout parent gives the inflated rows layout params; no view is passed for reuse,
        // so each call inflates a fresh row.
        View in = adapter.getView(0, null, new FrameLayout(screen));
        View out = adapter.getView(1, null, new FrameLayout(screen));
        // incoming and outgoing rows are different view types, so rows are never recycled across sides
        assertEquals(adapter.getItemViewType(0) + 1, adapter.getItemViewType(1));

        TextView text = (TextView) in.findViewById(R.id.tv_text_content);
        assertEquals("好的[微笑][没有这个]", text.getText().toString());
        // Of the two bracketed codes only one gets an ImageSpan, and the asserted text is
        // unchanged, so the span sits over the characters rather than replacing them.
        ImageSpan[] emojis = ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, emojis.length);
        // The span starts at index 2, right after the two leading characters, so it covers the
        // first bracketed code.
        assertEquals(2, ((Spanned) text.getText()).getSpanStart(emojis[0]));
        assertEquals(View.VISIBLE, in.findViewById(R.id.v_time).getVisibility());
        assertEquals(View.GONE, in.findViewById(R.id.send_failure).getVisibility());

        assertEquals("收到", ((TextView) out.findViewById(R.id.tv_text_content)).getText().toString());
        assertEquals(View.GONE, out.findViewById(R.id.v_time).getVisibility());
        // The failure mark shows because the outgoing message's status is OutgoingDeliveryFailed;
        // the incoming row keeps it gone.
        assertEquals(View.VISIBLE, out.findViewById(R.id.send_failure).getVisibility());
    }

    @Test
    public void deletingFromTheLongPressMenuRemovesTheMessageAndItsRow() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        M800SDK sdk = Chat.sdk();
        // One-element array so the SDK's callback can hand the room id back to the test thread.
        final String[] room = new String[1];
        // The room loads asynchronously; only onSuccess records it, and waitFor then polls until
        // it is set.
        sdk.getSingleUserChatRoomManager().loadRoom(BOB, new GroupRoomRegistry.GroupRoomCallback() {
            @Override public void onSuccess(String roomId, String jid) { room[0] = roomId; }
            @Override public void onFailure(String roomId, M800ChatRoomError error, String description) { }
        });
        Chat.waitFor(() -> room[0] != null);
        sdk.getChatMessageManager().sendTextMessage(room[0], "要删掉的", null);
        // Sending is asynchronous too: this waits until the room reports a message, which the next
        // lines take as the sent one.
        Chat.waitFor(() -> sdk.getChatMessageManager().getMessage(room[0]) != null);
        final IM800ChatMessage sent = sdk.getChatMessageManager().getMessage(room[0]);
        assertEquals("要删掉的", ((ContentChatMessage) sent).getText());

        final List<Integer> removedRows = new ArrayList<>();
        // The listener's calls are recorded; the test expects the adapter to report the deleted
        // row's position here.
        ChatAdapter adapter = new ChatAdapter(screen, null, new ChatAdapter.OnBubbleClickListener() {
            @Override
            public void onBubbleClick(int position) {
                removedRows.add(position);
            }
        }, "me");
        adapter.add(entity(sent, false));
        View row = adapter.getView(0, null, new FrameLayout(screen));
        // A long press on the text bubble opens the row's menu as the latest dialog.
        row.findViewById(R.id.tv_text_content).performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.delete).performClick();

        // Exactly one report, for position 0, the only row.
        assertEquals("[0]", removedRows.toString());
        // The SDK deletes the stored message off the main thread, so the test polls until it can
        // no longer be found by id.
        Chat.waitFor(() -> sdk.getChatMessageManager().getMessageById(sent.getMessageId()) == null);
        assertNull(sdk.getChatMessageManager().getMessageById(sent.getMessageId()));
    }

    /** A voice message from Bob, as the SDK hands one over (its progress is the clip's seconds). */
    private static FileChatMessage voice(final String url, final float seconds) {
        // The Audio content type picks the voice bubble; the seconds come back as getProgress,
        // which the row shows as its length.
        return file(url, seconds, IM800ChatMessage.ContentType.Audio);
    }

    /** A file message from Bob of the given kind. */
    private static FileChatMessage file(final String url, final float seconds, final IM800ChatMessage.ContentType type) {
        final Date date = new Date();
        // Every message built here has the same id, name and size; only the URL, the progress and
        // the content type vary.
        return new FileChatMessage() {
            @Override public String getFileName() { return "clip.amr"; }
            @Override public String getFileUrl() { return url; }
            @Override public long getFileSize() { return 1024; }
            @Override public float getProgress() { return seconds; }
            @Override public String getMessageId() { return "voice-1"; }
            @Override public void applyExtras(Bundle extras) { }
            @Override public String getSenderId() { return BOB; }
            @Override public String getRoomId() { return BOB + "(NATIVE)"; }
            @Override public Direction getDirection() { return Direction.Incoming; }
            @Override public Date getDate() { return date; }
            @Override public Status getStatus() { return Status.IncomingRead; }
            @Override public String getBody() { return ""; }
            @Override public ContentType getContentType() { return type; }
            @Override public M800MessageLocation getLocation() { return null; }
        };
    }

    /** A message from Bob of the given kind whose payload is the text, with no location. */
    private static ContentChatMessage content(final IM800ChatMessage.ContentType type, final String text) {
        final ContentChatMessage message = Chat.text(BOB + "(NATIVE)", BOB, IM800ChatMessage.Direction.Incoming,
                IM800ChatMessage.Status.IncomingRead, text);
        // Every call except getContentType goes to the text message, so a Location or Json row
        // gets that text as its payload and a null location.
        return (ContentChatMessage) java.lang.reflect.Proxy.newProxyInstance(ContentChatMessage.class.getClassLoader(),
                new Class<?>[]{ContentChatMessage.class}, (proxy, method, args) ->
                        "getContentType".equals(method.getName()) ? type : method.invoke(message, args));
    }

    /** The radio is on: a live stream playing as the app's BROADCAST audio. */
    private static MediaPlayer radioOn() throws Exception {
        // The URL has no sound behind it; the player only needs to be playing so that pausing and
        // resuming it can be observed.
        MediaPlayer radio = new MediaPlayer();
        radio.setDataSource("http://radio.example/live");
        radio.prepare();
        radio.start();
        // Registered as BROADCAST, this player is the one the voice player pauses during a clip
        // and restarts after it.
        AppAudioManager.getInstance().setMusicMedia(AppAudioManager.AudioType.BROADCAST, radio);
        return radio;
    }

    @Test
    public void aVoiceRowPlaysItsClipOnATapWithTheRadioPausedUntilItEnds() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        Chat.sdk();
        String clip = "http://file.example/voice-1.amr";
        // the clip lasts seven seconds (its address serves nothing the test host could measure)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(7000, 0));
        MediaPlayer radio = radioOn();

        ChatAdapter adapter = new ChatAdapter(screen, null, null, "me");
        // Seven seconds of progress make the label 7'' as asserted below.
        adapter.add(entity(voice(clip, 7), false));
        View row = adapter.getView(0, null, new FrameLayout(screen));
        assertEquals("7\'\'", ((TextView) row.findViewById(R.id.tv_audio_content)).getText().toString());
        ImageView icon = (ImageView) row.findViewById(R.id.voice_gif_image);

        row.findViewById(R.id.send_audio).performClick();
        // The tap's preparation and start are posted to the main looper, so the queue is run
        // before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(VoicePlayerHelper.getInstance().isPlaying());
        assertTrue(((AnimationDrawable) icon.getBackground()).isRunning());
        assertFalse(radio.isPlaying());

        // Advancing the clock 8 seconds passes the 7000 ms clip, so its completion runs: playback
        // stops, the animation ends and the radio plays again.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        assertFalse(VoicePlayerHelper.getInstance().isPlaying());
        // After playback the icon's background is the still picture voice_left_three instead of
        // the running animation.
        assertEquals(R.mipmap.voice_left_three, shadowOf(icon.getBackground()).getCreatedFromResId());
        assertTrue(radio.isPlaying());
        // The radio's BROADCAST registration is cleared and its player released, so no later test
        // finds it playing.
        AppAudioManager.getInstance().clearMediaState(AppAudioManager.AudioType.BROADCAST);
        radio.release();
    }

    @Test
    public void aVoiceClipThatCannotBeReadStopsItsAnimationAndGivesTheRadioBack() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        Chat.sdk();
        String clip = "http://file.example/gone.amr";
        // Setting this data source throws the IOException, so playback fails before it starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource(clip), new java.io.IOException("unreachable"));
        MediaPlayer radio = radioOn();

        ChatAdapter adapter = new ChatAdapter(screen, null, null, "me");
        adapter.add(entity(voice(clip, 7), false));
        View row = adapter.getView(0, null, new FrameLayout(screen));
        ImageView icon = (ImageView) row.findViewById(R.id.voice_gif_image);
        row.findViewById(R.id.send_audio).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The failure ends playback, resets the icon to the still picture and restarts the radio,
        // as a completed clip does.
        assertFalse(VoicePlayerHelper.getInstance().isPlaying());
        assertEquals(R.mipmap.voice_left_three, shadowOf(icon.getBackground()).getCreatedFromResId());
        assertTrue(radio.isPlaying());
        AppAudioManager.getInstance().clearMediaState(AppAudioManager.AudioType.BROADCAST);
        radio.release();
    }

    @Test
    public void copyOnAFileRowPutsItsAddressOnTheClipboard() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        Chat.sdk();
        String url = "http://file.example/clip.mp4";
        ChatAdapter adapter = new ChatAdapter(screen, null, null, "me");
        // A Youtube file row shows its URL as the bubble's text.
        adapter.add(entity(file(url, 0, IM800ChatMessage.ContentType.Youtube), false));
        View row = adapter.getView(0, null, new FrameLayout(screen));
        assertEquals(url, ((TextView) row.findViewById(R.id.tv_text_content)).getText().toString());

        row.findViewById(R.id.tv_text_content).performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.copy).performClick();
        // Choosing copy closes the menu as well as filling the clipboard.
        assertFalse(menu.isShowing());
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                screen.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void copyOnAPictureRowClosesItsMenu() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        Chat.sdk();
        ChatAdapter adapter = new ChatAdapter(screen, null, null, "me");
        adapter.add(entity(file("http://file.example/a.jpg", 0, IM800ChatMessage.ContentType.Image), false));
        // A picture row takes its long press on the image view, not on a text view.
        adapter.getView(0, null, new FrameLayout(screen)).findViewById(R.id.tv_image_content).performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.copy).performClick();
        assertFalse(menu.isShowing());
    }

    @Test
    public void tapsOnALocationWithoutCoordinatesOrASystemImageWithoutALinkOpenNothing() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        Chat.sdk();
        ChatAdapter adapter = new ChatAdapter(screen, null, null, "me");
        // An empty Location payload has no coordinates; the Json row holds a text part and an
        // inline image part with no link.
        adapter.add(entity(content(IM800ChatMessage.ContentType.Location, ""), false));
        adapter.add(entity(content(IM800ChatMessage.ContentType.Json,
                "[[{\"type\":\"text\",\"content\":\"欢迎\"},{\"type\":\"image\",\"content\":\"data:image/png;base64,AAAA\"}]]"), false));

        adapter.getView(0, null, new FrameLayout(screen)).findViewById(R.id.tv_location).performClick();
        View system = adapter.getView(1, null, new FrameLayout(screen));
        assertEquals("欢迎", ((TextView) system.findViewById(R.id.tv_text_content)).getText().toString());
        system.findViewById(R.id.chat_system_image).performClick();
        // Neither tap started an activity: the screen's queue of started intents is empty.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
