/*
 * Shows grouped call-log entries, one row per group, using the group's first entry
 * (getChildItem(0)) for the end time, the call-kind label and the display name. The name comes
 * from the M800 contact manager by phone number, or else from a local user lookup by JID. The info
 * button reads the same first entry again at click time. It opens CallRecordActivity with the
 * group and the resolved profile, but only when the network is available. For outgoing calls
 * without a call type it opens SystemCallInfoActivity instead. deleteItem deletes every log of a
 * group from the CallLog table before removing the group from the list.
 */
package cn.com.jallatec.xiaoka.communicate.msg.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseListAdapter;
import cn.com.jallatec.xiaoka.communicate.Bean.AppDB;
import cn.com.jallatec.xiaoka.communicate.Bean.CallLogGroup;
import cn.com.jallatec.xiaoka.communicate.Bean.DBCallLog;
import cn.com.jallatec.xiaoka.communicate.Bean.DBCallLogTable;
import cn.com.jallatec.xiaoka.communicate.Bean.SystemPhoneBean;
import cn.com.jallatec.xiaoka.communicate.constant.M800Keys;
import cn.com.jallatec.xiaoka.communicate.msg.CallRecordActivity;
import cn.com.jallatec.xiaoka.communicate.view.SystemCallInfoActivity;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.NetworkUtil;

import com.m800.msme.api.M800Call;
import com.m800.sdk.M800SDK;
import com.m800.sdk.contact.IM800Contact;
import com.m800.sdk.contact.IM800UserProfile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CallGroupAdapter extends BaseListAdapter {
	private Context context;
	/**
	 * Reassigned on every getView call, so it only points at the row currently being bound.
	 */
	private CallGroupViewHolder holder;

	/**
	 * Holds the adapter's own copy of the groups; setGroups fills it, and getView, the click
	 * listener and deleteItem all index into it by position.
	 */
	public List<CallLogGroup> groups = new ArrayList<CallLogGroup>();

	public CallGroupAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Copies the entries into the existing list rather than keeping the caller's list, and a null
	 * argument simply empties it; the list view is not notified here, so that is left to the
	 * caller.
	 */
	public void setGroups(List<CallLogGroup> groups) {
		this.groups.clear();
		if (groups != null) {
			this.groups.addAll(groups);
		}
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Object getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the item id, so ids are not stable across changes to the list.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated once and its views are cached in a holder stored as the view's
		// tag, so recycled rows skip the findViewById calls.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.phone_member, parent, false);
			holder = new CallGroupViewHolder();
			holder.nameView = (TextView) convertView
					.findViewById(R.id.phone_name);
			holder.timeView = (TextView) convertView
					.findViewById(R.id.phone_time);
			holder.dateView = (TextView) convertView
					.findViewById(R.id.phone_date);
			holder.infoButton = (ImageView) convertView
					.findViewById(R.id.phone_info);
			holder.typeIcon = (ImageView) convertView
					.findViewById(R.id.phone_type);
			convertView.setTag(holder);
		} else {
			holder = (CallGroupViewHolder) convertView.getTag();
		}

		// Cleared first because a recycled row may still show another group's name; it stays empty
		// when none of the lookups below yields a name.
		holder.nameView.setText("");
		// The first child stands for the whole group, so every group is expected to hold at least
		// one entry.
		DBCallLog dbCallLog = groups.get(position).getChildItem(0);
		String callDirection = dbCallLog.getCallDirection().name();

		Date date = new Date(dbCallLog.getCallEndTime());

		// The pattern gives weekday, AM/PM marker and 12-hour time in the default locale, e.g. a
		// call ending Monday 14:05 shows as "Monday PM 02:05" in English.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"EEEE a hh:mm");
		// Final so the click listener can pass the same text to SystemCallInfoActivity.
		final String strTime = simpleDateFormat.format(date);
		holder.dateView.setText(strTime);
		// Holds the call type's enum name, or null when the log has no call type; the outgoing
		// branches treat null as an ordinary phone call.
		String s = null;
		M800Call.M800CallType callType = dbCallLog.getCallType();
		if (callType != null) {
			s = callType.name();
		}
		// For incoming calls whose type name is not "system", the row is labelled as a voice call
		// and the caller is resolved: contact by phone number first, otherwise a locally stored
		// user profile by JID.
		if ("Incoming".equals(callDirection)) {
			if (!"system".equals(s)) {
				holder.timeView.setText("语音电话");
				String caller = dbCallLog.getCaller();
				if (caller != null) {
					IM800Contact contact = M800SDK.getInstance()
							.getContactManager().getContactByPhoneNumber(caller);
					if (contact != null) {
						String name = contact.getUserProfile().getName();
						if (name != null) {
							holder.nameView.setText(name);
						}
					} else {
						IM800UserProfile userProfile = M800SDK.getInstance()
								.getFindUserManager().findM800UserByJIDFromLocal(caller);
						if (userProfile != null) {
							holder.nameView.setText(userProfile.getName());
						}
					}
				}
			}
		}
		// Both outgoing branches that have a non-null type resolve the callee the same way, so the
		// row's text depends on whether s is null, not on the duration.
		if ("Outgoing".equals(callDirection)) {
			holder.typeIcon.setVisibility(android.view.View.VISIBLE);
			// 根据打电话的时长
			if (dbCallLog.getDuration() > 0 && s != null) {
				if (s != null) {
					holder.timeView.setText("语音电话");

					String callee = dbCallLog.getCallee();
					if (callee != null) {
						IM800Contact contact = M800SDK.getInstance()
								.getContactManager().getContactByPhoneNumber(callee);
						if (contact != null) {

							String name = contact.getUserProfile().getName();
							if (name != null) {
								holder.nameView.setText(name);
							}
						} else {
							IM800UserProfile userProfile = M800SDK.getInstance()
									.getFindUserManager().findM800UserByJIDFromLocal(callee);
							if (userProfile != null) {
								holder.nameView.setText(userProfile.getName());
							}
						}
					}
				}

			} else {

				if (s != null) {
					holder.timeView.setText("语音电话");

					String callee = dbCallLog.getCallee();
					if (callee != null) {
						IM800Contact contact = M800SDK.getInstance()
								.getContactManager().getContactByPhoneNumber(callee);
						if (contact != null) {

							String name = contact.getUserProfile().getName();
							if (name != null) {
								holder.nameView.setText(name);
							}
						} else {
							IM800UserProfile userProfile = M800SDK.getInstance()
									.getFindUserManager().findM800UserByJIDFromLocal(callee);
							if (userProfile != null) {
								holder.nameView.setText(userProfile.getName());
							}
						}
					}
				} else {
					// With no call type the row is an ordinary phone call and its name comes from
					// the SystemPhoneBean instead of the M800 lookups.
					holder.timeView.setText("普通电话");
					SystemPhoneBean phoneBean = dbCallLog.getSystemPhoneBean();
					// The name is compared with the literal text "null"; in that case the phone
					// number is shown instead, e.g. name "null" and number "10086" shows "10086".
					if (!phoneBean.getName().equals("null")) {
						holder.nameView.setText(phoneBean.getName());
					} else {
						holder.nameView.setText(phoneBean.getPhoneNumber());
					}
				}
			}
		}

		// A new listener is set on every bind; it captures this position, and strTime from the
		// enclosing call.
		holder.infoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The group is looked up again when the button is clicked, so it reflects the list
				// contents at that moment rather than at bind time.
				CallLogGroup callLogGroup = groups.get(position);
				DBCallLog dbCallLog = callLogGroup.getChildItem(0);

				M800Call.M800CallDirection callDirection = dbCallLog.getCallDirection();
				if (callDirection != null) {
					String callDirectionName = callDirection.name();
					// Incoming calls pass the caller name under "cmingname", the marker "dajinlai"
					// under "dianhua" and the caller id, along with the group and profile.
					if ("Incoming".equals(callDirectionName)) {
						LogUtils.debug("打进来网络电话");
						String caller = dbCallLog.getCaller();
						if (caller != null) {
							IM800Contact contact = M800SDK.getInstance()
									.getContactManager().getContactByPhoneNumber(caller);
							if (contact != null) {
								String callerName = contact.getUserProfile()
										.getName();

								Intent intent = new Intent(context,
										CallRecordActivity.class);
								intent.putExtra("CallLogGroup", callLogGroup);
								intent.putExtra("cmingname", callerName);
								intent.putExtra("dianhua", "dajinlai");
								intent.putExtra("caller", caller);
								// FLAG_ACTIVITY_NEW_TASK lets the activity start from a context
								// that is not an Activity.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra(M800Keys.USER_PROFILE_KEY,
										contact.getUserProfile());

								// Availability is checked only after the intent is built; without
								// a network a toast is shown and nothing starts.
								if (!NetworkUtil.isNetworkAvailable(context)) {
									Toast.makeText(context, "无法连接到网络",
											Toast.LENGTH_SHORT).show();
									return;
								}

								context.startActivity(intent);

							} else {

								// When there is no contact, a caller with no local profile either
								// leaves the click with no effect.
								IM800UserProfile userProfile = M800SDK
										.getInstance().getFindUserManager()
										.findM800UserByJIDFromLocal(caller);
								if (userProfile != null) {

									String callerName = userProfile.getName();
									Intent intent = new Intent(context,
											CallRecordActivity.class);
									intent.putExtra("CallLogGroup",
											callLogGroup);
									intent.putExtra("cmingname", callerName);
									intent.putExtra("dianhua", "dajinlai");
									intent.putExtra("caller", caller);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.putExtra(M800Keys.USER_PROFILE_KEY,
											userProfile);

									if (!NetworkUtil
											.isNetworkAvailable(context)) {
										Toast.makeText(context, "无法连接到网络",
												Toast.LENGTH_SHORT).show();
										return;
									}

									context.startActivity(intent);
								}

							}
						}

					} else if ("Outgoing".equals(callDirectionName)) {
						// For outgoing calls, a non-null call type leads to CallRecordActivity
						// with the callee extras; a null type leads to the system call screen.
						M800Call.M800CallType type = dbCallLog.getCallType();

						String s = null;
						if (type != null) {
							s = type.name();
						}
						if (s != null) {
							LogUtils.debug("打出去语音电话");
							String callee = dbCallLog.getCallee();
							IM800Contact contact = M800SDK.getInstance()
									.getContactManager().getContactByPhoneNumber(callee);
							// On the contact path the activity opens only when the contact's
							// profile is non-null.
							if (contact != null) {
								IM800UserProfile calleeUserProfile = contact
										.getUserProfile();
								if (calleeUserProfile != null) {
									String calleeName = calleeUserProfile
											.getName();

									Intent intent = new Intent(context,
											CallRecordActivity.class);
									intent.putExtra("CallLogGroup", callLogGroup);
									intent.putExtra("callee", callee);
									intent.putExtra("outname", calleeName);
									intent.putExtra("yuyin", "yuyin");
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.putExtra(M800Keys.USER_PROFILE_KEY,
											contact.getUserProfile());

									if (!NetworkUtil.isNetworkAvailable(context)) {
										Toast.makeText(context, "无法连接到网络",
												Toast.LENGTH_SHORT).show();
										return;
									}

									context.startActivity(intent);
								}
							} else {

								IM800UserProfile calleeUserProfile = M800SDK
										.getInstance().getFindUserManager()
										.findM800UserByJIDFromLocal(callee);
								if (calleeUserProfile != null) {
									String calleeName = calleeUserProfile
											.getName();

									Intent intent = new Intent(context,
											CallRecordActivity.class);
									intent.putExtra("CallLogGroup", callLogGroup);
									intent.putExtra("callee", callee);
									intent.putExtra("outname", calleeName);
									intent.putExtra("yuyin", "yuyin");
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.putExtra(M800Keys.USER_PROFILE_KEY,
											calleeUserProfile);

									if (!NetworkUtil.isNetworkAvailable(context)) {
										Toast.makeText(context, "无法连接到网络",
												Toast.LENGTH_SHORT).show();
										return;
									}

									context.startActivity(intent);
								}

							}

						} else {

							// The system call screen gets the formatted end time, name, number and
							// duration; this path has no network check and sets no flags.
							SystemPhoneBean systemPhoneBean = dbCallLog
									.getSystemPhoneBean();

							Intent intent = new Intent(context,
									SystemCallInfoActivity.class);
							intent.putExtra("time", strTime);
							intent.putExtra("name", systemPhoneBean.getName());
							intent.putExtra("phonenumber",
									systemPhoneBean.getPhoneNumber());
							intent.putExtra("duration",
									systemPhoneBean.getDuration());
							context.startActivity(intent);

						}
					}

				}

			}
		});
		// Groups with more than one entry get a count suffix, e.g. name "Alice" with 3 entries
		// becomes "Alice (3)"; a single entry leaves the name as is.
		int count = groups.get(position).getChildCount();
		if (count <= 1) {
			return convertView;
		}
		holder.nameView.setText(holder.nameView.getText().toString().trim()
				+ " (" + count + ")");
		return convertView;
	}

	@Override
	public void onSwipeMenuOpen(int position) {
		super.onSwipeMenuOpen(position);
	}

	@Override
	public void deleteItem(int position) {
		// The parent's handling runs first, then the database rows and the list entry are removed.
		super.deleteItem(position);
		if (groups != null) {

			List<DBCallLog> listDbCallLog = groups.get(position).getItems();
			if (listDbCallLog != null) {
				// One DELETE is issued per log in the group, matching on its ID column, which is
				// concatenated directly into the SQL.
				for (int i = 0; i < listDbCallLog.size(); i++) {
					// sql语句
					String dropTableSql = " DELETE FROM CallLog"
							+ " WHERE " + DBCallLogTable.COLUMN_ID + " = "
							+ listDbCallLog.get(i).getID();

					// 执行sql语句
					AppDB.getDatabase(AppDB.DataBaseType.READABLE).execSQL(dropTableSql);

				}
			}

			// The group is removed only after the loop, so groups.get(position) above still
			// referred to the group being deleted; the list view is then refreshed.
			groups.remove(position);
			notifyDataSetChanged();
		}
	}

	/**
	 * Caches the row's views; getView fills them on each bind.
	 */
	public class CallGroupViewHolder {
		private TextView nameView;
		private TextView timeView;
		private TextView dateView;
		private ImageView infoButton;
		private ImageView typeIcon;
	}

}
