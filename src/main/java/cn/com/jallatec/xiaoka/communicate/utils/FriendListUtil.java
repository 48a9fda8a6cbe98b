/*
 * Loads chat-SDK contacts and phone address-book entries and filters them by substring match for
 * search screens. getJallatecFriendList(boolean, callback) fetches SDK contacts on a
 * BaseAsyncTask, can drop the signed-in user, and hands the list to the callback.
 * searchJallatecFriendList filters the synchronous SDK list. searchLocalContact filters
 * getLocalContact, which merges system contacts with SIM entries from SimQuery. Each search trims
 * its terms, returns an empty list when every term is blank, and catches any exception, returning
 * the matches gathered up to that point.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import cn.com.jallatec.xiaoka.base.BaseAsyncTask;
import cn.com.jallatec.xiaoka.base.ResultCallback;
import cn.com.jallatec.xiaoka.communicate.Bean.AppDB;
import cn.com.jallatec.xiaoka.domain.CationList;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.StringUtil;

import com.m800.sdk.M800SDK;
import com.m800.sdk.contact.IM800Contact;
import com.m800.sdk.contact.IM800UserProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * jallatec 好友相关工具
 */
public class FriendListUtil {

    /**
     * The class only offers static helpers, so the private constructor blocks instantiation.
     */
    private FriendListUtil() {
    }

    /**
     * 获取所有的M800好友
     *
     * @param isExcludeSelf 是否排除自己
     */
    public static void getJallatecFriendList(final boolean isExcludeSelf, final ResultCallback<List<IM800Contact>> callback) {
        // The SDK contact read runs inside doInBackground so the caller's thread does not wait for
        // it.
        new BaseAsyncTask<Void, Void, List<IM800Contact>>() {

            @Override
            protected List<IM800Contact> doInBackground(Void... params) {
                List<IM800Contact> contacts = M800SDK.getInstance().getContactManager().getContacts();
                // A null list from the SDK becomes an empty one, so deliverResult below can call
                // size() on it.
                if (contacts == null) {
                    contacts = new ArrayList<>();
                } else if (isExcludeSelf) {
                    // Self-removal compares each contact's profile JID with the signed-in user's
                    // JID and is skipped when that JID is blank.
                    String userJID = M800SDK.getInstance().getUserJID();
                    LogUtils.debug("FriendListUtil.getJallatecFriendList userJID=" + userJID + ", contacts.size=" + contacts.size());
                    if (StringUtil.isNotBlank(userJID)) {
                        int myPosition = -1;
                        for (int i = 0; i < contacts.size(); i++) {
                            IM800Contact contact = contacts.get(i);
                            IM800UserProfile profile = contact.getUserProfile();
                            if (profile != null && userJID.equals(profile.getJID())) {
                                myPosition = i;
                                LogUtils.debug("当前联系人列表中有自己，需要清除该记录myPosition=" + myPosition);
                                // Only the first matching contact is removed; with self at index 3
                                // of 10 contacts, the callback gets 9.
                                break;
                            }
                        }
                        if (myPosition != -1) {
                            // Removal uses the int index, so List.remove(int) runs and not
                            // remove(Object).
                            contacts.remove(myPosition);
                        }
                    }
                }
                return contacts;
            }

            @Override
            protected void deliverResult(List<IM800Contact> contacts) {
                // When the list comes from doInBackground above, it is never null, so size() does
                // not fail; a null callback just drops the result.
                LogUtils.debug("FriendListUtil.onPostExecute contacts.size=" + contacts.size());
                if (callback != null) {
                    callback.onResult(contacts);
                }
            }
        }.execute();
    }

    /**
     * 获取好友列表
     */
    public static List<IM800Contact> getJallatecFriendList() {
        // Returns whatever the SDK contact manager returns, which may be null, with no
        // self-filtering.
        return M800SDK.getInstance().getContactManager().getContacts();
    }

    /**
     * 搜索好友
     */
    public static List<IM800Contact> searchJallatecFriendList(String jid, String phoneNum, String name) {
        LogUtils.debug("[FriendListUtil.searchJallatecFriendList] jid=" + jid + ", phoneNum=" + phoneNum + ", name=" + name);
        List<IM800Contact> result = new ArrayList<IM800Contact>();
        // With all three terms blank nothing could match, so the SDK is not queried.
        if (StringUtil.isBlank(jid) && StringUtil.isBlank(phoneNum) && StringUtil.isBlank(name)) {
            return result;
        }
        if (StringUtil.isNotBlank(jid)) {
            jid = jid.trim();
        }
        if (StringUtil.isNotBlank(phoneNum)) {
            phoneNum = phoneNum.trim();
        }
        if (StringUtil.isNotBlank(name)) {
            name = name.trim();
        }
        try {
            List<IM800Contact> contacts = getJallatecFriendList();
            if (contacts != null && contacts.size() > 0) {
                LogUtils.debug("jallatec 好友总数：" + contacts.size());
                // The else-if chain tries jid, then phone number, then name, so a contact matching
                // several terms is added once; any match is a substring test, so jid "123" matches
                // "a123b".
                for (IM800Contact contact : contacts) {
                    //联系人的jid不能为空，jid不能为空
                    if (StringUtil.isNotBlank(jid) && StringUtil.isNotBlank(contact.getUserProfile().getJID()) && contact.getUserProfile().getJID().contains(jid)) {
                        LogUtils.debug("根据jid搜索到好友：" + contact);
                        result.add(contact);
                    } else if (StringUtil.isNotBlank(phoneNum) && StringUtil.isNotBlank(contact.getPhoneNumber())
                            && (contact.getPhoneNumber().trim().contains(phoneNum) || contact.getPhoneNumber().trim().contains(PhoneNumFormat.jid2PhoneNum(jid)))) {
                        LogUtils.debug("根据phoneNum搜索到好友：" + contact);
                        result.add(contact);
                    } else //联系人的名字不能为空
                        if (StringUtil.isNotBlank(name) && StringUtil.isNotBlank(contact.getUserProfile().getName()) && contact.getUserProfile().getName().trim().contains(name)) {
                            LogUtils.debug("根据name搜索到好友：" + contact);
                            result.add(contact);
                        }
                }
            }
        } catch (Exception e) {
            LogUtils.logError("获取m800好友异常", e);
        }
        LogUtils.debug("搜索到好友数目：" + result.size());
        return result;
    }

    /**
     * 搜索好友（本地通讯录）
     */
    public static List<CationList> searchLocalContact(String phoneNum, String name) {
        // Address-book search on the merged list from getLocalContact; both terms blank returns an
        // empty list without reading contacts.
        List<CationList> result = new ArrayList<CationList>();
        if (StringUtil.isBlank(phoneNum) && StringUtil.isBlank(name)) {
            return result;
        }
        if (StringUtil.isNotBlank(phoneNum)) {
            phoneNum = phoneNum.trim();
        }
        if (StringUtil.isNotBlank(name)) {
            name = name.trim();
        }
        try {
            List<CationList> contacts = getLocalContact();
            if (contacts != null && contacts.size() > 0) {
                LogUtils.debug("本地通讯录 好友总数：" + contacts.size());
                for (CationList bean : contacts) {
                    if (bean != null) {
                        //名字能匹配就可以
                        if (StringUtil.isNotBlank(name) && StringUtil.isNotBlank(bean.getName()) && bean.getName().trim().contains(name)) {
                            LogUtils.debug("根据name搜索到好友：" + bean);
                            result.add(bean);
                        } else if (StringUtil.isNotBlank(phoneNum) && bean.getList() != null && bean.getList().size() > 0) {
                            //其中的一个手机号码能匹配上就可以
                            List<String> phoneNums = bean.getList();
                            for (String phoneNumThis : phoneNums) {
                                // Each stored number is trimmed before the test, so "138" matches
                                // " 13800001111".
                                if (StringUtil.isNotBlank(phoneNumThis) && phoneNumThis.trim().contains(phoneNum)) {
                                    result.add(bean);
                                    LogUtils.debug("根据phoneNum搜索到好友：" + bean);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.logError("searchLocalContact异常", e);
        }
        LogUtils.debug("搜索到通讯录好友数目：" + result.size());
        return result;
    }

    public void searchLocalContact() {
    }

    /**
     * 获取通讯录列表
     */
    public static List<CationList> getLocalContact() {
        // Collects system contacts first and SIM entries after them; an exception returns whatever
        // was gathered before it.
        List<CationList> lists = new ArrayList<CationList>();
        try {
            Uri uri = Uri.parse("content://com.android.contacts/contacts");
            ContentResolver reslover = AppDB.getContext().getContentResolver();
            // A null resolver skips both system contacts and SIM entries and returns the empty
            // list.
            if (reslover != null) {
                Cursor cursor = reslover.query(uri, null, null, null, null);
                while (cursor != null && cursor.moveToNext()) {
                    CationList cation = new CationList();
                    String id = cursor.getString(cursor.getColumnIndex("_id"));
                    cation.setContactID(Long.valueOf(id));
                    String name = cursor.getString(cursor
                            .getColumnIndex("display_name"));
                    cation.setName(name);
                    // A second query per contact pulls every phone row whose CONTACT_ID equals
                    // this contact's _id.
                    Cursor phone = reslover.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + id, null, null);
                    // The list is cleared so an entry holds only the numbers read from this query.
                    cation.getList().clear();
                    while (phone.moveToNext()) {
                        int index = phone
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        String phno = phone.getString(index);
                        if (phno != null) {
                            cation.getList().add(phno);
                        }
                    }
                    phone.close();
                    // A contact is listed once, and only with at least one number.
                    if (!cation.getList().isEmpty()) {
                        lists.add(cation);
                    }
                    LogUtils.debug("FriendListUtil.getLocalContact" + cation.toString());
                }
                if (cursor != null) {
                    cursor.close();
                }
                //sim卡数据
                List<CationList> cationLists = SimQuery();
                // SIM entries are appended without checking whether the same person already came
                // from the system contacts.
                lists.addAll(cationLists);
            }
        } catch (Exception e) {
            LogUtils.logError("获取本地通讯录异常", e);
        }
        return lists;

    }

    /**
     * 获取sim卡电话
     */
    public static List<CationList> SimQuery() {
        // Reads SIM phonebook rows; each row becomes one entry holding that row's single number,
        // with no contact ID set.
        List<CationList> lists = new ArrayList<CationList>();
        try {
            Uri uri = Uri.parse("content://icc/adn");
            Cursor cursor = AppDB.getContext().getContentResolver()
                    .query(uri, null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                CationList cation = new CationList();
                cursor.getString(cursor
                        .getColumnIndex("_id"));
                String name = cursor.getString(cursor
                        .getColumnIndex("name"));
                String num = cursor.getString(cursor
                        .getColumnIndex("number"));
                cation.setName(name);
                cation.getList().add(num);
                lists.add(cation);

            }
            if (cursor != null) {
                cursor.close();
            }

        } catch (Exception e) {
            // On failure the rows already read are still returned.
            LogUtils.logError("FriendListUtil.SimQuery异常", e);
        }
        return lists;

    }

}
