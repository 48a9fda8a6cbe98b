/*
 * Lets the user type text and lists every entry from five sources whose name contains it:
 * address-book contacts, M800 friends, incoming add-contact requests, recommended profiles and
 * multi-user chat rooms. initBaseData fills the five source lists: friends at once, and native
 * contacts, requests and rooms through background tasks. Recommendations arrive through an SDK
 * callback, so a search made before a list arrives finds nothing in it. On each text change the
 * watcher clears the shared results list, runs every search to append matches, and installs a
 * fresh SearchAdapter over that list. Request matches come later from per-request server lookups,
 * guarded by a counter. SearchAdapter picks one of five row layouts by the runtime class of each
 * result and wires taps to profile, call, chat, accept or add actions.
 */
package cn.com.jallatec.xiaoka.communicate.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.base.BaseAsyncTask;
import cn.com.jallatec.xiaoka.base.ResultCallback;
import cn.com.jallatec.xiaoka.communicate.Bean.AppDB;
import cn.com.jallatec.xiaoka.communicate.constant.M800Keys;
import cn.com.jallatec.xiaoka.communicate.contact.PersonalActivity;
import cn.com.jallatec.xiaoka.communicate.msg.ChatActivity;
import cn.com.jallatec.xiaoka.communicate.utils.ChatHistoryApi;
import cn.com.jallatec.xiaoka.communicate.utils.FindInfoUtils;
import cn.com.jallatec.xiaoka.util.StringUtil;

import com.bumptech.glide.Glide;
import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.muc.MultiUserChatRoom;
import com.m800.sdk.contact.IM800FindUserManager;
import com.m800.sdk.chat.IM800ChatRoom;
import com.m800.sdk.common.M800PacketError;
import com.m800.sdk.contact.IM800Contact;
import com.m800.sdk.contact.IM800NativeContact;
import com.m800.sdk.contact.IM800UserProfile;
import com.m800.sdk.contact.M800AddContactRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * 在本机联系人、好友、好友请求、推荐联系人和群聊中搜索
 */
public class ContactsSearchActivity extends BaseActivity {

    private ListView contactsListView;// 联系人列表控件
    private TextView finishButton;// 取消搜索
    private ImageView clearButton;// 清空按钮
    private EditText searchEditText;// 搜索联系人
    private LinearLayout emptyLayout;// 空布局
    /**
     * Null until the first text change that finds a match. After that it is replaced by a new
     * instance whenever results become non-empty, which is why beforeTextChanged checks it for
     * null.
     */
    private SearchAdapter adapter;// 搜索结果列表的适配器

    // 本机联系人列表
    private List<IM800NativeContact> nativeContacts;
    // M800的联系人信息
    private List<IM800Contact> contacts;
    // 添加请求
    private List<M800AddContactRequest> addRequests;
    // 推荐联系人信息
    private List<IM800UserProfile> recommendedProfiles;
    // 群聊
    private List<MultiUserChatRoom> chatRooms;
    // 用于保存用户搜索的结果
    private List<Object> results;
    // 好友请求查找的次数，每次按键加一
    private int requestSearchCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_search);
        // The inflated search header is handed to BaseActivity as the top title view.
        setTopTitle(View.inflate(this, R.layout.telt_sou, null));
        initViews();
        // initViews must run first because initBaseData registers the text watcher on
        // searchEditText, which is only looked up there.
        initBaseData();
    }

    /**
     * Handles the clear and cancel views, which register this activity as their click listener in
     * initViews. super.onClick runs first so the base class also sees every click.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.clear:
                // Setting empty text fires the watcher, which empties results. Every search adds
                // nothing for empty text, so the empty layout is shown. The request counter also
                // advances, so pending request lookups from older text are dropped.
                searchEditText.setText("");
                break;
            case R.id.search_finish:
                finish();
            default:
                break;
        }
    }

    /**
     * Looks up the views and opens the soft keyboard on the search box at start. Touching the
     * result list hides the keyboard again.
     */
    private void initViews() {

            emptyLayout = (LinearLayout) findViewById(R.id.linear_notnull);

            // 搜索到的结果
            contactsListView = (ListView) findViewById(R.id.contacts_search_contacts);

        // 搜索框
        searchEditText = (EditText) findViewById(R.id.et_name);

        // 隐藏软件盘
        contactsListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(searchEditText);
                // Returning false leaves the touch unconsumed, so the list still scrolls and its
                // rows still receive clicks.
                return false;
            }
        });

        // The box is made focusable and given focus before showSoftInput, which acts on the view
        // that holds input focus.
        searchEditText.setFocusable(true);
        searchEditText.setFocusableInTouchMode(true);
        searchEditText.requestFocus();
        InputMethodManager inputManager =
                (InputMethodManager) searchEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(searchEditText, 0);

        // 取消搜索
        finishButton = (TextView) findViewById(R.id.search_finish);
        finishButton.setOnClickListener(this);

        // 清空搜索框
        clearButton = (ImageView) findViewById(R.id.clear);
        clearButton.setOnClickListener(this);
    }

    /**
     * Creates the source lists before any load starts, because the loaders' result handlers append
     * into these same lists and the search methods read them.
     */
    private void initBaseData() {
        // 用于保存用户查询的结果
        results = new ArrayList<Object>();
        // 联系人
        nativeContacts = new ArrayList<IM800NativeContact>();
        contacts = new ArrayList<IM800Contact>();
        // 好友请求
        addRequests = new ArrayList<M800AddContactRequest>();
        // 推荐联系人
        recommendedProfiles = new ArrayList<IM800UserProfile>();
        // 群聊
        chatRooms = new ArrayList<MultiUserChatRoom>();

        // 联系人
        new ContactLoadTask().execute();
        // Friends are read synchronously and replace the empty list created just above. The other
        // sources fill in later, when their tasks or callbacks finish.
        loadContacts();
        // 请求
        new RequestLoadTask().execute();
        // 推荐联系人
        loadRecommendedProfiles();
        // 群聊
        new ChatRoomLoadTask().execute();

        // The watcher is registered last, after the loads have started, so typing works on
        // whatever each list holds at that moment.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Clearing here means every change rebuilds results from scratch. The old adapter
                // is notified at once, so its rows disappear instead of reading a list that has
                // shrunk under it.
                results.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The search order fixes the row order: native contacts, friends, recommended
                // profiles, then chat rooms. Requests match only once the server answers, so they
                // are appended after these.
                if (s != null) {
                    searchNativeContacts(s.toString());
                    searchContacts(s.toString());
                    searchRequests(s.toString());
                    searchProfiles(s.toString());
                    searchChatRooms(s.toString());
                }

                // On a match a new adapter is set rather than notified, because the adapter may
                // still be null at the first match. With no match the previous adapter stays
                // attached to the now-empty list.
                if (results.size() != 0) {
                    emptyLayout.setVisibility(View.GONE);
                    adapter = new SearchAdapter();
                    contactsListView.setAdapter(adapter);
                } else {
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });
    }

    /**
     * Case-sensitive substring match on the display name: typing "an" matches "Dan" but not "AN".
     * Null entries and null names are skipped, and empty text adds nothing.
     */
    private void searchNativeContacts(String name) {
        if (StringUtil.isNotEmpty(name) && nativeContacts != null) {
            for (int i = 0; i < nativeContacts.size(); i++) {
                if (nativeContacts.get(i) != null) {
                    if (nativeContacts.get(i).getName() != null) {
                        if (nativeContacts.get(i).getName().contains(name)) {
                            results.add(nativeContacts.get(i));
                        }
                    }
                }
            }
        }
    }

    /**
     * 从所有的联系人中进行模糊查找
     */
    private void searchContacts(String name) {
        // Uses the same case-sensitive substring rule, applied to the name in each friend's user
        // profile. A friend with no profile or no name is skipped.
        if (StringUtil.isNotEmpty(name) && contacts != null) {
            for (int i = 0; i < contacts.size(); i++) {
                if (contacts.get(i) != null) {
                    if (contacts.get(i).getUserProfile() != null) {
                        if (contacts.get(i).getUserProfile().getName() != null) {
                            if (contacts.get(i).getUserProfile().getName().contains(name)) {
                                results.add(contacts.get(i));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 在推荐联系人中模糊查找
     */
    private void searchProfiles(String name) {
        // Applies the same name rule to the recommended profiles. That list is filled only when
        // the loadRecommendedProfiles callback answers, so earlier searches match nothing here.
        if (recommendedProfiles != null) {
            if (StringUtil.isNotEmpty(name)) {
                if (recommendedProfiles != null) {
                    for (int i = 0; i < recommendedProfiles.size(); i++) {
                        IM800UserProfile imProfile = recommendedProfiles.get(i);
                        if (imProfile != null) {
                            String imProfileName = imProfile.getName();
                            if (imProfileName != null && imProfileName.contains(name)) {
                                results.add(recommendedProfiles.get(i));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 从群中模糊查找
     */
    private void searchChatRooms(String get) {
        // The rooms are those appended by ChatRoomLoadTask, and empty text adds nothing.
        if (StringUtil.isNotEmpty(get)) {
            // Only the value returned by getSubject() is matched. Rooms where it is null are skipped.
            if (chatRooms != null && chatRooms.size() > 0) {
                for (int i = 0; i < chatRooms.size(); i++) {
                    if (chatRooms.get(i) != null) {
                        if (chatRooms.get(i).getSubject() != null) {
                            if (chatRooms.get(i).getSubject() != null) {
                                if (chatRooms.get(i).getSubject().contains(get)) {
                                    results.add(chatRooms.get(i));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 添加的好友请求中进行查找
     */
    private void searchRequests(final String name) {
        // Every call takes a new number, even with empty text, and each callback keeps its own
        // copy. Example: typing "a" then "ab" gives searches 1 and 2; a reply for search 1 that
        // arrives afterwards sees requestSearchCount 2 and is ignored.
        final int search = ++requestSearchCount;
        // Empty text starts no lookups, but the counter has already moved on, so replies to
        // earlier lookups are still dropped.
        if (!"".equals(name)) {
            for (int i = 0; i < addRequests.size(); i++) {
                final int position = i;
                // Starts one server lookup per loaded request, resolving the requester's JID to a
                // profile whose name is then matched. The request object itself is what goes into
                // results, and position is captured as final so the callback can read it back.
                M800SDK.getInstance().getFindUserManager().findM800UserByJIDFromServer(
                        addRequests.get(i).getJID(), new IM800FindUserManager.FindM800UserByJIDCallback() {
                            @Override
                            public void complete(String jid, IM800UserProfile im800UserProfile, boolean hasPhoto) {
                                // A match that arrives after a later keystroke belongs to an
                                // older query and is dropped, even when the text is the same again.
                                // A current one is added and the list is set again, as
                                // onTextChanged does, since this runs after it.
                                if (im800UserProfile != null && im800UserProfile.getName() != null
                                        && im800UserProfile.getName().contains(name) && search == requestSearchCount) {
                                    results.add(addRequests.get(position));
                                    emptyLayout.setVisibility(View.GONE);
                                    adapter = new SearchAdapter();
                                    contactsListView.setAdapter(adapter);
                                }
                            }

                            // A failed lookup adds nothing, so that request simply does not appear
                            // for this text.
                            @Override
                            public void error(String jid, M800PacketError m800PacketError, String errorMessage) {
                            }
                        });

            }
        }
    }

    /**
     * Replaces the list created in initBaseData with the one the contact manager returns.
     */
    private void loadContacts() {

        contacts = M800SDK.getInstance().getContactManager().getContacts();
    }

    /**
     * Asks the server for recommended users. On completion all returned profiles are appended to
     * recommendedProfiles; on error the list stays as it is.
     */
    private void loadRecommendedProfiles() {
        M800SDK.getInstance().getFindUserManager().findM800UsersByRecommendation(
                new IM800FindUserManager.FindM800UsersCallback() {

                    @Override
                    public void complete(List<IM800UserProfile> profiles) {
                        recommendedProfiles.addAll(profiles);
                    }

                    @Override
                    public void error(M800PacketError error, String errorMessage) {
                    }
                }, true);
    }

    /**
     * Reads the activity's results list directly, so every change to that list must be followed by
     * notifyDataSetChanged or a new adapter. Rows are typed by class so ListView recycles each
     * layout only for rows of its own kind.
     */
    private class SearchAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Object getItem(int position) {
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // One layout per source, matching the type codes 0 to 4 returned below. ListView needs
            // every returned code to be below this count.
            return 5;
        }

        @Override
        public int getItemViewType(int position) {
            // The checks run in a fixed order and the first match wins, so that order decides the
            // code for an object that implements more than one of these types.
            Object object = results.get(position);

            if (object instanceof IM800NativeContact) {
                return 0;
            } else if (object instanceof IM800Contact) {
                return 1;
            } else if (object instanceof M800AddContactRequest) {
                return 2;
            } else if (object instanceof IM800UserProfile) {
                return 3;
            } else if (object instanceof MultiUserChatRoom) {
                return 4;
            }

            // Any other class gets BaseAdapter's default type of 0.
            return super.getItemViewType(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only the holder for this row's type gets set below; the other four stay null and the
            // bind switch touches only the one for its type.
            ContactHolder contactHolder = null;
            FriendHolder friendHolder = null;
            NewFriendHolder newFriendHolder = null;
            RecommendHolder recommendHolder = null;
            ChatRoomHolder chatRoomHolder = null;

            int viewType = getItemViewType(position);

            // A recycled view always comes from a row of the same type, since the view-type
            // methods are overridden. That is why its tag can be cast straight to the holder for
            // that type.
            if (convertView == null) {
                switch (viewType) {
                    case 0:
                        contactHolder = new ContactHolder();
                        convertView = LayoutInflater.from(ContactsSearchActivity.this).inflate(
                                R.layout.communcication_item, null);
                        contactHolder.titleText = (TextView) convertView.findViewById(R.id.title_name);
                        contactHolder.catalogText = (TextView) convertView.findViewById(R.id.catalog);
                        contactHolder.nameHeaderText = (TextView) convertView.findViewById(R.id.name_header);
                        contactHolder.friendIcon = (ImageView) convertView.findViewById(R.id.is_friend);
                        contactHolder.friendInfoButton = (ImageView) convertView.findViewById(R.id.friend_info);
                        contactHolder.itemInfoLayout = (RelativeLayout) convertView.findViewById(R.id.contacts_item_info);
                        convertView.setTag(contactHolder);
                        break;
                    case 1:
                        friendHolder = new FriendHolder();
                        convertView = LayoutInflater.from(ContactsSearchActivity.this).inflate(
                                R.layout.friend_item, null);
                        friendHolder.titleText = (TextView) convertView.findViewById(R.id.title);
                        friendHolder.catalogText = (TextView) convertView.findViewById(R.id.catalog);
                        friendHolder.avatar = (ImageView) convertView.findViewById(R.id.info_header);
                        friendHolder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.friend_item);
                        convertView.setTag(friendHolder);
                        break;
                    case 2:
                        newFriendHolder = new NewFriendHolder();
                        convertView = LayoutInflater.from(ContactsSearchActivity.this).inflate(
                                R.layout.new_friend_item, null);
                        newFriendHolder.avatar = (ImageView) convertView.findViewById(R.id.iv_profile_iamge);
                        newFriendHolder.nameText = (TextView) convertView.findViewById(R.id.name_textView);
                        newFriendHolder.acceptButton = convertView.findViewById(R.id.btn_accept_add_friend);
                        newFriendHolder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.new_friend_item);
                        convertView.setTag(newFriendHolder);
                        break;
                    case 3:
                        recommendHolder = new RecommendHolder();
                        convertView = LayoutInflater.from(ContactsSearchActivity.this).inflate(
                                R.layout.recommend_item, null);
                        recommendHolder.avatar = (ImageView) convertView.findViewById(R.id.recommend_header);
                        recommendHolder.nameText = (TextView) convertView.findViewById(R.id.recommend_name);
                        recommendHolder.addButton = (Button) convertView.findViewById(R.id.recommend_button);
                        recommendHolder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.recommend_item);
                        convertView.setTag(recommendHolder);
                        break;
                    case 4:
                        chatRoomHolder = new ChatRoomHolder();
                        convertView = LayoutInflater.from(ContactsSearchActivity.this).inflate(
                                R.layout.dian_item, null);
                        chatRoomHolder.avatar = (ImageView) convertView.findViewById(R.id.message_header);
                        chatRoomHolder.titleText = (TextView) convertView.findViewById(R.id.name);
                        chatRoomHolder.timeText = (TextView) convertView.findViewById(R.id.time);
                        chatRoomHolder.lastMessageText = (TextView) convertView.findViewById(R.id.lastmsg);
                        chatRoomHolder.messageCountText = (TextView) convertView.findViewById(R.id.message_count);
                        chatRoomHolder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.chat_group_item);
                        convertView.setTag(chatRoomHolder);
                        break;
                }
            } else {
                switch (viewType) {
                    case 0:
                        contactHolder = (ContactHolder) convertView.getTag();
                        break;
                    case 1:
                        friendHolder = (FriendHolder) convertView.getTag();
                        break;
                    case 2:
                        newFriendHolder = (NewFriendHolder) convertView.getTag();
                        break;
                    case 3:
                        recommendHolder = (RecommendHolder) convertView.getTag();
                        break;
                    case 4:
                        chatRoomHolder = (ChatRoomHolder) convertView.getTag();
                        break;
                }
            }

            switch (viewType) {
                case 0:
                    // Binds an address-book contact. The catalog header is hidden because search
                    // results have no grouping.
                    final IM800NativeContact nativeContact = (IM800NativeContact) results.get(position);

                    contactHolder.catalogText.setVisibility(View.GONE);
                    contactHolder.titleText.setText(nativeContact.getName());

                    final String name  = nativeContact.getName();
                    // Only the first number is used, both for the friend lookup and for the call;
                    // a contact with no number has none and is no friend.
                    final String phoneNumber = nativeContact.getPhoneNumberList().isEmpty() ? null
                            : nativeContact.getPhoneNumberList().get(0).getPhoneNumber();
                    // Both the friend icon and the info button's target depend on whether this
                    // number resolves to an M800 contact.
                    final IM800Contact contact = M800SDK.getInstance().getContactManager().getContact(phoneNumber);

                    if (contact != null) {
                        contactHolder.friendIcon.setVisibility(View.VISIBLE);
                    } else {
                        contactHolder.friendIcon.setVisibility(View.GONE);
                    }

                    // The round header shows the last character of the name; for example, "张三"
                    // shows "三".
                    contactHolder.nameHeaderText.setText(name.substring(name.length() - 1,name.length()));

                    // Listeners are set again on every bind, because a recycled row must act on
                    // its current item, not on the one it showed before.
                    contactHolder.friendInfoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // For a friend, PersonalActivity is opened with the friend's profile.
                            // Otherwise ContactsInfoActivity is opened with the name and number as
                            // plain extras.
                            if (contact != null) {
                                Intent mIntent = new Intent(ContactsSearchActivity.this, PersonalActivity.class);
                                mIntent.putExtra(M800Keys.USER_PROFILE_KEY, contact.getUserProfile());
                                startActivity(mIntent);
                            } else {
                                Intent mIntent = new Intent(ContactsSearchActivity.this, ContactsInfoActivity.class);
                                mIntent.putExtra("name", nativeContact.getName());
                                mIntent.putExtra("phonenumber", phoneNumber);
                                startActivity(mIntent);
                            }
                        }});

                    // Tapping the row dials the number directly, if there is one. ACTION_CALL needs
                    // the CALL_PHONE permission.
                    contactHolder.itemInfoLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (phoneNumber != null) {
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                                startActivity(intent);
                            }

                        }
                    });
                    break;
                case 1:
                    // Binds a friend: the profile name, and the avatar loaded by Glide with the
                    // default header as both placeholder and error image.
                    final IM800Contact imContact = (IM800Contact) results.get(position);
                    friendHolder.catalogText.setVisibility(View.GONE);

                    final IM800UserProfile imUserProfile = imContact.getUserProfile();
                    friendHolder.titleText.setText(imUserProfile.getName());
                    // dontAnimate turns off Glide's transition when the image is set into the
                    // recycled ImageView.
                    Glide.with(ContactsSearchActivity.this).load(imUserProfile.getProfileImageURL()).placeholder(R.mipmap.default_header)
                            .error(R.mipmap.default_header).dontAnimate().into(friendHolder.avatar);

                    friendHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent mIntent = new Intent(ContactsSearchActivity.this, PersonalActivity.class);
                            // The profile is read again from the contact at click time and passed
                            // to PersonalActivity.
                            IM800UserProfile imUserProfile = imContact.getUserProfile();
                            mIntent.putExtra(M800Keys.USER_PROFILE_KEY, imUserProfile);
                            startActivity(mIntent);

                        }
                    }); break;
                case 2:
                    final M800AddContactRequest request = (M800AddContactRequest) results.get(position);

                    // Only an incoming request shows an enabled accept button. It is re-enabled on
                    // each bind, so a button disabled by an earlier tap becomes usable again once
                    // the row is rebound.
                    if (request.getDirection() == M800AddContactRequest.Direction.Incoming) {
                        newFriendHolder.acceptButton.setVisibility(View.VISIBLE);
                        newFriendHolder.acceptButton.setEnabled(true);

                    final NewFriendHolder holder = newFriendHolder;
                    newFriendHolder.acceptButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The button is disabled first, so a second tap cannot start another
                            // task while the first is still running.
                            holder.acceptButton.setEnabled(false);
                            // With accept true, this task removes the request from results once
                            // the SDK returns NO_ERROR.
                            new AddContactTask(request, true).execute();

                            // The history service call runs on a plain thread, separate from the
                            // task above, and its result is not checked.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    ChatHistoryApi.agreeFriendRequest(request.getJID(), M800SDK.getInstance().getUserJID());
                                }
                            }).start();
                        }
                    });
                } else {
                        // For a request that is not incoming, no button is shown.
                        newFriendHolder.acceptButton.setVisibility(View.GONE);
                    }

                    final NewFriendHolder holder = newFriendHolder;
                    // The name and avatar are filled when the profile callback answers; holder is
                    // captured as final for it. With no profile, the JID stands in for the name
                    // and the row gets no new click listener.
                    FindInfoUtils.loadProfile(request.getJID(), new ResultCallback<IM800UserProfile>() {
                        @Override
                        public void onResult(final IM800UserProfile result) {
                            if (result == null) {
                                holder.nameText.setText(request.getJID());
                            } else {

                                Glide.with(AppDB.getContext()).load(result.getProfileImageURL()).placeholder(R.mipmap.default_header)
                                        .error(R.mipmap.default_header).dontAnimate().into(holder.avatar);

                                holder.nameText.setText(result.getName());

                                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent mIntent = new Intent(ContactsSearchActivity.this, PersonalActivity.class);
                                        // PersonalActivity receives the profile, the request and
                                        // the update flag, so it opens with the pending request
                                        // attached.
                                        mIntent.putExtra(M800Keys.USER_PROFILE_KEY, result);
                                        mIntent.putExtra(M800Keys.ADD_CONTACT_REQUEST_KEY, request);
                                        mIntent.putExtra(M800Keys.UPDATE_USER_PROFILE_ACTION, true);
                                        startActivity(mIntent);
                                    }
                                });
                            }
                        }
                    });

                    break;
                case 3:
                    // Binds a recommended profile: the avatar, the name, and an add button whose
                    // state depends on any outgoing request for this JID.
                    final IM800UserProfile profile = (IM800UserProfile) results.get(position);
                    Glide.with(ContactsSearchActivity.this).load(profile.getProfileImageURL()).placeholder(R.mipmap.default_header)
                            .error(R.mipmap.default_header).dontAnimate().into(recommendHolder.avatar);

                    recommendHolder.nameText.setText(profile.getName());

                    // If an outgoing request already exists for this JID, the button shows the
                    // waiting label and is disabled. Otherwise it shows the add label, is enabled
                    // and gets a listener.
                    if (M800SDK.getInstance().getContactManager().getContactRequest(profile.getJID(), M800AddContactRequest.Direction.Outgoing) != null) {
                        recommendHolder.addButton.setText("等待验证");
                        recommendHolder.addButton.setEnabled(false);

                    } else {
                        recommendHolder.addButton.setText("添加");
                        recommendHolder.addButton.setEnabled(true);

                    final RecommendHolder buttonHolder = recommendHolder;
                    recommendHolder.addButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            M800AddContactRequest request = new M800AddContactRequest(profile.getJID(), "123",
                                    M800AddContactRequest.Direction.Outgoing);

                            // addContactRequest returns its error code synchronously on the UI
                            // thread. Only NO_ERROR notifies the history service and switches the
                            // button to the waiting state.
                            M800PacketError error = M800SDK.getInstance().getContactManager().addContactRequest(request);

                            if (error == M800PacketError.NO_ERROR) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ChatHistoryApi.sendFriendRequest(M800SDK.getInstance().getUserJID(),
                                                profile.getJID());
                                    }
                                }).start();

                                buttonHolder.addButton.setText("等待验证");
                                buttonHolder.addButton.setEnabled(false);
                                // notifyDataSetChanged rebinds the visible rows, which runs the
                                // outgoing-request check above again for each of them.
                                notifyDataSetChanged();
                            }
                        }
                    });
                }

                // Tapping anywhere else on the row opens PersonalActivity with this profile,
                // whatever the button state.
                recommendHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent mIntent = new Intent(ContactsSearchActivity.this, PersonalActivity.class);
                        mIntent.putExtra(M800Keys.USER_PROFILE_KEY, profile);
                        startActivity(mIntent);

                    }
                });

                    break;
                case 4:
                    // The unread count view from the shared layout is hidden; the time and
                    // last-message views are not filled here.
                    chatRoomHolder.messageCountText.setVisibility(View.GONE);
                    // The cast is to the IM800ChatRoom interface. Title and avatar are set only
                    // when the object is a MultiUserChatRoom, which every entry from
                    // searchChatRooms is.
                    final IM800ChatRoom imChatRoom = (IM800ChatRoom) results.get(position);
                    if (imChatRoom instanceof MultiUserChatRoom) {

                        String roomID = ((MultiUserChatRoom) imChatRoom).getRoomId();
                        // The title and avatar come from the room that the manager returns for
                        // this ID, not from the object held in results.
                        MultiUserChatRoom multiChatRoom = M800SDK.getInstance().getMultiUserChatRoomManager().getChatRoomById(roomID);

                        String subject = multiChatRoom.getSubject();

                        chatRoomHolder.titleText.setText(subject);

                        Glide.with(ContactsSearchActivity.this).load(multiChatRoom.getAvatarFile())
                                .placeholder(R.mipmap.default_header).error(R.mipmap.default_header).dontAnimate()
                                .into(chatRoomHolder.avatar);
                    }


                    chatRoomHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ContactsSearchActivity.this, ChatActivity.class);
                            // ChatActivity is started with the room ID and a type extra of 1.
                            intent.putExtra("type", 1);
                            intent.putExtra("RoomID", imChatRoom.getRoomId());
                            startActivity(intent);
                        }
                    });
                    break;
            }

            return convertView;
        }

        /**
         * Holds a type-0 row's child views so a recycled row skips findViewById. The other holders
         * do the same for their own layouts.
         */
        private class ContactHolder {
            private TextView catalogText;
            private TextView titleText;
            private TextView nameHeaderText;
            private ImageView friendIcon;
            private ImageView friendInfoButton;
            private RelativeLayout itemInfoLayout;
        }

        private class FriendHolder {
            TextView catalogText;
            TextView titleText;
            ImageView avatar;
            RelativeLayout itemLayout;
        }

        private class NewFriendHolder {
            ImageView avatar;
            TextView nameText;
            /**
             * The accept button is held as a plain View, because only its visibility, enabled
             * state and click listener are used.
             */
            View acceptButton;
            RelativeLayout itemLayout;
        }

        private class RecommendHolder {
            private ImageView avatar;
            private TextView nameText;
            private Button addButton;
            private RelativeLayout itemLayout;
        }

        private class ChatRoomHolder {
            ImageView avatar;
            TextView titleText;
            TextView timeText;
            TextView lastMessageText;
            TextView messageCountText;
            RelativeLayout itemLayout;
        }
    }

    /**
     * Runs one SDK contact call in the background for a request row; on NO_ERROR it removes that
     * request from results and refreshes the list.
     */
    private class AddContactTask extends BaseAsyncTask<Void, Void, M800PacketError> {

        private M800AddContactRequest request;
        private boolean accept;

        private AddContactTask(M800AddContactRequest request, boolean accept) {
            this.request = request;
            this.accept = accept;
        }

        @Override
        protected M800PacketError doInBackground(Void... params) {
            // The SDK method is chosen by the request's direction and the accept flag; its error
            // code is passed on to deliverResult.
            if (request.getDirection() == M800AddContactRequest.Direction.Outgoing) {
                return M800SDK.getInstance().getContactManager().unblockContact(request.getJID());
            } else {
                if (accept) {
                    return M800SDK.getInstance().getContactManager().blockContact(request.getJID());
                } else {
                    return M800SDK.getInstance().getContactManager().inviteContact(request.getJID());
                }
            }
        }

        @Override
        protected void deliverResult(M800PacketError error) {
            hideLoading();

            if (error == M800PacketError.NO_ERROR) {
                // Only NO_ERROR removes the row. On failure the request stays, and its accept
                // button remains disabled until the row is bound again.
                results.remove(request);
            }

            // The notify runs in either case. This task is only started from a row's button, so an
            // adapter exists by then.
            adapter.notifyDataSetChanged();
        }
    }

    private class ChatRoomLoadTask extends BaseAsyncTask<Void, Void, List<MultiUserChatRoom>> {

        @Override
        protected List<MultiUserChatRoom> doInBackground(Void... params) {
            // This local list shadows the activity field of the same name; the field itself is
            // only changed in deliverResult.
            List chatRooms = new ArrayList();
            List muc = M800SDK.getInstance().getMultiUserChatRoomManager().getChatRooms();
            chatRooms.addAll(muc);
            return chatRooms;
        }

        @Override
        protected void deliverResult(List<MultiUserChatRoom> list) {
            // The rooms are appended to the activity's list; searches made before this point find
            // no rooms.
            chatRooms.addAll(list);
        }
    }

    private class RequestLoadTask extends BaseAsyncTask<Void, Void, List<M800AddContactRequest>> {

        @Override
        protected List<M800AddContactRequest> doInBackground(Void... params) {
            List<M800AddContactRequest> requests = new ArrayList<M800AddContactRequest>();
            // Incoming requests
            List<M800AddContactRequest> incomingRequests = M800SDK.getInstance().getContactManager().getContactRequests(M800AddContactRequest.Direction.Incoming);
            return incomingRequests;
        }

        @Override
        protected void deliverResult(List<M800AddContactRequest> list) {
            // The loaded requests are appended to the activity's list; searches made before this
            // point start no lookups.
            addRequests.addAll(list);
        }
    }

    private class ContactLoadTask extends BaseAsyncTask<Void, Void, List<IM800NativeContact>> {

        @Override
        protected List<IM800NativeContact> doInBackground(Void... params) {
            // Reads the phone's address-book contacts through the SDK, off the UI thread.
            return M800SDK.getInstance().getContactManager().getNativeContacts();
        }

        @Override
        protected void deliverResult(List<IM800NativeContact> list) {
            // The loaded contacts are appended to the list created in initBaseData; searches made
            // before this point find no native contacts.
            nativeContacts.addAll(list);
        }
    }
}
