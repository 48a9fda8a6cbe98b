/*
 * Builds the short preview strings shown for chat messages and rooms, using static methods that
 * share no state. getMessageSummary maps a message's content type to its text or to a fixed
 * bracketed label. getRoomMessageSummary does the same for a room's latest message, but parses
 * Json content into a SystemJsonBean and uses its message text. For a group room, when that
 * summary comes out empty and a sender name is given, it uses a sender-name string resource for
 * group events instead. formatDate hands non-null dates to DateUtils.formatChatTime.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import android.content.Context;
import android.text.TextUtils;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.Bean.SystemJsonBean;
import cn.com.jallatec.xiaoka.util.LogUtils;

import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.IM800ChatRoom;
import com.m800.sdk.chat.ContentChatMessage;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessageSummary {

    /**
     * Types outside the switch give null. Json gets a fixed placeholder, not its parsed text. Text
     * requires a ContentChatMessage.
     */
    public static String getMessageSummary(IM800ChatMessage message) {
        // Stays null for every type outside the switch, including all the group event types, so
        // callers must handle a null summary.
        String summary = null;
        switch (message.getContentType()) {
            case Text:
                ContentChatMessage contentMessage = (ContentChatMessage) message;
                summary = contentMessage.getText();
                break;
            case Image:
                summary = "[图片]";
                break;
            case Video:
                summary = "[视频]";
                break;
            case Audio:
                summary = "[语音]";
                break;
            case Ephemeral:
                summary = "[限时消息]";
                break;
            case Location:
                summary = "[位置]";
                break;
            case Json:
                summary = "some thing here";
                break;
            default:
                break;
        }

        return summary;
    }

    /**
     * The context and senderName are used only for the group-event fallback strings. A null
     * latestMessage returns null without reading any other argument.
     */
    public static String getRoomMessageSummary(Context context, IM800ChatRoom.ChatRoomType roomType, String senderName, IM800ChatMessage latestMessage) {
        String summary = null;
        if (latestMessage != null) {
            switch (latestMessage.getContentType()) {
                case Text:
                    ContentChatMessage contentMessage = (ContentChatMessage) latestMessage;
                    summary = contentMessage.getText();
                    break;
                case Image:
                    summary = "[图片]";
                    break;
                case Video:
                    summary = "[视频]";
                    break;
                case Audio:
                    summary = "[语音]";
                    break;
                case Ephemeral:
                    summary = "[限时消息]";
                    break;
                case Location:
                    summary = "[位置]";
                    break;
                case Json:
                    // Json content is cast to ContentChatMessage without a check. Its text is read
                    // as a JSON array of arrays, with each inner element an object that has a
                    // "type" and a "content".
                    String content = ((ContentChatMessage) latestMessage).getText();
                    if (null != content) {
                        final SystemJsonBean bean = new SystemJsonBean();
                        JSONArray jsonArray;
                        try {
                            jsonArray = new JSONArray(content);
                            // Example:
                            // [[{"type":"text","content":"Hi"},{"type":"link","content":{"href":"a.b"}}]]
                            // sets message "Hi" and link "a.b". A later entry of the same type
                            // overwrites an earlier one, so the last "text" entry wins, and
                            // unknown types are skipped.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONArray jsonArray1 = jsonArray.getJSONArray(i);

                                for (int j = 0; j < jsonArray1.length(); j++) {
                                    JSONObject jsonObject1 = jsonArray1.getJSONObject(j);
                                    String type = jsonObject1.getString("type");
                                    if ("text".equals(type)) {
                                        bean.setMessage(jsonObject1.getString("content"));
                                    } else if ("link".equals(type)) {
                                        JSONObject content1 = jsonObject1.getJSONObject("content");
                                        bean.setLink(content1.getString("href"));
                                    } else if ("image".equals(type)) {
                                        bean.setImageData(jsonObject1.getString("content"));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // A malformed element stops parsing at that point but keeps whatever
                            // the bean already holds, so a good first text entry still becomes the
                            // summary.
                            LogUtils.logException(e);
                        }
                        // Only the message text feeds the summary. Link and image entries are
                        // parsed but do not change it.
                        summary = bean.getMessage();
                    } else {
                        // Null content gives "" rather than null. TextUtils.isEmpty treats both
                        // alike, so the group fallback below can still apply.
                        summary = "";
                    }
                    break;
                default:
                    break;
            }

            // Group notifications only fill in an otherwise empty summary
            if (roomType == IM800ChatRoom.ChatRoomType.MUC && !TextUtils.isEmpty(senderName) && TextUtils.isEmpty(summary)) {
                // Group event types fall to the default case above and leave summary null. For
                // example, GroupChatJoined in a MUC room with sender "Ann" becomes
                // R.string.group_join formatted with "Ann". Outside MUC rooms, or with an empty
                // sender name, it stays null.
                switch (latestMessage.getContentType()) {
                    case GroupChatImage:
                        summary = context.getString(R.string.group_image, senderName);
                        break;
                    case GroupChatLeft:
                        summary = context.getString(R.string.group_left, senderName);
                        break;
                    case GroupChatJoined:
                        summary = context.getString(R.string.group_join, senderName);
                        break;
                    case GroupChatRoleAdmin:
                        summary = context.getString(R.string.group_admin, senderName);
                        break;
                    case GroupChatRoleMember:
                        summary = context.getString(R.string.group_member, senderName);
                        break;
                    case GroupChatSubject:
                        summary = context.getString(R.string.group_names, senderName);
                        break;
                    default:
                        break;
                }
            }
        }
        return summary;
    }

    /**
     * The context is not used. A null date returns null instead of a formatted string.
     */
    public static String formatDate(Context context, Date date) {
        if (date == null) {

            return null;
        } else {

            return DateUtils.formatChatTime(date);
        }
    }

}
