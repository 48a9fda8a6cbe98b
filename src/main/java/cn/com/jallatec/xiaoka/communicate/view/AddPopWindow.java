/*
 * Builds a drop-down popup whose content depends on identification: 0 shows one row that opens a
 * contact filter through PersonDialog, and 1 shows member actions for a multi-user chat room. For
 * 1, the constructor asks the M800 SDK for the room's administrators, stores whether jid is among
 * them in mIsAdmin, and the toggle row then demotes or promotes jid to match. The remove row
 * registers MUCListener on the room before kicking jid. The listener unregisters itself and
 * finishes the hosting Activity when a member-left event arrives, while a failed kick unregisters
 * it at once.
 */
package cn.com.jallatec.xiaoka.communicate.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.contact.PersonDialog;
import cn.com.jallatec.xiaoka.communicate.utils.ChangeGroupIcon;
import cn.com.jallatec.xiaoka.util.LogUtils;

import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.M800ChatRoomError;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomListener;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;

import java.util.Date;
import java.util.List;

public class AddPopWindow extends PopupWindow {

	/**
	 * Kept as a Context but cast back to Activity in MUCListener.onMemberLeft, so it must hold the
	 * Activity passed to the constructor.
	 */
	private Context mContext;
	/**
	 * Created once per window, added as a room listener only when the remove row is clicked, and
	 * set to null after the member-left event.
	 */
	private MUCListener mMUCListener;

	public AddPopWindow(Activity context, int identification, final String roomid, final String jid,
			final String phoneNumber) {
		this.mContext = context;
		mChangeGroupIcon = new ChangeGroupIcon();
		mMUCListener = new MUCListener();

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Only 0 and 1 inflate a layout; any other value leaves conentView null when
		// setContentView runs.
		if (identification == 0) {
			conentView = inflater.inflate(R.layout.add_popup_dialog, null);
			LinearLayout addTaskLayout = (LinearLayout) conentView.findViewById(R.id.add_task_layout);
			addTaskLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (phoneNumber != null) {
						PersonDialog.FilterText(context);
					} else {
						PersonDialog.setFilterText(context, jid);
					}
					dismiss();
				}
			});
		} else if (identification == 1) {

			mIsAdmin = false;
			// Linear scan of the administrator list by member id; the flag stays false when the
			// list is empty or jid is absent.
			List<IM800MultiUserChatRoomParticipant> im800MultiUserChatRoomParticipants = M800SDK.getInstance()
					.getMultiUserChatRoomManager().getAdministrators(roomid);
			for (int i = 0; i < im800MultiUserChatRoomParticipants.size(); i++) {
				if (im800MultiUserChatRoomParticipants.get(i).getMemberId().equals(jid)) {
					mIsAdmin = true;
					break;
				}
			}
			conentView = inflater.inflate(R.layout.member_popwindow, null);
			TextView mAdminText = (TextView) conentView.findViewById(R.id.setting_admin);
			// The label offers the opposite of the current role: remove admin rights for an admin,
			// set as admin otherwise.
			if (mIsAdmin) {
				mAdminText.setText("移除管理员权限");
			} else {
				mAdminText.setText("设为管理员");
			}
			LinearLayout addTaskLayout = (LinearLayout) conentView.findViewById(R.id.member_seeting_admin);
			LinearLayout teamMemberLayout = (LinearLayout) conentView.findViewById(R.id.member_remove);

			addTaskLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mIsAdmin) {// 如果是管理员就取消权限
						M800SDK.getInstance().getMultiUserChatRoomManager()
								.demoteAdministrator(roomid, jid, new IM800MultiUserChatRoomManager.DemoteAdministratorCallback() {
									@Override
									public void error(String roomId, String memberJID, M800ChatRoomError error,
											String message) {
									}

									@Override
									public void complete(String roomJID, String memberJID) {
											// The flag changes only when the SDK reports success;
											// a failed demotion leaves it as it was.
											mIsAdmin = false;
									}
								});
					} else {// 如果不是管理员就设为管理员
						M800SDK.getInstance().getMultiUserChatRoomManager()
								.promoteMember(roomid, jid, new IM800MultiUserChatRoomManager.PromoteMemberCallback() {
									@Override
									public void error(String roomId, String memberJID, M800ChatRoomError error,
											String message) {
										LogUtils.debug("升级为管理员失败");
									}

									@Override
									public void complete(String roomJID, String memberJID) {
											mIsAdmin = true;
											LogUtils.debug("升级为管理员");
									}
								});
					}
					dismiss();
				}
			});
			teamMemberLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Registering before the kick lets the listener receive the member-left event
					// the kick produces for this room.
					M800SDK.getInstance().getMultiUserChatRoomManager().addChatRoomListener(roomid, mMUCListener);
					M800SDK.getInstance().getMultiUserChatRoomManager().kickMember(roomid, jid, new IM800MultiUserChatRoomManager.KickMemberCallback() {
						public void error(String roomId, String memberJID, M800ChatRoomError error, String message) {
							LogUtils.debug("踢出失败");
							M800SDK.getInstance().getMultiUserChatRoomManager().removeChatRoomListener(mMUCListener);
						}

						public void complete(String roomJID, String memberJID) {
							LogUtils.debug("踢出成功");
						}
					});
					dismiss();
				}
			});
		}
		// 设置SelectPicPopupWindow的View
		int w = context.getWindowManager().getDefaultDisplay().getWidth();
		// The width set next is half the display width plus 50 pixels, e.g. a 1080-pixel display
		// gives 590.
		setContentView(conentView);
		// 设置SelectPicPopupWindow弹出窗体的宽
		setWidth(w / 2 + 50);
		// 设置SelectPicPopupWindow弹出窗体的高
		setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		// 设置SelectPicPopupWindow弹出窗体可点击
		setFocusable(true);
		setOutsideTouchable(true);
		// 刷新状态
		this.update();
		// 实例化一个ColorDrawable颜色为透明
		ColorDrawable dw = new ColorDrawable(0x00000000);
		// 设置SelectPicPopupWindow弹出窗体的背景
		this.setBackgroundDrawable(dw);
		setAnimationStyle(R.style.AnimationPreview);
	}

	/**
	 * Toggles: a call while shown dismisses instead of showing again. The x offset is half the
	 * anchor's layout width, e.g. 200 gives 100 pixels, with 18 pixels down; a MATCH_PARENT (-1)
	 * width gives 0 by integer division.
	 */
	public void showPopupWindow(View parent) {
		if (!this.isShowing()) {
			showAsDropDown(parent, parent.getLayoutParams().width / 2, 18);
		} else {
			this.dismiss();
		}
	}

	private View conentView;
	private ChangeGroupIcon mChangeGroupIcon;
	/**
	 * Shared by the constructor, the click handler and the SDK callbacks; it holds the role as
	 * last checked or changed.
	 */
	private boolean mIsAdmin;

	private class MUCListener implements IM800MultiUserChatRoomListener {

		@Override
		public void onChatRoomCreated(String roomId) {
		}

		@Override
		public void onChatRoomRemoved(String roomId) {
		}

		@Override
		public void onLastUpdateTimeChanged(String roomId, Date date) {
		}

		@Override
		public void onGroupNameChanged(String roomId, String name) {
		}

		@Override
		public void onGroupImageChanged(String roomId) {
		}

		@Override
		public void onGroupThemeChanged(String roomId, String theme) {
		}

		@Override
		public void onMemberJoined(String roomId, IM800MultiUserChatRoomParticipant participant) {
		}

		@Override
		public void onMemberLeft(String roomId, IM800MultiUserChatRoomParticipant participant) {
			// 成员被移出后注销监听并关闭当前页面
			M800SDK.getInstance().getMultiUserChatRoomManager().removeChatRoomListener(mMUCListener);
			mMUCListener = null;
			// Finishes the screen on any member-left event for the room, whichever participant
			// left.
			Activity activity = (Activity) mContext;
			activity.finish();
		}

		@Override
		public void onRoleChanged(String roomId, IM800MultiUserChatRoomParticipant participant) {
		}

		@Override
		public void onCurrentUserLeft(String roomId) {
		}
	}
}
