/*
 * Runs the backend's im requests made through ChatHistoryApi against a backend that is started
 * once for the class and stopped after it. Every reply goes through answer, which decrypts it and
 * fails the test unless its status is "0", so a test only reads "data" from accepted replies. The
 * first test saves three chat lines, pages them back newest first and then clears them. The second
 * sends a friend request and agrees to it.
 */
package cn.com.jallatec.xiaoka.chatcore;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import cn.com.jallatec.xiaoka.communicate.utils.ChatHistoryApi;
import cn.com.jallatec.xiaoka.sign.JallatecSign;

/** The backend's im requests: the assistant chat's records, and friend requests. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ChatHistoryApiTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    @AfterClass
    public static void stopBackend() {
        Backend.stop();
    }

    /**
     * Decrypts the reply and asserts status "0", with the reply's message as the failure text so a
     * refused request shows the server's reason. Returns the whole decrypted map so the caller can
     * read "data".
     */
    private static Map<String, Object> answer(String reply) {
        Map<String, Object> answer = JallatecSign.decryptResponse(reply);
        assertEquals(String.valueOf(answer.get("message")), "0", answer.get("status"));
        return answer;
    }

    @Test
    public void theAssistantChatIsKeptPagedFromTheNewestAndCleared() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Chat.sdk();
        Backend.logIn(app, "13700000021");
        // as the assistant chat saves each line: its index, who spoke, text "0" or voice "1"
        answer(ChatHistoryApi.uploadChatRecord("me", "0", "me", "今天天气怎么样", "0", "0"));
        answer(ChatHistoryApi.uploadChatRecord("me", "1", "小咖", "晴，二十五度", "0", "0"));
        answer(ChatHistoryApi.uploadChatRecord("me", "2", "me", "/sdcard/iat.wav", "1", "1800"));

        // A page of two from offset 0 holds the two newest of the three lines, older first: index
        // 1's answer, then index 2's voice line. Offset 2 then holds only index 0.
        JSONArray page = (JSONArray) answer(ChatHistoryApi.getChatRecordPage(2, 0)).get("data");
        assertEquals(2, page.length());
        JSONObject older = page.getJSONObject(0);
        assertEquals("小咖", older.getString("chatusername"));
        assertEquals("晴，二十五度", older.getString("chatcontent"));
        JSONObject voice = page.getJSONObject(1);
        assertEquals("1", voice.getString("chatcontenttype"));
        assertEquals("1800", voice.getString("chatvoicelength"));
        page = (JSONArray) answer(ChatHistoryApi.getChatRecordPage(2, 2)).get("data");
        assertEquals(1, page.length());
        assertEquals("今天天气怎么样", page.getJSONObject(0).getString("chatcontent"));

        answer(ChatHistoryApi.deleteChatRecords());
        assertEquals(0, ((JSONArray) answer(ChatHistoryApi.getChatRecordPage(10, 0)).get("data")).length());
    }

    @Test
    public void aFriendRequestIsRecordedAndItsAnswerFollowsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Chat.sdk();
        Backend.logIn(app, "13700000022");
        String me = "+8613700000022@" + Chat.CARRIER;
        String friend = "+8613700000023@" + Chat.CARRIER;
        // The new request carries state "0". Agreeing for the same pair turns it to state "1" and
        // keeps the requester as fromJid.
        JSONObject request = (JSONObject) answer(ChatHistoryApi.sendFriendRequest(me, friend)).get("data");
        assertEquals("0", request.getString("state"));
        JSONObject accepted = (JSONObject) answer(ChatHistoryApi.agreeFriendRequest(me, friend)).get("data");
        assertEquals(me, accepted.getString("fromJid"));
        assertEquals("1", accepted.getString("state"));
    }
}
