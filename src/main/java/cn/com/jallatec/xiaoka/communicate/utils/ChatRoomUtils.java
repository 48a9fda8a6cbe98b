/*
 * Builds the short strings a conversation list shows for a chat: a preview of the latest message
 * and a formatted last-update time. MessageType and createPreviewMessage map a message's content
 * type to text, using the message itself for text and a bracketed label for each media kind.
 * createPreviewMessage also pulls the text part out of JSON system messages and, in group rooms,
 * describes membership and room events using the sender's name. All methods are static, and each
 * returns null when it has nothing to show.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import android.content.Context;
import android.text.TextUtils;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.Bean.SystemJsonBean;
import cn.com.jallatec.xiaoka.util.LogUtils;

import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.IM800ChatRoom;
import com.m800.sdk.chat.IM800TextChatMessage;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoomUtils {

    /**
     * The private constructor stops instances being made; the class is used only through its
     * static methods.
     */
    private ChatRoomUtils(){

    }

    /**
     * A Text message is cast to IM800TextChatMessage, so a Text message of another class throws
     * ClassCastException; content types not listed give null.
     */
    public static String MessageType(IM800ChatMessage im800ChatMessage){
        String previewMessage = null;
        switch (im800ChatMessage.getContentType()) {
            case Text:
                previewMessage = ((IM800TextChatMessage) im800ChatMessage).getText();
                break;
            case Image:
                previewMessage = "[图片]";
                break;
            case Ephemeral:
                previewMessage = "[限时消息]";
                break;
            case Video:
                previewMessage = "[视频]";
                break;
            case Audio:
                previewMessage = "[语音]";
                break;
            case Location:
                previewMessage = "[位置]";
                break;
            case Json:
                previewMessage = "some thing here";
                break;
            default:
                break;
        }
        return previewMessage;
    }

    public static String createPreviewMessage(Context context, IM800ChatRoom.ChatRoomType type, String senderName, IM800ChatMessage msg) {
        String previewMessage = null;
        // A null message skips every step and yields null.
        if (msg != null) {
            switch (msg.getContentType()) {
                case Text:
                    previewMessage = ((IM800TextChatMessage) msg).getText();
                    break;
                case Image:
                    previewMessage = "[图片]";
                    break;
                case Ephemeral:
                    previewMessage = "[限时消息]";
                    break;
                case Video:
                    previewMessage = "[视频]";
                    break;
                case Audio:
                    previewMessage = "[语音]";
                    break;
                case Location:
                    previewMessage = "[位置]";
                    break;
                case Json: {
                    // The JSON case also assumes the message is an IM800TextChatMessage.
                    String jsonString = ((IM800TextChatMessage) msg).getText();
                    if (jsonString != null) {
                        SystemJsonBean systemJsonBean = new SystemJsonBean();
                        try {
                            // Parses the same nested-array shape as the system bubble; only the
                            // text part ends up in the preview, and a JSONException keeps whatever
                            // was read before it.
                            JSONArray jsonArray = new JSONArray(jsonString);
                            for (int i = 0 ; i < jsonArray.length() ; i++){
                                JSONArray jsonArray1 = jsonArray.getJSONArray(i);
                                for (int j = 0 ; j < jsonArray1.length() ; j++){
                                    JSONObject jsonObject = jsonArray1.getJSONObject(j);
                                    String type1 = jsonObject.getString("type");
                                    if ("text".equals(type1)){
                                        systemJsonBean.setMessage(jsonObject.getString("content"));
                                    }else if ("link".equals(type1)){
                                        JSONObject content = jsonObject.getJSONObject("content");
                                        systemJsonBean.setLink(content.getString("href"));
                                    }else if("image".equals(type1)){
                                        systemJsonBean.setImageData(jsonObject.getString("content"));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            LogUtils.logException(e);
                        }
                        previewMessage = systemJsonBean.getMessage();
                    }else {
                        // A JSON message with no text yields an empty string rather than null; the
                        // group-event switch below cannot replace it, since Json is not one of its
                        // cases.
                        previewMessage="";
                    }
                    break;
                }
                default:
                    break;
            }
            // Group event text is used only in MUC rooms, only with a non-empty sender name, and
            // only when the first switch left the preview null or empty. For example, a
            // GroupChatLeft message from sender X falls through to default above and stays null,
            // then becomes group_left formatted with X; in a non-MUC room the same message returns
            // null.
            if (type == IM800ChatRoom.ChatRoomType.MUC) {
                if (!TextUtils.isEmpty(senderName) && TextUtils.isEmpty(previewMessage)) {
                    switch (msg.getContentType()) {
                        case GroupChatJoined:
                            previewMessage = context.getString(R.string.group_join, senderName);
                            break;
                        case GroupChatLeft:
                            previewMessage = context.getString(R.string.group_left, senderName);
                            break;
                        case GroupChatRoleAdmin:
                            previewMessage = context.getString(R.string.group_admin, senderName);
                            break;
                        case GroupChatRoleMember:
                            previewMessage = context.getString(R.string.group_member, senderName);
                            break;
                        case GroupChatImage:
                            previewMessage = context.getString(R.string.group_image, senderName);
                            break;
                        case GroupChatSubject:
                            previewMessage = context.getString(R.string.group_names, senderName);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return previewMessage;
    }


    /**
     * A null date returns null at once; otherwise DateUtil.getIMShowTime does all of the
     * formatting.
     */
    public static String getLastUpdateDate(Context context, Date lastUpdateDate) {
        String lastUpdateStr = null;
        if (lastUpdateDate == null) {
            return lastUpdateStr;
        }
        lastUpdateStr = DateUtil.getIMShowTime(lastUpdateDate);
        return lastUpdateStr;
    }

}
