/*
 * Shows two lists: pending incoming add-contact requests and users recommended by the M800
 * find-user manager, and lets the user accept a request or open a profile. Requests are rebuilt
 * off the UI thread by LoadRequestsTask, and each row's profile comes from the local cache or is
 * filled in later from the server. Recommendations sit in a shared list that the SDK callbacks
 * update under its own lock. The activity binds to AppM800Service to clear add-contact
 * notifications on resume, and listens for request results to drop finished entries.
 */
package cn.com.jallatec.xiaoka.communicate.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.base.BaseAsyncTask;
import cn.com.jallatec.xiaoka.communicate.adapter.RecommendAdapter;
import cn.com.jallatec.xiaoka.communicate.constant.M800Keys;
import cn.com.jallatec.xiaoka.communicate.contact.PersonalActivity;
import cn.com.jallatec.xiaoka.communicate.service.AppM800Service;
import cn.com.jallatec.xiaoka.communicate.service.CleanupCallback;
import cn.com.jallatec.xiaoka.communicate.utils.ChatHistoryApi;
import cn.com.jallatec.xiaoka.util.LogUtils;

import com.bumptech.glide.Glide;
import com.m800.sdk.M800SDK;
import com.m800.sdk.common.M800PacketError;
import com.m800.sdk.contact.IM800ContactManager;
import com.m800.sdk.contact.IM800UserProfile;
import com.m800.sdk.contact.M800AddContactRequest;
import com.m800.sdk.contact.M800AddContactRequest.Direction;
import com.m800.sdk.contact.IM800FindUserManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 新朋友
 */
public class NewFriendActivity extends BaseActivity implements IM800ContactManager.RequestListener {
    /**
     * Backs the request list; LoadRequestsTask.showRequests replaces its contents, and
     * onRequestResult and ContactActionTask remove single items.
     */
    private RequestAdapter friendAdapter;
    private RecommendAdapter recommendAdapter;
    private ListView friendListView;
    private ListView recommendListView;
    /**
     * Set once to Incoming in initBaseData. It selects which requests are loaded and decides
     * whether onRequestResult trims the request list or the recommendation list.
     */
    private Direction direction;
    private IM800ContactManager contactManager;

    private IM800FindUserManager findUserManager;
    /**
     * RecommendAdapter is handed this same list, so changes here appear after
     * notifyDataSetChanged. SDK callbacks change it only while holding the list's own lock.
     */
    private final List<IM800UserProfile> recommendProfiles = new ArrayList<>();
    /**
     * Null until onServiceConnected and again after disconnect. bindService connects
     * asynchronously, so onResume must null-check it.
     */
    private CleanupCallback appService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Only works when the returned binder is AppM800Service's LocalBinder.
            AppM800Service.LocalBinder localBinder = (AppM800Service.LocalBinder) binder;
            appService = localBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            appService = null;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_friend);
        setTitle2("新朋友");
        Intent intent = new Intent(NewFriendActivity.this,
                AppM800Service.class);
        // BIND_AUTO_CREATE starts the service if it is not running; the binding is released in
        // onDestroy.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        // Must run before the load task and the recommendation query, whose callbacks use the
        // managers and both adapters.
        initBaseData();
        setCheckNetStatus(true);
        showLoading();
        new LoadRequestsTask().execute(new Void[0]);
        // Loading is hidden only by this query's callbacks, not by LoadRequestsTask. The list is
        // still empty here, so results are appended without clearing.
        M800SDK.getInstance().getFindUserManager().findM800UsersByRecommendation(new IM800FindUserManager.FindM800UsersCallback() {
            @Override
            public void complete(List<IM800UserProfile> profiles) {
                synchronized (recommendProfiles) {
                    recommendProfiles.addAll(profiles);
                }
                recommendAdapter.notifyDataSetChanged();
                hideLoading();
            }

            @Override
            public void error(M800PacketError e, String userData) {
                hideLoading();
            }
        }, true);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        showLoading();
        new LoadRequestsTask().execute(new Void[0]);
        M800SDK.getInstance().getFindUserManager().findM800UsersByRecommendation(new IM800FindUserManager.FindM800UsersCallback() {
            @Override
            public void complete(List<IM800UserProfile> profiles) {
                synchronized (recommendProfiles) {
                    // Clearing first makes a refresh replace the recommendations instead of
                    // duplicating them.
                    recommendProfiles.clear();
                    recommendProfiles.addAll(profiles);
                }
                recommendAdapter.notifyDataSetChanged();
                hideLoading();
            }

            @Override
            public void error(M800PacketError e, String userData) {
                hideLoading();
            }
        }, true);
        LogUtils.debug("refreshData");
    }

    private void initBaseData() {
        direction = Direction.Incoming;
        contactManager = M800SDK.getInstance().getContactManager();
        // Registered here and removed in onDestroy, so request callbacks reach only a live
        // activity.
        contactManager.setRequestListener(this);
        findUserManager = M800SDK.getInstance().getFindUserManager();
        friendAdapter = new RequestAdapter(this);
        recommendAdapter = new RecommendAdapter(this, recommendProfiles);
        friendListView = (ListView) findViewById(R.id.new_friend_listview);
        friendListView.setAdapter(friendAdapter);
        friendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // item.profile may still be null if the server lookup started in createItem has
                // not returned yet.
                RequestItem item = friendAdapter.getItem(position);
                Intent intent = new Intent(NewFriendActivity.this, PersonalActivity.class);
                intent.putExtra(M800Keys.USER_PROFILE_KEY, item.profile);
                intent.putExtra(M800Keys.ADD_CONTACT_REQUEST_KEY, item.request);
                intent.putExtra(M800Keys.UPDATE_USER_PROFILE_ACTION, true);
                startActivity(intent);
            }
        });
        recommendListView = (ListView) findViewById(R.id.recommend_listview);
        recommendListView.setAdapter(recommendAdapter);
        recommendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes recommendProfiles directly, because the adapter shows that
                // same list.
                IM800UserProfile item = recommendProfiles.get(position);
                Intent intent = new Intent(NewFriendActivity.this, PersonalActivity.class);
                intent.putExtra(M800Keys.USER_PROFILE_KEY, item);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the add-contact notification each time the screen returns, once the service is
        // bound.
        if (appService != null) {
            appService.clearAddContactRequestNotification();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public void onRosterUpdated() {

    }

    @Override
    public void onAutoAcceptChanged(boolean success) {

    }

    @Override
    public void onError(IM800ContactManager.Error error) {

    }

    @Override
    public void onRequestReceived(M800AddContactRequest request) {
        // Any new request triggers a full reload of the request list rather than an insert.
        new LoadRequestsTask().execute(new Void[0]);
        recommendAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRequestResult(String jid, M800AddContactRequest.Direction direction, boolean success) {
        // Results matching direction (Incoming) remove the request row with that JID; other
        // results update the recommendation list.
        if (direction == this.direction) {
            if (!TextUtils.isEmpty(jid)) {
                // Only the first row with a matching JID is removed; the break stops the loop
                // right after the adapter changes.
                for (int i = 0; i < friendAdapter.getCount(); ++i) {
                    RequestItem item = friendAdapter.getItem(i);
                    if (TextUtils.equals(item.request.getJID(), jid)) {
                        friendAdapter.remove(item);
                        friendAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        } else {
            if (!TextUtils.isEmpty(jid)) {
                synchronized (recommendProfiles) {
                    Iterator<IM800UserProfile> iterator = recommendProfiles.iterator();
                    while (iterator.hasNext()) {
                        IM800UserProfile item = iterator.next();
                        if (TextUtils.equals(item.getJID(), jid)) {
                            // On success the profile leaves the list. On failure it moves to the
                            // end, so [A, B, C] with A failing becomes [B, C, A]. The break is
                            // required: calling next after add would throw
                            // ConcurrentModificationException.
                            if (success) {
                                iterator.remove();
                            } else {
                                iterator.remove();
                                recommendProfiles.add(item);
                            }
                            break;
                        }
                    }
                }
            }
        }
        recommendAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the binding and the listener registered in onCreate and initBaseData.
        unbindService(serviceConnection);
        contactManager.removeRequestListener(this);
    }

    /**
     * An ArrayAdapter with no initial list, filled only through addAll and remove. Rows reuse a
     * ViewHolder stored in the view's tag.
     */
    public class RequestAdapter extends ArrayAdapter<RequestItem> {
        public RequestAdapter(Context context) {
            super(context, R.layout.new_friend_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // New views are inflated once and their child views cached; recycled views fetch the
            // holder back from the tag.
            if (null == convertView) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.new_friend_item,
                                parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.iv_profile_iamge);
                holder.nameText = (TextView) convertView.findViewById(R.id.name_textView);
                holder.acceptButton = convertView.findViewById(R.id.btn_accept_add_friend);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final RequestItem item = getItem(position);
            final M800AddContactRequest request = item.request;
            // Only incoming requests get the button. It is re-enabled and its listener rebound on
            // every bind, because a recycled view may carry another row's disabled state and old
            // listener.
            if (request.getDirection() == Direction.Incoming) {
                holder.acceptButton.setVisibility(View.VISIBLE);
                holder.acceptButton.setEnabled(true);
                holder.acceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disabling blocks repeat taps until ContactActionTask finishes and the
                        // list is rebound.
                        holder.acceptButton.setEnabled(false);
                        showLoading();
                        new ContactActionTask(item, true).execute(new Void[0]);
                        // Runs on its own thread, separate from ContactActionTask. Its result is
                        // not used.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ChatHistoryApi.agreeFriendRequest(request.getJID(), M800SDK.getInstance().getUserJID());
                            }
                        }).start();
                    }
                });
            } else {
                holder.acceptButton.setVisibility(View.GONE);
            }

            IM800UserProfile profile = item.profile;
            // Without a profile the row shows the JID. When the server lookup fills the profile,
            // notifyDataSetChanged rebinds the row with the name and image.
            if (null == profile) {
                holder.nameText.setText(request.getJID());
            } else {
                // The default header is shown while loading and if the image fails.
                Glide.with(NewFriendActivity.this).load(profile.getProfileImageURL()).placeholder(R.mipmap.default_header).error(R.mipmap.default_header).dontAnimate().into(holder.icon);
                holder.nameText.setText(profile.getName());
            }
            return convertView;
        }

        private class ViewHolder {
            ImageView icon;
            TextView nameText;
            View acceptButton;
        }
    }

    /**
     * Returns at once. If the JID is not cached locally, the profile stays null and the server
     * callback fills it in later.
     */
    private RequestItem createItem(final M800AddContactRequest request) {
        final RequestItem item = new RequestItem();
        item.request = request;

        IM800UserProfile profile = findUserManager.findM800UserByJIDFromLocal(request.getJID());
        if (null == profile) {
            // Profile not cached locally, fetch it and refresh the list when it arrives
            findUserManager.findM800UserByJIDFromServer(request.getJID(), new IM800FindUserManager.FindM800UserByJIDCallback() {
                @Override
                public void complete(String address, IM800UserProfile profile, boolean updated) {
                    // A null server result leaves the item showing its JID.
                    if (profile != null) {
                        item.profile = profile;
                        item.fromLocal = false;
                        friendAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void error(String address, M800PacketError error, String userData) {

                }
            });
        } else {
            item.profile = profile;
            item.fromLocal = true;
        }
        return item;
    }

    /**
     * Items are built in doInBackground. The adapter contents are replaced afterwards in
     * deliverResult.
     */
    private class LoadRequestsTask extends BaseAsyncTask {
        @Override
        protected void deliverResult(Object result) {
            showRequests((List<RequestItem>) result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadRequests((Void[]) params);
        }

        /**
         * Makes one item per request; each uncached JID starts its own server lookup.
         */
        protected List<RequestItem> loadRequests(Void... params) {
            List<RequestItem> items = new ArrayList<RequestItem>();
            List<M800AddContactRequest> contactRequests = contactManager.getContactRequests(direction);
            for (M800AddContactRequest request : contactRequests) {
                items.add(createItem(request));
            }
            return items;
        }

        /**
         * Clears before adding, so repeated loads never duplicate rows.
         */
        protected void showRequests(List<RequestItem> items) {
            friendAdapter.clear();
            friendAdapter.addAll(items);
            friendAdapter.notifyDataSetChanged();
        }
    }

    private class RequestItem {
        private M800AddContactRequest request;
        private IM800UserProfile profile;
        /**
         * True when the profile came from the local cache, false when the server callback supplied
         * it.
         */
        private boolean fromLocal;
    }

    /**
     * Performs a contact-manager call for one request item off the UI thread, then updates the
     * list and hides loading.
     */
    private class ContactActionTask extends BaseAsyncTask {
        private boolean accept;
        private RequestItem item;

        @Override
        protected void deliverResult(Object result) {
            handleResult((M800PacketError) result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runAction((Void[]) params);
        }

        private ContactActionTask(RequestItem item, boolean accept) {
            this.item = item;
            this.accept = accept;
        }

        /**
         * Chooses the contact-manager call by the request's direction and the accept flag, and
         * returns its error code, which defaults to NO_ERROR.
         */
        protected M800PacketError runAction(Void... params) {
            M800PacketError packetError = M800PacketError.NO_ERROR;
            if (item.request.getDirection() == Direction.Outgoing) {
                packetError = contactManager.unblockContact(item.request.getJID());
            } else {
                if (accept) {
                    packetError = contactManager.blockContact(item.request.getJID());
                } else {
                    packetError = contactManager.inviteContact(item.request.getJID());
                }
            }
            return packetError;
        }

        protected void handleResult(M800PacketError result) {
            // Only NO_ERROR removes the row. The notify still runs on failure, so the row rebinds
            // and getView re-enables its button.
            if (result == M800PacketError.NO_ERROR) {
                friendAdapter.remove(item);
            }
            friendAdapter.notifyDataSetChanged();
            hideLoading();
        }
    }

}
