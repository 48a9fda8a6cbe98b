/*
 * Shows the app's call history as a list of call groups, and lets the user call a group back by
 * tapping it or by voice, page through the list by voice, or search it by contact name. Each time
 * the page becomes visible, LoadCallLogsTask reads the CallLog table in the background and builds,
 * groups and sorts the records. deliverResult then stores the result in callLogGroups and hands it
 * to the adapter. Taps, spoken indexes and search replies all end in callBack, through the first
 * record of the chosen group. callLogGroups is assigned only by that task, so the paging, search
 * and selection methods read it only after a load has delivered.
 */
package cn.com.jallatec.xiaoka.communicate.view.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseAsyncTask;
import cn.com.jallatec.xiaoka.communicate.Bean.AppDB;
import cn.com.jallatec.xiaoka.communicate.Bean.CallLogGroup;
import cn.com.jallatec.xiaoka.communicate.Bean.DBCallLog;
import cn.com.jallatec.xiaoka.communicate.Bean.SystemPhoneBean;
import cn.com.jallatec.xiaoka.communicate.msg.adapter.CallGroupAdapter;
import cn.com.jallatec.xiaoka.communicate.utils.LocalCallStatusUtil;
import cn.com.jallatec.xiaoka.communicate.utils.CallManager;
import cn.com.jallatec.xiaoka.communicate.view.MLoginActivity;
import cn.com.jallatec.xiaoka.domain.ListNumberBean;
import cn.com.jallatec.xiaoka.iflytek.BroadcastPhrases;
import cn.com.jallatec.xiaoka.iflytek.IflytekManager;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrderActivity;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrderHandler;
import cn.com.jallatec.xiaoka.iflytek.MessageStore;
import cn.com.jallatec.xiaoka.iflytek.TextHandler;
import cn.com.jallatec.xiaoka.iflytek.bean.IflyedkViewBean;
import cn.com.jallatec.xiaoka.iflytek.bean.MaskMessage;
import cn.com.jallatec.xiaoka.music.utils.NumberParser;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.LoginUtil;

import com.google.gson.Gson;
import com.m800.msme.api.M800Call;
import com.m800.sdk.M800SDK;
import com.m800.sdk.contact.IM800Contact;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * 通话记录
 */
public class DianFragment extends Fragment {

    private ListView callLogListView;
    private LinearLayout emptyHistoryView;
    /**
     * Created in onCreateView and filled by deliverResult; it also draws the long-press item menu,
     * so the fragment never builds that menu itself.
     */
    private CallGroupAdapter callLogAdapter;
    /**
     * Null until the first LoadCallLogsTask delivers. After that it is the same list instance the
     * adapter holds, so list positions index straight into it.
     */
    private List<CallLogGroup> callLogGroups;
    /**
     * A banner that invites the user to log in. It is shown or hidden in onCreateView and again in
     * onResume, depending on LoginUtil.checkLogin.
     */
    private LinearLayout notLoginView;
    private Button goLoginButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.debug("DianFragment");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View contentView = inflater.inflate(R.layout.fragment_tonghua, container, false);
        notLoginView = (LinearLayout) contentView.findViewById(R.id.communication_not_login);
        if (!LoginUtil.checkLogin(getContext())) {
            notLoginView.setVisibility(View.VISIBLE);
        } else {
            notLoginView.setVisibility(View.GONE);
        }
        goLoginButton = (Button) contentView.findViewById(R.id.communication_go_login);
        goLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goLogin = new Intent(getContext(), MLoginActivity.class);
                startActivity(goLogin);
            }
        });
        emptyHistoryView = (LinearLayout) contentView.findViewById(R.id.not_call_history);
        callLogListView = (ListView) contentView.findViewById(R.id.Phone_listview);
        callLogAdapter = new CallGroupAdapter(getActivity());
        callLogListView.setAdapter(callLogAdapter);
        // With zero groups, the ListView hides itself and shows the no-history layout in its
        // place.
        callLogListView.setEmptyView(emptyHistoryView);
        callLogListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                LogUtils.debug("DianFragment.onItemLongClick" + position);
                callLogAdapter.showItemMenu(view, position);
                // Returning true consumes the long press, so the click listener does not also
                // place a call.
                return true;
            }
        });
        callLogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // No header rows are added, so the click position is the index into callLogGroups.
                callAtPosition(position);
            }
        });
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so the banner hides after the user returns from MLoginActivity
        // having logged in.
        if (!LoginUtil.checkLogin(getContext())) {
            notLoginView.setVisibility(View.VISIBLE);
        } else {
            notLoginView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // A new task runs every time the page becomes visible, so the list is reloaded from
            // the database on each visit.
            new LoadCallLogsTask().execute();
            if (LoginUtil.isLoggedIn()) {
                // The spoken greeting depends on LoginUtil.isLoggedIn, a different check from the
                // checkLogin call that drives the banner.
                BroadcastPhrases.speak(BroadcastPhrases.randomPhrase(4353));
            }
        }
    }

    /**
     * Jumps by about one screen. For previous, with rows 10 to 16 visible, the step is 16 - 10 =
     * 6, and the list selects row 4; rows 4 to 10 then show, overlapping the old top row. With
     * rows 3 to 9 visible, 3 is not greater than 6, so it clamps to row 0.
     */
    public void scrollToPage(int direction /* 0: previous, otherwise next */) {
        Log.d("LOG", "下一页");
        int lastVisiblePosition = callLogListView.getLastVisiblePosition();
        int firstVisiblePosition = callLogListView.getFirstVisiblePosition();
        if (direction == 0) {
            // Already at the top, so previous does nothing.
            if (firstVisiblePosition > 0) {
                int pageVisibleItemCount = lastVisiblePosition - firstVisiblePosition;
                if (firstVisiblePosition > pageVisibleItemCount) {
                    callLogListView.setSelection(firstVisiblePosition - pageVisibleItemCount);
                } else {
                    callLogListView.setSelection(0);
                }
            }
        } else {
            // Next makes the row after the last visible one the new top. With rows 10 to 16
            // visible, it selects row 17.
            if (lastVisiblePosition < callLogGroups.size()) {
                callLogListView.setSelection(lastVisiblePosition + 1);
            }
        }
    }


    public void nextPage() {
        scrollToPage(1);
    }

    public void previousPage() {
        scrollToPage(0);
    }

    public void scrollToTop() {
        callLogListView.setSelection(0);
    }

    public void scrollToBottom() {
        callLogListView.setSelection(callLogGroups.size() - 1);
    }

    /**
     * The spoken number counts from 1, starting at the first visible row. With row 5 at the top,
     * saying three gives 3 + 5 - 1 = 7. A failed parse returns -1 and is ignored by the index > 0
     * test.
     */
    public void selectByVoice(String result) {
        if (result != null && !"".equals(result)) {
            int index = parseSpokenIndex(result);
            int position = index + callLogListView.getFirstVisiblePosition() - 1;
            if (index > 0 && position < callLogGroups.size()) {
                callAtPosition(position);
            }
        }
    }

    /**
     * Matches key, as a case-sensitive substring, against a name for the first record of each
     * group. System records use their stored name. Other records look up the M800 contact for the
     * caller on incoming calls and for the callee otherwise. Every match goes into temp in list
     * order, and that is what the spoken reply later picks from.
     */
    public void searchCallLogs(String key) {
        final List<IflyedkViewBean> list = new ArrayList<>();
        final List<CallLogGroup> temp = new ArrayList<>();
        for (int i = 0; i < callLogGroups.size(); i++) {
            SystemPhoneBean phone = callLogGroups.get(i).getChildItem(0).getSystemPhoneBean();
            if (phone == null) {
                // The direction is compared by enum name, so every non-Incoming direction takes
                // the callee branch below.
                if ("Incoming".equals(callLogGroups.get(i).getChildItem(0).getCallDirection().name())) {
                    String callerNumber = callLogGroups.get(i).getChildItem(0).getCaller();
                    IM800Contact contact = M800SDK.getInstance().getContactManager().getContactByPhoneNumber(callerNumber);
                    String name = contact != null ? contact.getUserProfile().getName() : null;
                    // Groups with no contact, or a contact without a name, never match.
                    if (name != null && name.contains(key)) {
                        list.add(new IflyedkViewBean(name, IflyedkViewBean.UserType.AI));
                        temp.add(callLogGroups.get(i));
                    }
                } else {
                    String calleeNumber = callLogGroups.get(i).getChildItem(0).getCallee();
                    IM800Contact contact = M800SDK.getInstance().getContactManager().getContactByPhoneNumber(calleeNumber);
                    String name = contact != null ? contact.getUserProfile().getName() : null;
                    if (name != null && name.contains(key)) {
                        list.add(new IflyedkViewBean(name, IflyedkViewBean.UserType.AI));
                        temp.add(callLogGroups.get(i));
                    }
                }
            } else {
                String name = phone.getName();
                if (name.contains(key)) {
                    // Names from system records go to MessageStore and are not added to list; the
                    // count spoken below uses temp, which holds all matches.
                    MessageStore.getInstance().addMessage(new MaskMessage(name, MaskMessage.UserType.AI));
                    temp.add(callLogGroups.get(i));
                }
            }
        }

        // The count spoken is temp.size(), which covers both system and M800 matches and can be
        // zero.
        BroadcastPhrases.speakWithCallback("一共为您查到" + temp.size() + "个" + key + ",请说出您需要打电话给第几个", new IflytekManager.TtsCallback() {
            @Override
            public void onStatus(int status) {
                // The reply handler is registered inside the TTS callback whatever status value
                // arrives. That way it is in place only once the question has been spoken.
                HashMap<Integer, TextHandler> callbacks = new HashMap<>();
                callbacks.put(6101, new TextHandler() {
                    @Override
                    public void handle(String results) {
                        // The handler unregisters itself before doing anything else, so it serves
                        // exactly one reply.
                        IflytekOrderHandler.getInstance().replyCallbacks.remove(Integer.valueOf(6101));
                        int index = parseSpokenIndex(results);
                        // The index counts from 1. Saying two calls temp.get(1), while an index of
                        // zero, -1 or more than the match count does nothing.
                        if (index > 0 && temp.size() >= index) {
                            callBack(temp.get(index - 1).getChildItem(0));
                        }
                    }
                });
                IflytekOrderHandler.getInstance().addReplyCallbacks(callbacks);
                // The order activity's adapter is static, and it is refreshed so the new reply
                // state shows.
                IflytekOrderActivity.orderAdapter.refresh();
            }
        });

    }

    /**
     * Calls back the first record of the call log group at position.
     */
    private void callAtPosition(int position) {
        // Groups are filled in query order (newest end time first), so child 0 is the group's most
        // recent record. A system group holds only one record.
        callBack(callLogGroups.get(position).getChildItem(0));
    }

    /**
     * Incoming M800 calls ring back the caller and outgoing ones ring the callee. The call is
     * placed only when the number is a known contact or the find-user lookup returns a result;
     * otherwise nothing happens. A system record dials its phone number.
     */
    private void callBack(DBCallLog log) {
        M800Call.M800CallDirection dir = log.getCallDirection();
        // A record with no direction places no call.
        if (dir != null) {
            String direction = dir.name();
            if ("Incoming".equals(direction)) {
                M800Call.M800CallType type = log.getCallType();
                // A null call type marks a record copied from the system call log. It is dialled
                // as a plain phone number.
                if (type == null) {
                    // 系统通话记录，直接拨打电话号码
                    LocalCallStatusUtil.getInstance().setCalling(true);
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + log.getSystemPhoneBean().getPhoneNumber()));
                    startActivity(intent);
                } else if (type.name() != null) {
                    String number = log.getCaller();
                    IM800Contact contact = M800SDK.getInstance().getContactManager()
                            .getContactByPhoneNumber(number);
                    if (contact != null) {
                        String name = contact.getUserProfile().getName();
                        CallManager.makeOnnetCall(getActivity(), number);
                    } else if (M800SDK.getInstance().getFindUserManager().findM800UserByJIDFromLocal(number) != null) {
                        CallManager.makeOnnetCall(getActivity(), number);
                    }
                }
            } else if ("Outgoing".equals(direction)) {
                // Mirrors the incoming branch, but it uses the callee. Here a null type falls to
                // the system-dial branch below.
                M800Call.M800CallType type = log.getCallType();
                String callType = null;
                if (type != null) {
                    callType = type.name();
                }
                if (callType != null) {
                    String number = log.getCallee();
                    IM800Contact contact = M800SDK.getInstance().getContactManager()
                            .getContactByPhoneNumber(number);
                    if (contact != null) {
                        String name = contact.getUserProfile().getName();
                        CallManager.makeOnnetCall(getActivity(), number);
                    } else if (M800SDK.getInstance().getFindUserManager().findM800UserByJIDFromLocal(number) != null) {
                        CallManager.makeOnnetCall(getActivity(), number);
                    }
                } else {
                    // 系统通话记录，直接拨打电话号码
                    LocalCallStatusUtil.getInstance().setCalling(true);
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + log.getSystemPhoneBean().getPhoneNumber()));
                    startActivity(intent);

                }
            }
        }
    }


    /**
     * Returns -1 for null or empty input, or a reply without a number slot; otherwise returns
     * whatever NumberParser makes of the semantic number slot.
     */
    public int parseSpokenIndex(String json) {
        if (json == null || "".equals(json)) {
            return -1;
        }
        // The input is the JSON reply from speech recognition. JSON that is not well formed makes
        // Gson throw, instead of giving -1.
        ListNumberBean numberBean = new Gson().fromJson(json, ListNumberBean.class);
        // Every link from semantic down to the number slot can be absent, and any null link yields
        // -1.
        if (numberBean == null || numberBean.getSemantic() == null || numberBean.getSemantic().getSlots() == null
                || numberBean.getSemantic().getSlots().getParam() == null
                || numberBean.getSemantic().getSlots().getParam().getNumber() == null) {
            return -1;
        }
        return NumberParser.parseNumber(numberBean.getSemantic().getSlots().getParam().getNumber());
    }

    /**
     * doInBackground builds the grouped, sorted list from the database, and deliverResult
     * publishes it to the fragment and the adapter.
     */
    private class LoadCallLogsTask extends BaseAsyncTask<Void, Object, List<CallLogGroup>> {

        @Override
        protected List<CallLogGroup> doInBackground(Void... params) {
            List<CallLogGroup> list = new ArrayList<CallLogGroup>();
            // Keyed by the remote user id plus the UTC midnight of the call's end, so each key
            // gathers one peer's calls on one UTC day.
            Hashtable<String, CallLogGroup> cache = new Hashtable<String, CallLogGroup>();

            // Newest first, so records added to a group arrive in descending end-time order.
            Cursor c = AppDB
                    .rawQuery(
                            "SELECT * FROM CallLog ORDER BY CALL_END_TIME DESC",
                            new String[]{});
            if ((c != null) && c.moveToFirst()) {
                do {
                    DBCallLog oCallLog = new DBCallLog();
                    oCallLog.load(c);
                    M800Call.M800CallDirection dir = oCallLog.getCallDirection();
                    // A system record becomes its own one-item group and is never merged. Its end
                    // time, duration, name and number are read by column position (9, 10, 12, 13),
                    // so they depend on the column order that SELECT * returns for this table.
                    if (oCallLog.getCallType() == null) {
                        SystemPhoneBean phone = new SystemPhoneBean();
                        oCallLog.setCallEndTime(c.getLong(9));
                        phone.setDuration(c.getString(10));
                        phone.setName(c.getString(12));
                        phone.setPhoneNumber(c.getString(13));
                        oCallLog.setSystemPhoneBean(phone);
                        CallLogGroup group = new CallLogGroup();
                        group.setLastCallEndTime(c.getLong(9));
                        group.addItem(oCallLog);
                        list.add(group);
                    } else if (dir != null) {
                        String remoteUserId;
                        if (dir == M800Call.M800CallDirection.Outgoing) {
                            remoteUserId = oCallLog.getCallee();
                        } else {
                            remoteUserId = oCallLog.getCaller();
                        }
                        LogUtils.debug("remoteUserId=" + remoteUserId);
                        if (!TextUtils.isEmpty(remoteUserId)) {
                            // 按对方号码和通话日期(UTC)分组
                            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                            calendar.setTimeInMillis(oCallLog.getCallEndTime());
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MILLISECOND, 0);
                            long time = calendar.getTimeInMillis();
                            String key = remoteUserId + "_" + time;
                            LogUtils.debug("key=" + key);
                            CallLogGroup group;
                            if (!cache.containsKey(key)) {
                                group = new CallLogGroup(remoteUserId);
                                cache.put(key, group);
                            } else {
                                group = cache.get(key);
                            }
                            group.addChildItem(oCallLog);
                        }
                    }
                } while (c.moveToNext());
            }
            if (c != null) {
                c.close();
            }
            // Hashtable iteration order is unspecified, so M800 groups are appended in arbitrary
            // order; the sort below puts them in place.
            if (cache.size() > 0) {
                Set<String> keys = cache.keySet();
                Iterator<String> it;
                for (it = keys.iterator(); it.hasNext(); ) {
                    String key = it.next();
                    list.add(cache.get(key));
                }
            }
            // Sorts by last call end time, newest first. Collections.sort is stable, so groups
            // with equal times keep their relative order.
            Collections.sort(list, new Comparator() {

                @Override
                public int compare(Object o1, Object o2) {
                    CallLogGroup g1 = (CallLogGroup) o1;
                    CallLogGroup g2 = (CallLogGroup) o2;
                    return compareGroups(g1, g2);
                }

                public int compareGroups(CallLogGroup g1, CallLogGroup g2) {
                    long t1 = g1.getLastCallEndTime();
                    long t2 = g2.getLastCallEndTime();
                    // Comparing explicitly avoids the overflow that casting the long difference t1
                    // - t2 to int could cause.
                    if (t1 > t2) {
                        return -1;
                    } else if (t1 < t2) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
            return list;
        }

        @Override
        protected void deliverResult(List<CallLogGroup> result) {
            // The field and the adapter get the same list, which keeps click and voice positions
            // in step with what is displayed.
            callLogGroups = result;
            callLogAdapter.setGroups(result);
            callLogAdapter.notifyDataSetChanged();
        }
    }

}
