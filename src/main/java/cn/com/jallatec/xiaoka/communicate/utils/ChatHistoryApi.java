package cn.com.jallatec.xiaoka.communicate.utils;

import cn.com.jallatec.xiaoka.constant.UrlConstants;
import cn.com.jallatec.xiaoka.domain.CationList;
import cn.com.jallatec.xiaoka.sign.JallatecSign;
import cn.com.jallatec.xiaoka.util.HttpUtil;
import cn.com.jallatec.xiaoka.util.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Requests to the app backend's im service: the assistant's chat records, friend relations and the
 * phone book upload. Each call signs its parameters with JallatecSign, posts them and returns the
 * server's raw reply (JallatecSign.decryptResponse reads it), or null when the request fails. The
 * user is identified by the GUID that signing adds. Call them off the main thread.
 */
public class ChatHistoryApi {

    private ChatHistoryApi() {
    }

    /**
     * Saves one message of the assistant chat. position is its index in the conversation,
     * contentType "0" text or "1" voice, voiceLength the voice length in ms.
     */
    public static String uploadChatRecord(String userName, String position, String chatUserName, String content,
                                          String contentType, String voiceLength) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("username", userName);
        map.put("position", position);
        map.put("chatusername", chatUserName);
        map.put("chatcontent", content);
        map.put("chatcontenttype", contentType);
        map.put("chatvoicelength", voiceLength);
        return post(UrlConstants.imChatRecordAddUrl, map);
    }

    /**
     * One page of the assistant chat records: size records from position on, oldest first.
     */
    public static String getChatRecordPage(int size, int position) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("size", String.valueOf(size));
        map.put("position", String.valueOf(position));
        return post(UrlConstants.imChatRecordQueryUrl, map);
    }

    /**
     * Deletes all of the user's assistant chat records.
     */
    public static String deleteChatRecords() {
        return post(UrlConstants.imChatRecordDeleteUrl, new HashMap<String, String>());
    }

    /**
     * Records a friend request from fromJid to toJid.
     */
    public static String sendFriendRequest(String fromJid, String toJid) {
        return postRelation(UrlConstants.relationSendUrl, fromJid, toJid);
    }

    /**
     * Records that toJid accepted the request fromJid sent.
     */
    public static String agreeFriendRequest(String fromJid, String toJid) {
        return postRelation(UrlConstants.relationAcceptUrl, fromJid, toJid);
    }

    /**
     * Records that toJid refused the request fromJid sent.
     */
    public static String rejectFriendRequest(String fromJid, String toJid) {
        return postRelation(UrlConstants.relationRefuseUrl, fromJid, toJid);
    }

    /**
     * Uploads the phone book (contacts provider and SIM) as a JSON array of {"name", "phones"}.
     */
    public static String uploadContacts() {
        List<CationList> contacts = FriendListUtil.getLocalContact();
        JSONArray array = new JSONArray();
        try {
            for (CationList contact : contacts) {
                JSONObject item = new JSONObject();
                item.put("name", contact.getName() == null ? "" : contact.getName());
                item.put("phones", new JSONArray(contact.getList()));
                array.put(item);
            }
        } catch (Exception e) {
            LogUtils.logError("[ChatHistoryApi.uploadContacts]", e);
            return null;
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("contacts", array.toString());
        return post(UrlConstants.contactNodeSaveUrl, map);
    }

    private static String postRelation(String url, String fromJid, String toJid) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("fromjid", fromJid);
        map.put("tojid", toJid);
        return post(url, map);
    }

    private static String post(String url, Map<String, String> map) {
        try {
            JallatecSign.sign(map);
            String result = HttpUtil.post(url, map);
            LogUtils.debug("[ChatHistoryApi] " + url + " -> " + result);
            return result;
        } catch (Exception e) {
            LogUtils.logError("[ChatHistoryApi] " + url, e);
            return null;
        }
    }
}
