/*
 * Shows a location message as a bubble whose text is the address for its coordinates. bindHolder
 * starts a reverse-geocode through GeocodeHelper with this bubble as the listener, and
 * onRegeocodeSearched later writes the address, or an error text, into the row. The holder field
 * and the locationText tag together tie that result to the row that still shows this bubble.
 * Tapping the text opens MapWatchActivity with the latitude, longitude and the last address found.
 * The avatar and sender name load through FindInfoUtils callbacks, and a long press opens the
 * MessageMenuDialog that onDelete later dismisses.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.adapter.ChatAdapter;
import cn.com.jallatec.xiaoka.base.ResultCallback;
import cn.com.jallatec.xiaoka.communicate.constant.M800Keys;
import cn.com.jallatec.xiaoka.communicate.contact.PersonalActivity;
import cn.com.jallatec.xiaoka.communicate.maphepler.GeocodeHelper;
import cn.com.jallatec.xiaoka.communicate.view.MapWatchActivity;
import cn.com.jallatec.xiaoka.domain.ChatMsgEntity;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.bumptech.glide.Glide;
import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.M800MessageLocation;
import com.m800.sdk.chat.ContentChatMessage;
import com.m800.sdk.contact.IM800UserProfile;

public class LocationBubble extends ChatRoomBubble implements MessageMenuDialog.MenuActionListener, GeocodeSearch.OnGeocodeSearchListener {

  /**
   * The holder bound most recently. The geocode and profile callbacks write through it, so they
   * update whichever row this bubble last bound.
   */
  private LocationHolder holder;

  private MessageMenuDialog menuDialog;

  private ChatAdapter.OnBubbleClickListener listener;

  private int position;

  /**
   * Null until a geocode succeeds. A tap before then sends a null "addressStr" to
   * MapWatchActivity.
   */
  private String address;

  private boolean showTime;

  public LocationBubble(Context context, ChatMsgEntity entity, ChatAdapter.OnBubbleClickListener listener, int position) {
    super(context, entity.getIM800ChatMessage());

    this.showTime = entity.isShowTime();
    this.listener = listener;
    this.position = position;
  }

  @Override
  protected View createView(ViewGroup parent) {
    return direction == IM800ChatMessage.Direction.Incoming ?
            LayoutInflater.from(context).inflate(R.layout.chat_location_left, parent, false) :
            LayoutInflater.from(context).inflate(R.layout.chat_location_right, parent, false);
  }

  @Override
  protected ChatRoomBubble.ViewHolder createHolder(View view) {

    return new LocationHolder(view);
  }

  @Override
  protected void bindHolder(ChatRoomBubble.ViewHolder holder) {


    // A holder of any other type is ignored and nothing is bound.
    if (holder instanceof LocationHolder) {

      this.holder = (LocationHolder) holder;
      // Tags the row with this bubble. onRegeocodeSearched compares the tag to drop results for
      // rows that another bubble has since rebound.
      this.holder.locationText.setTag(this);

      // The message is cast to ContentChatMessage without a check. A null location skips geocoding
      // and turns the tap into a no-op.
      final M800MessageLocation location = ((ContentChatMessage) message).getLocation();

      if (location != null) {
        LatLonPoint point = new LatLonPoint(location.getLatitude(), location.getLongitude());

        // The result arrives later, through onRegeocodeSearched on this bubble.
        GeocodeHelper.getInstance().geoSearch(context, point, this);
      }

      this.holder.locationText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (location == null) {
            return;
          }
          Intent intent = new Intent(context, MapWatchActivity.class);

          intent.putExtra("lat", location.getLatitude());
          intent.putExtra("lng", location.getLongitude());
          intent.putExtra("addressStr", address);

          context.startActivity(intent);
        }
      });

      ResultCallback<IM800UserProfile> userProfileResultCallback = new ResultCallback<IM800UserProfile>() {
        @Override
        public void onResult(final IM800UserProfile profile) {
          if (profile != null) {
            // Loads with the application context, so the load does not depend on an Activity. The
            // default header image covers both the wait and a failed load.
            Glide.with(context.getApplicationContext()).load(profile.getProfileImageURL()).placeholder(R.mipmap.default_header).error(R.mipmap.default_header)
                    .dontAnimate().into(LocationBubble.this.holder.avatar);
          }
        }
      };
      FindInfoUtils.loadProfile(message.getSenderId(), userProfileResultCallback);

      this.holder.avatar.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          Intent intent = new Intent(context, PersonalActivity.class);
          // The profile is looked up again at tap time instead of reusing the one from the load
          // callback.
          IM800UserProfile profile = FindInfoUtils.getIM800UserProgile(message.getSenderId());
          intent.putExtra(M800Keys.USER_PROFILE_KEY, profile);
          context.startActivity(intent);
        }
      });

      // The name shows only for incoming messages whose room id lacks "@" + the carrier.
      // Otherwise, or until a profile is found, nameText is hidden.
      this.holder.nameText.setVisibility(View.GONE);
      // For example, with carrier "m", a room id "u1@m" keeps the name hidden, while "grp1" shows
      // it once the profile loads.
      if (message.getDirection().equals(IM800ChatMessage.Direction.Incoming) && !message.getRoomId().contains("@" + M800SDK.getInstance().getCarrier())) {
        ResultCallback<IM800UserProfile> profileLoader = new ResultCallback<IM800UserProfile>() {
          @Override
          public void onResult(final IM800UserProfile profile) {
            if (profile != null) {
              LocationBubble.this.holder.nameText.setVisibility(View.VISIBLE);
              LocationBubble.this.holder.nameText.setText(profile.getName());
            }
          }
        };
        FindInfoUtils.loadProfile(message.getSenderId(), profileLoader);
      }

      // Set on every bind so that a reused row does not keep an earlier message's failure marker.
      if (message.getStatus().equals(IM800ChatMessage.Status.OutgoingDeliveryFailed)) {
        this.holder.sendFailure.setVisibility(View.VISIBLE);
      } else {
        this.holder.sendFailure.setVisibility(View.GONE);
      }

      this.holder.locationText.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {

          menuDialog = new MessageMenuDialog(context, LocationBubble.this, R.style.MyDialogStyle);
          // 设置点击外围解散
          menuDialog.setCanceledOnTouchOutside(true);
          menuDialog.getWindow().setAttributes(new WindowManager.LayoutParams());
          menuDialog.show();
          // Returning true consumes the long press.
          return true;
        }
      });

      // The header is shown or hidden on each bind, based on the flag read at construction.
      if (showTime) {
        String timeText = DateUtils.formatDetailedTime(message.getDate());
        this.holder.sendTime.setText(timeText);
        this.holder.timeLayout.setVisibility(View.VISIBLE);
      } else {
        this.holder.timeLayout.setVisibility(View.GONE);
      }
    }
  }

  @Override
  protected BubbleType getBubbleType() {
    return BubbleType.Location;
  }

  @Override
  public void onForward() {
    message.getMessageId();
  }

  @Override
  public void onDelete() {
    // Works only after a long press has created menuDialog; before that the field is null.
    menuDialog.dismiss();
    // Deletes through the chat message manager by the message id. The listener then gets this
    // bubble's position.
    M800SDK.getInstance().getChatMessageManager().getRoomUnreadCount(message.getMessageId());
    listener.onBubbleClick(position);
  }

  /**
   * Serves both the left and right layouts, which must both use these view ids.
   */
  private class LocationHolder extends ViewHolder {

    private TextView locationText;

    private ImageView avatar;

    private TextView sendTime;

    private TextView sendFailure;

    private View timeLayout;

    private TextView nameText;

    protected LocationHolder(View itemView) {
      super(itemView);
      this.locationText = (TextView) itemView.findViewById(R.id.tv_location);
      this.avatar = (ImageView) itemView.findViewById(R.id.iv_userhead);
      this.sendTime = (TextView) itemView.findViewById(R.id.tv_sendtime);
      this.sendFailure = (TextView) itemView.findViewById(R.id.send_failure);
      this.timeLayout = itemView.findViewById(R.id.v_time);
      this.nameText = (TextView) itemView.findViewById(R.id.get_message_name);
    }
  }

  @Override
  public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
    // A row since reused for another message keeps that message's address.
    if (holder.locationText.getTag() != this) {
      return;
    }
    // Only rCode 1000 counts as success. Any other code shows the server-error text.
    if (rCode == 1000) {
      if (result != null && result.getRegeocodeAddress() != null
              ) {
        // String concatenation turns a null formatted address into the text "null", which is then
        // stored and shown.
        address = "" + result.getRegeocodeAddress().getFormatAddress();
        holder.locationText.setText(address);
      } else {
        holder.locationText.setText("位置查询失败,附近没有地名");
      }
    } else {
      holder.locationText.setText("位置查询失败,服务器出错");
    }
  }

  @Override
  public void onGeocodeSearched(GeocodeResult result, int rCode) {

  }
}
