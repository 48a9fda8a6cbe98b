/*
 * Shows the device's native contacts, fetched through the M800 SDK, in a list indexed by first
 * letter, with a header row linking to friends, new friends and groups, and it also answers voice
 * commands. Contacts load on a background task once the READ_CONTACTS permission callback fires,
 * and again when auto-accept is switched on. Each load rebuilds sortedContacts and the adapter.
 * The fragment registers itself as the contact manager's request listener while its views are
 * built, and incoming or finished add requests refresh the new-friend badge. Paging, dialling by
 * spoken position and keyword search all read sortedContacts, so they depend on a load having
 * finished.
 */
package cn.com.jallatec.xiaoka.communicate.view.fragment;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.base.BaseAsyncTask;
import cn.com.jallatec.xiaoka.callback.ResultCallback;
import cn.com.jallatec.xiaoka.communicate.adapter.ContactsAdapter;
import cn.com.jallatec.xiaoka.communicate.contact.ChatGroupActivity;
import cn.com.jallatec.xiaoka.communicate.utils.LocalCallStatusUtil;
import cn.com.jallatec.xiaoka.communicate.view.ContactsSearchActivity;
import cn.com.jallatec.xiaoka.communicate.view.JallatecFriendActivity;
import cn.com.jallatec.xiaoka.communicate.view.MLoginActivity;
import cn.com.jallatec.xiaoka.communicate.view.NewFriendActivity;
import cn.com.jallatec.xiaoka.domain.ListNumberBean;
import cn.com.jallatec.xiaoka.domain.PermissionCheck;
import cn.com.jallatec.xiaoka.domain.SortModel;
import cn.com.jallatec.xiaoka.iflytek.BroadcastPhrases;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrderActivity;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrderHandler;
import cn.com.jallatec.xiaoka.iflytek.MessageStore;
import cn.com.jallatec.xiaoka.iflytek.TextHandler;
import cn.com.jallatec.xiaoka.iflytek.bean.MaskMessage;
import cn.com.jallatec.xiaoka.iflytek.IflytekManager;
import cn.com.jallatec.xiaoka.music.utils.NumberParser;
import cn.com.jallatec.xiaoka.callback.AppConfig;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.LoginUtil;
import cn.com.jallatec.xiaoka.view.SideBar;

import com.google.gson.Gson;
import com.elvavo.pinyin.PinyinConverter;
import com.m800.sdk.M800SDK;
import com.m800.sdk.contact.IM800ContactManager;
import com.m800.sdk.contact.IM800NativeContact;
import com.m800.sdk.contact.M800AddContactRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;


/*
 *
 * 联系人展示
 *
 * 功能：1，显示联系人。
 *      2，展示新朋友个数。
 *      3，展示好友,新朋友，群组
 * */

public class ContactsFragment extends Fragment implements View.OnClickListener, IM800ContactManager
        .RequestListener {

    private ListView contactsListView;//好友列表
    /**
     * Contacts kept in the order the SDK returned them, each tagged with a section letter. This is
     * null until the first load finishes, and the paging and voice methods index into it.
     */
    private List<SortModel> sortedContacts;
    private LinearLayout friendLayout, newFriendLayout, groupLayout, searchLayout;
    /**
     * Recreated on every load, and read by the sidebar listener, which ignores touches while this
     * is still null.
     */
    private ContactsAdapter contactsAdapter;
    private SideBar sideBar;
    private TextView chooseTextView;
    private AppConfig pinyinHelper;
    private IM800ContactManager contactManager;
    private LinearLayout notLoginLayout;
    private Button goLoginButton;
    /**
     * Badge in the list header that shows how many incoming contact requests are pending.
     */
    private TextView newFriendCountView;

    private LinearLayout notContactsLayout;
    private EditText searchEdit;
    private Button settingButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogUtils.debug("ContactsFragment");
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);
        // initViews must run before refreshNewFriendCount below, because it assigns contactManager
        // and newFriendCountView, which that method uses.
        initViews(view);
        FragmentActivity activity = getActivity();
        // The permission request is made only when the host is a BaseActivity. With any other
        // host, no contact load starts from here.
        if (activity != null && activity instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) activity;

            baseActivity.requestPermission(new PermissionCheck(Manifest.permission.READ_CONTACTS,
                    new ResultCallback() {
                        @Override
                        public void onResult(String result) {
                            // The load starts from the permission callback, and the result string
                            // passed to it is not inspected.
                            LoadContactsTask loadContactsTask = new LoadContactsTask();
                            loadContactsTask.execute();
                        }
                    }));
        }
        // The badge is filled from the SDK's current request count straight away, without waiting
        // for the contact load.
        refreshNewFriendCount();

        return view;

    }

    /**
     * Reads the number of pending incoming add requests and shows it on the badge with a cap: 0
     * hides the badge, 5 shows "5" and 150 shows "99+".
     */
    private void refreshNewFriendCount() {
        int count = contactManager.countContactRequests(M800AddContactRequest.Direction.Incoming);
        if (count > 0) {
            newFriendCountView.setVisibility(View.VISIBLE);
            if (count > 99) {
                newFriendCountView.setText("99+");
            } else {
                newFriendCountView.setText(String.valueOf(count));
            }
        } else {
            newFriendCountView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The login state is checked again on every resume, because initViews sets the overlay
        // only once, when the view is built.
        if (!LoginUtil.checkLogin(getContext())) {
            notLoginLayout.setVisibility(View.VISIBLE);

        } else {
            notLoginLayout.setVisibility(View.GONE);
        }
    }

    private void initViews(View view) {
        notLoginLayout = (LinearLayout) view.findViewById(R.id.communication_not_login);
        if (LoginUtil.checkLogin(getContext())) {
            notLoginLayout.setVisibility(View.GONE);
        } else {
            notLoginLayout.setVisibility(View.VISIBLE);
        }
        goLoginButton = (Button) view.findViewById(R.id.communication_go_login);
        goLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the login screen. The overlay is updated by the check in onResume when the
                // user comes back.
                Intent intent = new Intent(ContactsFragment.this.getContext(), MLoginActivity.class);
                startActivity(intent);
            }
        });

        notContactsLayout = (LinearLayout) view.findViewById(R.id.not_contacts);
        settingButton = (Button) view.findViewById(R.id.contacts_setting);
        settingButton.setOnClickListener(this);

        searchEdit = (EditText) view.findViewById(R.id.contacts_edit);
        searchLayout = (LinearLayout) view.findViewById(R.id.contacts_search);
        searchLayout.setOnClickListener(this);

        contactsListView = (ListView) view.findViewById(R.id.contacts_listview);
        View headView = LayoutInflater.from(getContext()).inflate(R.layout.contacts_top, null);
        // The header is added as not selectable and occupies the list's first positions. For that
        // reason, positions coming from the sidebar are shifted by getHeaderViewsCount(), and so
        // are positions used by voice dialling.
        contactsListView.addHeaderView(headView, contactsListView, false);

        friendLayout = (LinearLayout) headView.findViewById(R.id.contacts_friend);
        newFriendLayout = (LinearLayout) headView.findViewById(R.id.contacts_new_friend);
        groupLayout = (LinearLayout) headView.findViewById(R.id.contacts_group);
        newFriendCountView = (TextView) headView.findViewById(R.id.new_friend_count);

        friendLayout.setOnClickListener(this);
        newFriendLayout.setOnClickListener(this);
        groupLayout.setOnClickListener(this);

        sideBar = (SideBar) view.findViewById(R.id.contacts_sidebar);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                if (contactsAdapter == null) {
                    return;
                }
                // Uses the first character of the touched letter as a section key and asks the
                // adapter for the first row in that section. A result of -1 means no contact falls
                // in that section, and the list stays where it is.
                int position = contactsAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    // Adapter positions do not count the header, so the header count is added to
                    // reach the matching ListView row.
                    contactsListView.setSelection(position + contactsListView.getHeaderViewsCount());

                }

            }
        });
        chooseTextView = (TextView) view.findViewById(R.id.contacts_choose);
        sideBar.setTextView(chooseTextView);
        pinyinHelper = AppConfig.getInstance();
        contactManager = M800SDK.getInstance().getContactManager();
        // onDestroyView passes this to contactManager.removeRequestListener, so each view build is matched by one call
        // there.
        contactManager.setRequestListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contactManager.removeRequestListener(this);
    }

    @Override
    public void onClick(View view) {
        // The header entries open the friends, new-friends and group screens. The search bar opens
        // a separate search screen instead of filtering this list in place.
        switch (view.getId()) {
            case R.id.contacts_friend:
                Intent jallatecIntent = new Intent(getContext(), JallatecFriendActivity.class);
                getContext().startActivity(jallatecIntent);
                break;
            case R.id.contacts_new_friend:
                Intent newFriendIntent = new Intent(getContext(), NewFriendActivity.class);
                getContext().startActivity(newFriendIntent);
                break;
            case R.id.contacts_group:
                Intent groupIntent = new Intent(getContext(), ChatGroupActivity.class);
                getContext().startActivity(groupIntent);
                break;
            case R.id.contacts_search:
                startActivity(new Intent(getActivity(), ContactsSearchActivity.class));
                break;

            default:
                break;
        }
    }

    @Override
    public void onRosterUpdated() {

    }

    @Override
    public void onAutoAcceptChanged(boolean state) {
        // Only a switch to auto-accept starts a new contact load. Turning auto-accept off leaves
        // the current list unchanged.
        if (state) {
            LoadContactsTask loadContactsTask = new LoadContactsTask();
            loadContactsTask.execute();
        }
    }

    @Override
    public void onError(IM800ContactManager.Error error) {

    }

    @Override
    public void onRequestReceived(M800AddContactRequest addContactRequest) {
        // Both a newly received request and the result of any request re-read the count from the
        // SDK, so the badge follows its current state.
        refreshNewFriendCount();
    }

    @Override
    public void onRequestResult(String jid, M800AddContactRequest.Direction direction, boolean succeeded) {
        refreshNewFriendCount();
    }

    /**
     * 异步任务加载通讯录数据处理
     */
    private class LoadContactsTask extends BaseAsyncTask<Void, Void, List<IM800NativeContact>> {
        @Override
        protected List<IM800NativeContact> doInBackground(Void... voids) {
            // Only the fetch happens here, and all view updates go through applyContacts from
            // deliverResult.
            return loadContacts(voids);
        }

        @Override
        protected void deliverResult(List<IM800NativeContact> result) {
            applyContacts(result);
        }

        protected List<IM800NativeContact> loadContacts(Void... params) {
            // Asks the SDK's contact manager for the device's native contacts. The parameters are
            // not used.
            return M800SDK.getInstance().getContactManager().getNativeContacts();
        }

        /**
         * Replaces sortedContacts and builds a fresh adapter each time, so a repeated load swaps
         * in the whole list rather than merging with the old one.
         */
        protected void applyContacts(List<IM800NativeContact> result) {
            sortedContacts = toSortModels(result);

            contactsAdapter = new ContactsAdapter(getActivity(), sortedContacts);
            contactsListView.setAdapter(contactsAdapter);
            contactsAdapter.notifyDataSetChanged();



        }
    }

    /**
     * Wraps each native contact in a SortModel, keeps the input order and assigns a section letter
     * from the first character of its pinyin name. A name converting to "zhang" gets "Z", and a
     * pinyin starting with a digit or a symbol gets "#".
     */
    private List<SortModel> toSortModels(List<IM800NativeContact> contacts) {
        List<SortModel> sortedContacts = new ArrayList<SortModel>();
        for (int i = 0; i < contacts.size(); i++) {
            SortModel sortModel = new SortModel();
            sortModel.setInfo(contacts.get(i));
            sortModel.setName(contacts.get(i).getName());
            //获取首字母
            String pinyin = PinyinConverter.convert(contacts.get(i).getPinYinName());
            // Upper-casing the character before the [A-Z] test lets lower-case pinyin qualify for
            // a letter section.
            String string = pinyin.substring(0, 1).toUpperCase();
            if (string.matches("[A-Z]")) {
                sortModel.setSortLetters(string.toUpperCase());
            } else {
                sortModel.setSortLetters("#");
            }
            sortedContacts.add(sortModel);
        }
        return sortedContacts;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time this page becomes the visible one for a logged-in user, a phrase from
        // BroadcastPhrases is spoken. No phrase is spoken while the user is logged out.
        if (isVisibleToUser && LoginUtil.isLoggedIn()) {
            String s = BroadcastPhrases.randomPhrase(4355);
            BroadcastPhrases.speak(s);
        }
    }

    /**
     * Direction 0 scrolls up by one screenful and any other value scrolls down. Going up with
     * first=20 and last=30, the span is 10 and row 10 is selected; with first=6 the selection
     * clamps to row 0; at first=0 nothing happens. Going down with last=30, row 31 is selected,
     * but only while last is below sortedContacts.size(), which must therefore already be loaded.
     */
    private void scrollPage(int direction) {
        Log.d("LOG", "下一页");
        int lastVisibleIndex = contactsListView.getLastVisiblePosition();
        int firstVisibleIndex = contactsListView.getFirstVisiblePosition();

        if (direction == 0) {
            if (firstVisibleIndex > 0) {
                int len = lastVisibleIndex - firstVisibleIndex;
                if (firstVisibleIndex > len) {
                    contactsListView.setSelection(firstVisibleIndex - len);
                } else {
                    contactsListView.setSelection(0);
                }
            }
        } else {
            if (lastVisibleIndex < sortedContacts.size()) {
                contactsListView.setSelection(lastVisibleIndex + 1);
            }
        }


    }

    /**
     * Voice command entry point that moves one screenful down.
     */
    public void pageDown() {
        scrollPage(1);
    }

    /**
     * Voice command entry point that moves one screenful up.
     */
    public void pageUp() {
        scrollPage(0);
    }

    public void scrollToTop() {
        contactsListView.setSelection(0);
    }

    public void scrollToBottom() {
        // Selects by the last index in sortedContacts, so a load must have finished before this is
        // called.
        contactsListView.setSelection(sortedContacts.size() - 1);
    }

    /**
     * Reads the spoken number as a 1-based position counted from the top visible row and dials
     * that contact. Empty text, an unparsable reply or a position outside sortedContacts leads to
     * no call.
     */
    public void callByVoice(String text) {
        if (text != null && !"".equals(text)) {
            int num = parseContactIndex(text);
            if (num != -1) {
                // Worked: spoken "2" with first visible list position 5 gives index 5 in
                // sortedContacts.
                num = num - 1 + Math.max(contactsListView.getFirstVisiblePosition() - contactsListView.getHeaderViewsCount(), 0);
                // This bounds check keeps both a spoken "0" and a number past the end of the list
                // from reaching sortedContacts.get.
                if (num >= 0 && num < sortedContacts.size()) {
                    LocalCallStatusUtil.getInstance().setCalling(true);
                    // The chosen contact needs at least one phone number; the first one is dialled.
                    // The call status is flagged before every ACTION_CALL here.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + sortedContacts.get(num).getInfo().getPhoneNumberList().get(0).getPhoneNumber()));
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * 通过关键字搜索联系人
     *
     * @param keyWords 关键字
     */
    public void searchContactsByVoice(final String keyWords) {
        // Both lists collect the same matches. The size of names is spoken and checked against the
        // reply, and sortModelList is indexed when dialling.
        final ArrayList<SortModel> names = new ArrayList<>();
        final ArrayList<SortModel> sortModelList = new ArrayList<>();
        for (int i = 0; i < sortedContacts.size(); i++) {
            // Matching is a plain, case-sensitive substring test on the display name. Each match
            // is also added to MessageStore as an AI message.
            if (sortedContacts.get(i).getName().contains(keyWords)) {
                MessageStore.getInstance().addMessage(new MaskMessage(sortedContacts.get(i).getName(), MaskMessage.UserType.AI));
                names.add(sortedContacts.get(i));
                sortModelList.add(sortedContacts.get(i));
            }
        }
        // The prompt states the match count and asks which ordinal to call.
        final String text = "一共为您查到" + names.size() + "个" + keyWords + ",请说出您需要打电话给第几个";
        BroadcastPhrases.speakWithCallback(text, new IflytekManager.TtsCallback() {
            @Override
            public void onStatus(int status) {
                // After the prompt's speech reports a status, a reply handler is registered with
                // IflytekOrderHandler under key 6101, and it removes itself on the first reply it
                // handles.
                HashMap<Integer, TextHandler> replyCallbacks = new HashMap<>();
                replyCallbacks.put(6101, new TextHandler() {
                    @Override
                    public void handle(String data) {
                        IflytekOrderHandler.getInstance().replyCallbacks.remove(6101);
                        int num = parseContactIndex(data);
                        // With three matches, a reply of "2" dials the second match at
                        // sortModelList index 1. A reply of 0, -1 or anything above the match
                        // count is ignored.
                        if (num > 0 && names.size() >= num) {
                            LocalCallStatusUtil.getInstance().setCalling(true);

                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + sortModelList.get(num - 1).getInfo().getPhoneNumberList().get(0).getPhoneNumber()));
                            startActivity(intent);
                        }
                    }
                });
                IflytekOrderHandler.getInstance().addReplyCallbacks(replyCallbacks);
                // Reads IflytekOrderActivity's static orderAdapter, so that activity must have set
                // it before this callback runs.
                IflytekOrderActivity.orderAdapter.refresh();
            }
        });
    }

    /**
     * 解析语音返回的联系人的序号
     *
     * @param text json字符串
     * @return 联系人的序号
     */
    public int parseContactIndex(String text) {
        // Returns -1 for null or empty text, or a reply without a number slot, which the callers
        // treat as no answer.
        if (text != null && !"".equals(text)) {
            Gson gson = new Gson();
            // The reply is parsed as JSON, and the number is taken from its
            // semantic.slots.param.number path.
            ListNumberBean numberBean = gson.fromJson(text, ListNumberBean.class);
            if (numberBean == null || numberBean.getSemantic() == null || numberBean.getSemantic().getSlots() == null
                    || numberBean.getSemantic().getSlots().getParam() == null
                    || numberBean.getSemantic().getSlots().getParam().getNumber() == null) {
                return -1;
            }
            String numbs = numberBean.getSemantic().getSlots().getParam().getNumber();
            // The slot text is converted by NumberParser, and its result is returned unchanged.
            return NumberParser.parseNumber(numbs);
        }
        return -1;
    }
}
