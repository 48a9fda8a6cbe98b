/*
 * Renders a shared-location message. The bubble text shows an address resolved from the message's
 * coordinates by reverse geocoding, and tapping it opens MapWatchActivity with the coordinates and
 * that address. bindView stores the holder in a field and tags the location view with this bubble.
 * This lets onRegeocodeSearched, which receives GeocodeHelper's search result, check that the view
 * still belongs to this bubble. Avatar, sender name, failure marker, timestamp and long-press
 * delete work as in the image bubble: the dialog calls back into deleteOnClick, which removes the
 * message and reports its position to the adapter.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.adapter.ChatMsgViewAdapter;
import cn.com.jallatec.xiaoka.base.BaseCallback;
import cn.com.jallatec.xiaoka.communicate.constant.CommunicateConstant;
import cn.com.jallatec.xiaoka.communicate.contact.PersonalActivity;
import cn.com.jallatec.xiaoka.communicate.maphepler.GeocodeHelper;
import cn.com.jallatec.xiaoka.communicate.view.MapWatchActivity;
import cn.com.jallatec.xiaoka.domain.ChatMsgEntity;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.bumptech.glide.Glide;
import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.IM800TextChatMessage;
import com.m800.sdk.chat.M800MessageLocation;
import com.m800.sdk.contact.IM800UserProfile;

public class ChatRoomLocationBubble extends ChatRoomBubble implements GeocodeSearch.OnGeocodeSearchListener,MessageLongOnclickDialog.DeleteClickListener{

    /**
     * Holder from the latest bindView. The geocode result writes into it, so it must be set before
     * the search is started.
     */
    private MapViewHolder imageViewHolder;
    /**
     * Last resolved address. It stays null until a reverse lookup succeeds, and it is passed to
     * the map screen on tap.
     */
    private String addressStr;
    private boolean isShowTime = false;
    private ChatMsgViewAdapter.DeleteCallBack mDeleteCallBack;
    private MessageLongOnclickDialog mMyDialog;
    private int mPosition;
    public ChatRoomLocationBubble(Context context, ChatMsgEntity chatMessage,ChatMsgViewAdapter.DeleteCallBack deleteCallBack,int position){
        super(context, chatMessage.getIM800ChatMessage());
        isShowTime = chatMessage.isShowTime();
        mDeleteCallBack = deleteCallBack;
        mPosition = position;
    }

    @Override
    protected View inflateView(ViewGroup parent) {
        // Incoming messages use the left-aligned layout, outgoing ones the right-aligned layout.
        if(mDirection == IM800ChatMessage.Direction.Incoming){
            return LayoutInflater.from(mContext).inflate(R.layout.chat_location_left, parent, false);
        }else{
            return LayoutInflater.from(mContext).inflate(R.layout.chat_location_right, parent, false);
        }
    }

    @Override
    protected ViewHolder createViewHolder(View convertView) {
        return new MapViewHolder(convertView);
    }

    @Override
    protected void bindView(ViewHolder viewHolder) {
        if(viewHolder instanceof MapViewHolder){
            imageViewHolder = (MapViewHolder)viewHolder;
            // Tagging the view with this bubble lets onRegeocodeSearched discard a result after a
            // reused view has been bound to another bubble.
            imageViewHolder.mLocation.setTag(this);
            // The cast assumes location messages arrive as text messages that carry a location.
            IM800TextChatMessage textChatMessage = (IM800TextChatMessage)mM800ChatMessage;
            final M800MessageLocation location = textChatMessage.getLocation();
            // Without a location no lookup starts, so the text keeps its layout default or an
            // earlier value.
            if(location != null){
                LatLonPoint latLonPoint=new LatLonPoint(location.getLatitude(),location.getLongitude());
                // This bubble is passed as the listener, so the result comes back to
                // onRegeocodeSearched.
                GeocodeHelper.getInstance().geoSearch(mContext, latLonPoint, this);

            }

            imageViewHolder.mLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener captures the location read during this bind; a null location
                    // makes the tap do nothing.
                    if (location == null) {
                        return;
                    }
                    Intent intent = new Intent(mContext, MapWatchActivity.class);
                    intent.putExtra("lat", location.getLatitude());
                    intent.putExtra("lng",location.getLongitude());
                    // Sends the address as known at tap time, which is null if no lookup has
                    // succeeded yet.
                    intent.putExtra("addressStr",addressStr);
                    mContext.startActivity(intent);
                }
            });

            String senderJID = mM800ChatMessage.getSenderJID();
            // Only the avatar depends on this lookup. A null profile leaves the placeholder or
            // earlier image in place.
            BaseCallback<IM800UserProfile> baseCallback = new BaseCallback<IM800UserProfile>() {
                @Override
                public void callback(IM800UserProfile im800UserProfile) {
                    if(im800UserProfile != null){
                        Glide.with(mContext).load(im800UserProfile.getProfileImageURL())
                                .error(R.mipmap.default_header)
                                .placeholder(R.mipmap.default_header)
                                .dontAnimate()
                                .into(imageViewHolder.mHeader);
                    }
                }
            };
            FindInfoUtils.getIM800UserProgile(senderJID,baseCallback);
            imageViewHolder.mHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, PersonalActivity.class);
                    // Uses the overload that returns the profile directly, so the extra holds
                    // whatever that call returns at tap time.
                    IM800UserProfile im800UserProgile = FindInfoUtils.getIM800UserProgile(mM800ChatMessage.getSenderJID());
                    intent.putExtra(CommunicateConstant.EXTRA_USER_PROFILE, im800UserProgile);
                    mContext.startActivity(intent);

                }
            });

            // The sender name label is set only for incoming messages. Otherwise it stays hidden.
            imageViewHolder.mGetMessageName.setVisibility(View.GONE);
            if(mM800ChatMessage.getDirection().equals(IM800ChatMessage.Direction.Incoming)) {

                if (!mM800ChatMessage.getRoomID().contains("@chatapp.example")) {//不包含该域名
                    // The label becomes visible only if the lookup finds a profile, so a missing
                    // profile keeps it hidden.
                    BaseCallback<IM800UserProfile> baseCallback1 = new BaseCallback<IM800UserProfile>() {
                        @Override
                        public void callback(IM800UserProfile im800UserProfile) {
                            if (im800UserProfile != null) {
                                imageViewHolder.mGetMessageName.setVisibility(View.VISIBLE);
                                imageViewHolder.mGetMessageName.setText(im800UserProfile.getName());
                            }
                        }
                    };
                    FindInfoUtils.getIM800UserProgile(mM800ChatMessage.getSenderJID(), baseCallback1);

                }
            }

            IM800ChatMessage.Status status = mM800ChatMessage.getStatus();
            // Only a failed outgoing delivery shows the failure marker. Every other status hides
            // it, which also resets the marker on a reused view.
            if(status.equals(IM800ChatMessage.Status.OutgoingDeliveryFailed)){
                imageViewHolder.mSendState.setVisibility(View.VISIBLE);
            }else {
                imageViewHolder.mSendState.setVisibility(View.GONE);
            }

            imageViewHolder.mLocation.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Builds a new dialog on each long press, with this bubble as its delete
                    // listener. Returning true consumes the event, so the tap handler does not
                    // also fire.
                    mMyDialog = new MessageLongOnclickDialog(mContext, ChatRoomLocationBubble.this, R.style.MyDialogStyle);
                    mMyDialog.setCanceledOnTouchOutside(true);
                    Window win = mMyDialog.getWindow();

                    // Applies a default-constructed LayoutParams to the dialog window before
                    // showing it.
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                    win.setAttributes(params);
                    mMyDialog.show();
                    return true;
                }
            });

            // The timestamp header shows only when the entity flagged this message to show its
            // time.
            if (isShowTime == true) {
                String time = DateUtil.getMessageShowTime(mM800ChatMessage.getDate());
                imageViewHolder.mSendTime.setText(time);
                imageViewHolder.mTimeView.setVisibility(View.VISIBLE);
            } else {
                imageViewHolder.mTimeView.setVisibility(View.GONE);
            }
        }
     }

    @Override
    protected BubbleType getType() {
        return BubbleType.Location;
    }

    @Override
    public void forwardOnClick() {
        mM800ChatMessage.getMessageID();
    }

    @Override
    public void deleteOnClick() {
        // The order is: close the dialog, remove the message from the SDK store by ID, then tell
        // the adapter which position to drop.
        mMyDialog.dismiss();
       M800SDK.getInstance().getChatMessageManager().removeMessage(mM800ChatMessage.getMessageID());
        mDeleteCallBack.deleteOnClick(mPosition);
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
        // A tag that now points to another bubble means the view was bound again, so this result
        // is dropped. For example, if bubble A starts a lookup and its view is then reused for
        // bubble B, A's result does not overwrite B's address.
        if (imageViewHolder.mLocation.getTag() != this) {
            return;
        }

        // Only rCode 1000 takes the success path. Any other code shows the fixed server-error
        // text.
        if (rCode == 1000) {
            // A success code with no result or no address shows the fixed no-place text, and
            // addressStr keeps its previous value.
            if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null) {
                RegeocodeAddress regeocodeAddress = regeocodeResult
                        .getRegeocodeAddress();
                // The formatted address is cached for the map screen's tap handler and also shown
                // in the bubble.
                addressStr = ""+regeocodeAddress.getFormatAddress();
                imageViewHolder.mLocation.setText(addressStr);
            } else {
                imageViewHolder.mLocation.setText("位置查询失败,附近没有地名");
            }
        } else {
            imageViewHolder.mLocation.setText("位置查询失败,服务器出错");
        }
    }

    /**
     * Required by the listener interface. bindView only starts reverse lookups, so this has
     * nothing to handle.
     */
    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

    }

    private class MapViewHolder extends ViewHolder{

        private TextView mLocation;
        private ImageView mHeader;
        private TextView mSendTime;
        private TextView mSendState;
        private TextView mGetMessageName;
        private View mTimeView;
        protected MapViewHolder(View view) {
            super(view);
            // mLocation is the address text and also the target for both tap and long press.
            mLocation = (TextView)view.findViewById(R.id.tv_location);
            mHeader = (ImageView)view.findViewById(R.id.iv_userhead);
            mSendTime = (TextView) view.findViewById(R.id.tv_sendtime);
            mSendState = (TextView) view.findViewById(R.id.send_failure);
            mTimeView = view.findViewById(R.id.v_time);
            mGetMessageName = (TextView) view.findViewById(R.id.get_message_name);
        }
    }
}
