/*
 * Shows the friend contacts as a list sorted by pinyin, with a letter side bar for jumping to
 * sections and a fixed header row that opens the assistant chat room. loadFriends fetches contacts
 * through FriendListUtil, keeps the raw list in contacts, builds and sorts SortModel rows in
 * sortModels, then installs a new FriendListAdapter. It runs when the view is created, and again
 * when the contact manager reports a finished add request or auto-accept being switched on. The
 * public scroll, order and voice-search methods let a host drive the list by voice; they use
 * listView, adapter and sortModels, so createContentView must have run first. Tapping a row opens
 * that friend's profile, unless the host is ForwardActivity, which receives the friend's JID
 * instead.
 */
package cn.com.jallatec.xiaoka.communicate.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseFragment;
import cn.com.jallatec.xiaoka.base.ResultCallback;
import cn.com.jallatec.xiaoka.communicate.adapter.FriendListAdapter;
import cn.com.jallatec.xiaoka.communicate.constant.M800Keys;
import cn.com.jallatec.xiaoka.communicate.contact.PersonalActivity;
import cn.com.jallatec.xiaoka.communicate.msg.ForwardActivity;
import cn.com.jallatec.xiaoka.communicate.utils.FriendListUtil;
import cn.com.jallatec.xiaoka.communicate.view.AiChatActivity;
import cn.com.jallatec.xiaoka.domain.ListNumberBean;
import cn.com.jallatec.xiaoka.domain.SortModel;
import cn.com.jallatec.xiaoka.iflytek.BroadcastPhrases;
import cn.com.jallatec.xiaoka.iflytek.IflytekManager;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrderActivity;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrderHandler;
import cn.com.jallatec.xiaoka.iflytek.MessageStore;
import cn.com.jallatec.xiaoka.iflytek.TextHandler;
import cn.com.jallatec.xiaoka.iflytek.bean.MaskMessage;
import cn.com.jallatec.xiaoka.music.utils.NumberParser;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.NetworkUtil;
import cn.com.jallatec.xiaoka.util.SortModelComparator;
import cn.com.jallatec.xiaoka.view.SideBar;

import com.google.gson.Gson;
import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.M800ChatRoomError;
import com.m800.sdk.chat.group.GroupRoomRegistry;
import com.m800.sdk.contact.IM800Contact;
import com.m800.sdk.contact.IM800ContactManager;
import com.m800.sdk.contact.IM800UserProfile;
import com.m800.sdk.contact.M800AddContactRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Registers itself as the contact manager's request listener in createContentView and removes
 * itself in onDestroy, so add-request callbacks reach it only between those two calls.
 */
public class FriendFragment extends BaseFragment implements View.OnClickListener, IM800ContactManager.RequestListener {

    private ListView listView;
    private SideBar sideBar;
    private SortModelComparator pinyinComparator;
    private FriendListAdapter adapter;
    private TextView tipTextView;
    /**
     * Rows the adapter shows, rebuilt and sorted on every load result; null until the first result
     * arrives, never null after it.
     */
    private List<SortModel> sortModels;
    /**
     * Stored by onCreateView because createContentView takes no inflater and reads this field
     * instead.
     */
    private LayoutInflater inflater;
    private LinearLayout groupLayout;
    private IM800ContactManager contactManager;
    /**
     * Raw contacts from the last load, cleared and refilled on each result; pageScroll uses its
     * size as the end of the list when paging down.
     */
    public List<IM800Contact> contacts;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        this.inflater = inflater;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public View createContentView() {
        View view = inflater.inflate(R.layout.fragment_friend, null);
        contacts = new ArrayList<>();
        contactManager = M800SDK.getInstance().getContactManager();
        // The listener set here is removed in onDestroy.
        contactManager.setRequestListener(this);
        pinyinComparator = new SortModelComparator();
        sideBar = (SideBar)view.findViewById(R.id.sidebar1);
        tipTextView = (TextView)view.findViewById(R.id.tv_chooseTip1);
        sideBar.setTextView(tipTextView);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String letter) {
                if (adapter == null) {
                    return;
                }
                // The adapter returns an index among contact rows, and the header count is added
                // to turn it into a list position; -1 means no section for that letter, and the
                // list stays put.
                int position = adapter.getPositionForLetter(letter.charAt(0));
                if (position != -1) {
                    listView.setSelection(position + listView.getHeaderViewsCount());
                }
            }
        });
        listView = (ListView) view.findViewById(R.id.rv_carModel1);
        View topView = LayoutInflater.from(getContext()).inflate(R.layout.friend_top, null);
        // The header is added as not selectable, so taps on it are handled by groupLayout's own
        // listener, and every contact row sits one list position after its adapter index.
        listView.addHeaderView(topView, null, false);
        groupLayout = (LinearLayout) topView.findViewById(R.id.group);
        groupLayout.setOnClickListener(this);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // the header view occupies list position 0
                adapter.showItemMenu(view, position - 1);
                return true;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), PersonalActivity.class);
                // position - 1 turns the list position into the adapter index, skipping the
                // header.
                IM800UserProfile userProfile  = ((SortModel)adapter.getItem(position - 1)).getIM800Contact().getUserProfile();
                // Hosted by the forward screen, a tap picks the friend to forward to.
                if (getActivity() instanceof ForwardActivity) {
                    ((ForwardActivity) getActivity()).forwardTo(userProfile.getJID());
                    return;
                }
                intent.putExtra(M800Keys.USER_PROFILE_KEY, userProfile);
                startActivity(intent);
            }
        });
        // Called last so that listView and sideBar already exist when the load callback uses them.
        loadFriends();
        return view;
    }

    @Override
    public void loadData() {
        // Nothing is flagged when the device is online; only the offline case sets the net-check
        // status.
        if (!NetworkUtil.isNetworkConnected(getContext())) {
            setCheckNetStatus(true);
        }
    }

    /**
     * Makes one SortModel per contact that has a non-null name and drops the rest. The section
     * letter comes from the pinyin name: for example, "zhang" gives "Z" and "3li" gives "#".
     */
    private List<SortModel> buildSortModels(List<IM800Contact> unsortList) {
        List<SortModel> list = new ArrayList<>();
        for(int i=0; i < unsortList.size(); i++){
            SortModel sortModel = new SortModel();
            sortModel.setIM800Contact(unsortList.get(i));
            IM800UserProfile userProfile = unsortList.get(i).getUserProfile();
            if(userProfile.getName() != null){
                sortModel.setName(userProfile.getName());
            }
            String pyName = userProfile.getPinYinName();
            if (pyName != null) {
                // The section letter is the upper-cased first character of the pinyin name.
                // Anything outside A–Z, or an empty pinyin name, is grouped under "#". If the
                // pinyin name is null, no letter is set.
                String sortString = pyName.isEmpty() ? "#" : pyName.substring(0, 1).toUpperCase();
                if (sortString.matches("[A-Z]")) {
                    sortModel.setSortLetters(sortString.toUpperCase());
                }else{
                    sortModel.setSortLetters("#");
                }
            }

            // The model is filled in before this check, but a contact with a null name never gets
            // into the list.
            if(userProfile.getName() != null) {
                list.add(sortModel);
            }
        }
        return list;

    }

    @Override
    public void onClick(View v) {
        // The header's group layout is the only view handled here.
        switch (v.getId()) {
            case R.id.group:
                if (NetworkUtil.isNetworkConnected(getContext())) {
                    // On success the room id is not passed on; AiChatActivity is started with
                    // FLAG_ACTIVITY_NEW_TASK from the fragment's context.
                    M800SDK.getInstance().getSingleUserChatRoomManager().loadRoom("assistant@im.example", new GroupRoomRegistry.GroupRoomCallback() {
                        @Override
                        public void onSuccess(String requestId, String roomId) {
                            Intent intent = new Intent(getContext(), AiChatActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getContext().startActivity(intent);
                        }

                        @Override
                        public void onFailure(String chatRoomRegistryId, M800ChatRoomError error, String debugMessage) {
                            // A short toast is the only feedback when the room fails to load.
                            Toast.makeText(getContext(), "加载失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // When offline, the room is not requested and only a toast is shown.
                    Toast.makeText(getContext(), "网络无连接", Toast.LENGTH_SHORT).show();
                }
                break;
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        contactManager.removeRequestListener(this);
    }

    /**
     * Direction 0 pages up and any other value pages down, and the page size is the number of
     * visible positions minus one. For example, with first 10 and last 16, paging up selects 4.
     * With first 4 it selects 0. Paging down from last 16 selects 17, but only while 16 is below
     * contacts.size().
     */
    public void pageScroll(int direction) {
        // Logged on every call, whichever the direction.
        Log.d("LOG", "下一页");

        int lastVisiblePosition = listView.getLastVisiblePosition();

        int firstVisiblePosition = listView.getFirstVisiblePosition();

        if (direction == 0) {
            //向上翻一页
            if (firstVisiblePosition > 0) {
                int lineCount = lastVisiblePosition - firstVisiblePosition;
                if (firstVisiblePosition > lineCount) {
                    listView.setSelection(firstVisiblePosition - lineCount);
                } else {
                    listView.setSelection(0);
                }
            }

        } else {
            //向下翻页
            if (lastVisiblePosition < contacts.size()) {

                listView.setSelection(lastVisiblePosition + 1);
            }
        }

    }

    public void scrollToTop() {
        listView.setSelection(0);
    }

    public void scrollToBottom() {
        // getCount includes the header row, so with no contacts this selects the header at 0.
        listView.setSelection(listView.getCount() - 1);
    }

    /**
     * Expects speech-order JSON that parseOrderNumber can read; null or empty content does
     * nothing.
     */
    public void selectContactByOrder(String mOrderContent) {
        if (mOrderContent != null && !"".equals(mOrderContent)) {
            LogUtils.debug("AlbumActivity mOrderContent " + mOrderContent);
            int number = parseOrderNumber(mOrderContent);
            // -1 means the order text was null or empty. Larger numbers are bounded by the rows
            // left in the adapter.
            // number counts contact rows from the first visible one, and the header is skipped.
            // For example, with first visible list position 3 and number 2, position is 3.
            int position = Math.max(listView.getFirstVisiblePosition() - listView.getHeaderViewsCount(), 0) + number - 1;
            if (number != -1 && position < adapter.getCount()) {

                Intent intent = new Intent(getActivity(), PersonalActivity.class);
                IM800UserProfile userProfile = ((SortModel) adapter.getItem(position)).getIM800Contact().getUserProfile();
                intent.putExtra(M800Keys.USER_PROFILE_KEY, userProfile);
                startActivity(intent);

            }

        }
    }



    /**
     * Collects every row whose name contains the command text, logs each match into MessageStore
     * as an AI message, and speaks how many matched. Once speech reports a status, a one-shot
     * reply handler under key 6101 picks the Nth match, counting from 1. For example, with three
     * matches, a reply parsed as 2 opens matchedContacts.get(1).
     */
    public void searchContactsByVoice(String command) {

        final List<String> matchedNames = new ArrayList<>();
        final List<IM800Contact> matchedContacts = new ArrayList<>();

        for (int i = 0; i < sortModels.size(); i++) {
            if (sortModels.get(i).getIM800Contact().getUserProfile().getName().contains(command)) {
                IM800Contact matched = sortModels.get(i).getIM800Contact();
                MessageStore.getInstance().addMessage(new MaskMessage(matched.getUserProfile().getName(), MaskMessage.UserType.AI));
                matchedNames.add(matched.getUserProfile().getName());
                matchedContacts.add(matched);
            }
        }


        String tts = "一共为您查到" + matchedNames.size() + "个" + command + ",请说出您需要给第几个发消息";
        BroadcastPhrases.speakWithCallback(tts, new IflytekManager.TtsCallback() {
            @Override
            public void onStatus(int status) {
                // A new map is built each time the callback fires, and the status value is not
                // checked, so any reported status registers the handler.
                HashMap<Integer, TextHandler> replyCallbacks = new HashMap<>();
                replyCallbacks.put(6101, new TextHandler() {
                    @Override
                    public void handle(String text) {
                        // The handler removes itself before parsing, so later replies are not
                        // routed here even when this one names no valid match.
                        IflytekOrderHandler.getInstance().replyCallbacks.remove(6101);
                        int number = parseOrderNumber(text);
                        // Both bounds are needed: parseOrderNumber returns -1 on missing data, and
                        // a number above the match count has no contact.
                        if (number > 0 && matchedNames.size() >= number) {
                            Intent intent = new Intent(getActivity(), PersonalActivity.class);
                            IM800UserProfile userProfile = matchedContacts.get(number - 1).getUserProfile();
                            intent.putExtra(M800Keys.USER_PROFILE_KEY, userProfile);
                            startActivity(intent);
                        }
                    }
                });
                IflytekOrderHandler.getInstance().addReplyCallbacks(replyCallbacks);
                // Refreshes the order list in IflytekOrderActivity through its static adapter
                // after the handler and the match messages were added.
                IflytekOrderActivity.orderAdapter.refresh();

            }

        });


    }

    /**
     * Parses the JSON with Gson into ListNumberBean and walks semantic, slots, param and number; a
     * null at any step returns -1. Malformed JSON makes Gson throw, and the exception is not
     * caught here.
     */
    public int parseOrderNumber(String mOrderContent) {
        if (mOrderContent != null && !"".equals(mOrderContent)) {
            ListNumberBean listNumberBean = new Gson().fromJson(mOrderContent, ListNumberBean.class);
            if (listNumberBean == null || listNumberBean.getSemantic() == null
                    || listNumberBean.getSemantic().getSlots() == null
                    || listNumberBean.getSemantic().getSlots().getParam() == null) {
                return -1;
            }
            String param = listNumberBean.getSemantic().getSlots().getParam().getNumber();
            if (param == null) {
                return -1;
            }
            // Whatever NumberParser returns is passed through without range checks; callers apply
            // their own bounds.
            int number = NumberParser.parseNumber(param);
            return number;
        } else {
            return -1;
        }
    }

    @Override
    public void onRosterUpdated() {

    }

    @Override
    public void onAutoAcceptChanged(boolean autoAccept) {
        // Only switching auto-accept on reloads; switching it off leaves the list as it is.
        if (autoAccept) {
            loadFriends();
        }
    }

    @Override
    public void onError(IM800ContactManager.Error error) {

    }

    @Override
    public void onRequestReceived(M800AddContactRequest m800AddContactRequest) {

    }

    @Override
    public void onRequestResult(String jid, M800AddContactRequest.Direction direction, boolean succeeded) {
        // Reloads for either direction and whether or not the request succeeded.
        loadFriends();
    }

    /**
     * Asks FriendListUtil for the friend list, passing true, and rebuilds the whole list in the
     * result callback.
     */
    private void loadFriends(){
        FriendListUtil.getJallatecFriendList(true, new ResultCallback<List<IM800Contact>>() {
            @Override
            public void onResult(List<IM800Contact> ret) {

                // contacts is cleared first, so an empty or null result leaves it empty and hides
                // the side bar.
                contacts.clear();
                if (ret != null && ret.size() > 0) {
                    sideBar.setVisibility(View.VISIBLE);
                    contacts.addAll(ret);
                } else {
                    sideBar.setVisibility(View.GONE);
                }
                // A null result becomes an empty list, so sorting and the adapter never see null.
                sortModels = ret != null ? buildSortModels(ret) : null;
                if (sortModels == null){
                    sortModels = new ArrayList<>();
                }
                // The comparator is made in createContentView; this guard only covers its absence.
                if (pinyinComparator == null){
                    pinyinComparator = new SortModelComparator();
                }
                Collections.sort(sortModels, pinyinComparator);//排序
                // A new adapter is made on every load, so letter positions and item indexes always
                // match the latest sorted rows; the header view stays on the ListView across
                // setAdapter calls.
                adapter = new FriendListAdapter(getActivity(), sortModels);
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();

            }
        });

    }
}
