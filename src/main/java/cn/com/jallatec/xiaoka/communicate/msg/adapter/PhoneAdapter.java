/*
 * Backs a list of grouped call records: each row shows the group's first call log with its end
 * time, a call-kind label and a resolved contact name, plus a count when the group holds several
 * calls. Groups arrive through setData into an adapter-owned list that getView, the info-icon
 * listener, getDBCallLog and the delete callbacks all index by position. Names resolve first
 * through the SDK contact manager by phone number, then through a local user lookup with the same
 * string. Tapping the info icon opens a call record screen for SDK calls, or a system call details
 * screen for untyped outgoing calls. Confirming a delete removes every call of the group from the
 * CallLog table before dropping the row.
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
import cn.com.jallatec.xiaoka.base.BaseItemDeleteAdapter;
import cn.com.jallatec.xiaoka.communicate.Bean.AppDB;
import cn.com.jallatec.xiaoka.communicate.Bean.CallLogGroup;
import cn.com.jallatec.xiaoka.communicate.Bean.DBCallLog;
import cn.com.jallatec.xiaoka.communicate.Bean.DBCallLogTable;
import cn.com.jallatec.xiaoka.communicate.Bean.SystemPhoneBean;
import cn.com.jallatec.xiaoka.communicate.constant.CommunicateConstant;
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

/**
 * Delete confirm and cancel callbacks come from BaseItemDeleteAdapter; both overrides here call
 * the base method first.
 */
public class PhoneAdapter extends BaseItemDeleteAdapter {

    private Context mContext;
    /**
     * Holder of the row currently being bound; getView reassigns it on every call, so it only
     * means something inside that call.
     */
    private ViewHolder mViewHolder;
    /**
     * Adapter-owned list of groups, created here and only cleared or refilled by setData; every
     * position-based method and the click listener index into it.
     */
    public List<CallLogGroup> mCallLogBeenList = new ArrayList<>();

    public PhoneAdapter(Context context) {
        mContext = context;
    }

    /**
     * Removes the group from the list only: no database rows are deleted and no redraw is
     * requested, so the caller must call notifyDataSetChanged.
     */
    public void delete(int position) {
        if (null != mCallLogBeenList) {
            mCallLogBeenList.remove(position);
        }

    }

    /**
     * Copies the given groups into the adapter's own list, so later additions or removals on the
     * caller's list don't change the rows; null just empties it. Callers still need
     * notifyDataSetChanged to redraw.
     */
    public void setData(List<CallLogGroup> data) {
        mCallLogBeenList.clear();
        if (null != data) {
            mCallLogBeenList.addAll(data);
        }
    }

    @Override
    public int getCount() {
        return mCallLogBeenList.size();
    }

    @Override
    public Object getItem(int position) {
        return mCallLogBeenList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            // Inflated against the parent for its layout params but not attached, so the list view
            // keeps control of adding the row.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.phone_member, parent, false);
            mViewHolder = new ViewHolder();
            mViewHolder.name = (TextView) convertView.findViewById(R.id.phone_name);
            mViewHolder.calltime = (TextView) convertView.findViewById(R.id.phone_time);
            mViewHolder.date = (TextView) convertView.findViewById(R.id.phone_date);
            mViewHolder.phone_info = (ImageView) convertView.findViewById(R.id.phone_info);
            mViewHolder.phone_type = (ImageView) convertView.findViewById(R.id.phone_type);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }
        CallLogGroup callLogGroup = mCallLogBeenList.get(position);
        // Only the group's first call log (child 0) decides the row's date, label, name and click
        // target.
        DBCallLog dbCallLog = callLogGroup.getChildItem(0);
        String direction = dbCallLog.getCallDirection().name();
        // The pattern gives the full weekday, the AM/PM marker and 12-hour time in the default
        // locale; an end time on a Monday at 14:05 formats as Monday PM 02:05 in an English
        // locale. A new formatter is built for each row.
        SimpleDateFormat format = new SimpleDateFormat("EEEE a hh:mm");
        Date endDate = new Date(dbCallLog.getCallEndTime().longValue());
        String endTime = format.format(endDate);
        mViewHolder.date.setText(endTime);
        // Name, label and type icon are reset first because a recycled row may still show the
        // previous call's values, and the branches below set them only when a lookup finds
        // something.
        mViewHolder.name.setText("");
        mViewHolder.calltime.setText("");
        mViewHolder.phone_type.setVisibility(View.INVISIBLE);
        // Type stays null when the log has no call type; for outgoing calls null means an ordinary
        // phone call.
        String Type = null;
        M800Call.M800CallType callType = dbCallLog.getCallType();
        if (null != callType) {
            Type = callType.name();
        }
        // Incoming calls get the voice-call label (语音电话) unless the type name is system; a null
        // Type also passes, because equals on a literal with null is false. The caller string is
        // tried first as a contact phone number, then as a local user JID.
        if ("Incoming".equals(direction)) {
            if (!"system".equals(Type)) {
                mViewHolder.calltime.setText("语音电话");
                String caller = dbCallLog.getCaller();
                if (caller != null) {
                    IM800Contact contactByJID = M800SDK.getInstance().getContactManager().getContactByPhoneNumber(caller);
                    if (null != contactByJID) {
                        String cmingname = contactByJID.getUserProfile().getName();
                        if (cmingname != null) {
                            mViewHolder.name.setText(cmingname);
                        }
                    } else {
                        IM800UserProfile m800UserByJIDFromLocal = M800SDK.getInstance().getFindUserManager().findM800UserByJIDFromLocal(caller);
                        if (null != m800UserByJIDFromLocal) {
                            mViewHolder.name.setText(m800UserByJIDFromLocal.getName());
                        }
                    }
                }
            }
        }

        // Outgoing rows always show the type icon; rows with any other direction keep only the
        // date.
        if ("Outgoing".equals(direction)) {
            mViewHolder.phone_type.setVisibility(View.VISIBLE);
            // Calls without a type reach the ordinary-call handling whatever their duration. A
            // typed call is handled the same way in both branches.
            if (dbCallLog.getDuration() > 0 && null != Type) {
                if (null != Type) {
                    mViewHolder.calltime.setText("语音电话");
                    String callee = dbCallLog.getCallee();
                    if (callee != null) {
                        IM800Contact contactByJID = M800SDK.getInstance().getContactManager().getContactByPhoneNumber(callee);
                        if (null != contactByJID) {
                            String outname = contactByJID.getUserProfile().getName();
                            if (outname != null) {
                                mViewHolder.name.setText(outname);
                            }
                        } else {
                            IM800UserProfile m800UserByJIDFromLocal = M800SDK.getInstance().getFindUserManager().findM800UserByJIDFromLocal(callee);
                            if (null != m800UserByJIDFromLocal) {
                                mViewHolder.name.setText(m800UserByJIDFromLocal.getName());
                            }
                        }
                    }
                }
            } else {
                if (null != Type) {
                    mViewHolder.calltime.setText("语音电话");
                    String callee = dbCallLog.getCallee();
                    if (callee != null) {
                        IM800Contact contactByJID = M800SDK.getInstance().getContactManager().getContactByPhoneNumber(callee);
                        if (null != contactByJID) {
                            String outname = contactByJID.getUserProfile().getName();
                            if (outname != null) {
                                mViewHolder.name.setText(outname);
                            }
                        } else {
                            IM800UserProfile m800UserByJIDFromLocal = M800SDK.getInstance().getFindUserManager().findM800UserByJIDFromLocal(callee);
                            if (null != m800UserByJIDFromLocal) {
                                mViewHolder.name.setText(m800UserByJIDFromLocal.getName());
                            }
                        }
                    }
                } else {
                    // Untyped outgoing calls are labelled as ordinary calls (普通电话) and take their
                    // text from the stored system call record instead of the SDK.
                    mViewHolder.calltime.setText("普通电话");
                    SystemPhoneBean systemPhoneBean = dbCallLog.getSystemPhoneBean();
                    // The stored name can be the text "null"; in that case the phone number is
                    // shown instead.
                    if (!systemPhoneBean.getName().equals("null")) {
                        mViewHolder.name.setText(systemPhoneBean.getName());
                    } else {
                        mViewHolder.name.setText(systemPhoneBean.getPhoneNumber());
                    }
                }

            }

        }

        // A new listener replaces the old one each time the row is bound; it reads the group again
        // by the captured position at click time, so it uses whatever the list holds then.
        mViewHolder.phone_info.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CallLogGroup callLogGroup=mCallLogBeenList.get(position);
                DBCallLog dbCallLog = callLogGroup.getChildItem(0);
                M800Call.M800CallDirection callDirection = dbCallLog.getCallDirection();
                // A log without a direction does nothing on click.
                if (callDirection != null) {
                    String direction = callDirection.name();
                    // Unlike getView, this branch ignores the call type. It opens
                    // CallRecordActivity only when the caller resolves to a contact or a local
                    // user, passing the group, the name under cmingname, the caller, the marker
                    // dianhua and the profile.
                    if ("Incoming".equals(direction)) {
                        LogUtils.debug("打进来网络电话");
                        String dianhua = "dajinlai";
                        String caller = dbCallLog.getCaller();
                        if (caller != null) {
                            IM800Contact m800ContactByJID = M800SDK.getInstance().getContactManager().getContactByPhoneNumber(caller);
                            if (m800ContactByJID != null) {
                                IM800UserProfile userProfile = m800ContactByJID.getUserProfile();
                                String cmingname = userProfile.getName();
                                Intent intent = new Intent(mContext, CallRecordActivity.class);
                                intent.putExtra("CallLogGroup", callLogGroup);
                                intent.putExtra("cmingname", cmingname);
                                intent.putExtra("dianhua", dianhua);
                                intent.putExtra("caller", caller);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra(CommunicateConstant.EXTRA_USER_PROFILE,  m800ContactByJID.getUserProfile());
                                // The network check runs after the intent is built: with no
                                // connection a toast (unable to connect to the network) is shown
                                // and nothing opens.
                                if (!NetworkUtil.isNetworkConnected(mContext)) {
                                    Toast.makeText(mContext, "无法连接到网络", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                mContext.startActivity(intent);
                            }else{
                                IM800UserProfile m800UserByJIDFromLocal = M800SDK.getInstance().getFindUserManager().findM800UserByJIDFromLocal(caller);
                                if (m800UserByJIDFromLocal != null) {
                                String cmingname = m800UserByJIDFromLocal.getName();
                                Intent intent = new Intent(mContext, CallRecordActivity.class);
                                intent.putExtra("CallLogGroup", callLogGroup);
                                intent.putExtra("cmingname", cmingname);
                                intent.putExtra("dianhua", dianhua);
                                intent.putExtra("caller", caller);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra(CommunicateConstant.EXTRA_USER_PROFILE,  m800UserByJIDFromLocal);
                                if (!NetworkUtil.isNetworkConnected(mContext)) {
                                    Toast.makeText(mContext, "无法连接到网络", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                mContext.startActivity(intent);
                            }
                            }
                        }
                    } else if ("Outgoing".equals(direction)) {
                        M800Call.M800CallType callType = dbCallLog.getCallType();
                        String Type = null;
                        if (null != callType) {
                            Type = callType.name();
                        }
                        // Typed outgoing calls open the same record screen but under the keys
                        // callee, outname and yuyin instead of the incoming keys.
                        if (null != Type) {
                            LogUtils.debug("打出去语音电话");
                            String yuyin = "yuyin";
                            String callee = dbCallLog.getCallee();
                            IM800Contact m800ContactByJID = M800SDK.getInstance().getContactManager().getContactByPhoneNumber(callee);
                            if (m800ContactByJID != null) {
                                IM800UserProfile userProfile = m800ContactByJID.getUserProfile();
                                // A contact that is found but has no profile opens nothing.
                                if (userProfile != null) {
                                    String outname = userProfile.getName();
                                    Intent intent = new Intent(mContext, CallRecordActivity.class);
                                    intent.putExtra("CallLogGroup", callLogGroup);
                                    intent.putExtra("callee", callee);
                                    intent.putExtra("outname", outname);
                                    intent.putExtra("yuyin", yuyin);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra(CommunicateConstant.EXTRA_USER_PROFILE,  m800ContactByJID.getUserProfile());
                                    if (!NetworkUtil.isNetworkConnected(mContext)) {
                                        Toast.makeText(mContext, "无法连接到网络", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    mContext.startActivity(intent);
                                }
                            }else {
                                IM800UserProfile m800UserByJIDFromLocal = M800SDK.getInstance().getFindUserManager().findM800UserByJIDFromLocal(callee);
                                if (m800UserByJIDFromLocal != null) {
                                    String outname = m800UserByJIDFromLocal.getName();
                                    Intent intent = new Intent(mContext, CallRecordActivity.class);
                                    intent.putExtra("CallLogGroup", callLogGroup);
                                    intent.putExtra("callee", callee);
                                    intent.putExtra("outname", outname);
                                    intent.putExtra("yuyin", yuyin);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra(CommunicateConstant.EXTRA_USER_PROFILE,  m800UserByJIDFromLocal);
                                    if (!NetworkUtil.isNetworkConnected(mContext)) {
                                        Toast.makeText(mContext, "无法连接到网络", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    mContext.startActivity(intent);
                                }

                            }
                        } else {
                            // This path has no network check. endTime is the date text formatted for
                            // this row in getView.
                            SystemPhoneBean systemPhoneBean = dbCallLog.getSystemPhoneBean();

                            // Untyped outgoing calls open the system call details screen with the
                            // name, number and duration from the stored system call record.
                            Intent intent = new Intent(mContext, SystemCallInfoActivity.class);
                            intent.putExtra("time",endTime);
                            intent.putExtra("name", systemPhoneBean.getName());
                            intent.putExtra("phonenumber", systemPhoneBean.getPhoneNumber());
                            intent.putExtra("duration", systemPhoneBean.getDuration());
                            mContext.startActivity(intent);
                        }
                    }
                }

            }
        });

        // Groups with several calls get the count appended to whatever name text was set above:
        // name text N in a group of 3 becomes N (3), and a row with no name shows just (3) after a
        // space.
        int childCount = mCallLogBeenList.get(position).getChildCount();

        if (childCount > 1) {
            mViewHolder.name.setText(mViewHolder.name.getText().toString().trim() + " (" + childCount + ")");
        }


        return convertView;
    }

    /**
     * Returns the database ID of the group's first call log, or 0 when the list is empty or the
     * group or its first log is null.
     */
    public long getDBCallLog(int position) {
        if (mCallLogBeenList != null && mCallLogBeenList.size() > 0) {
            CallLogGroup mCallLogGroup = mCallLogBeenList.get(position);
            if (mCallLogGroup != null) {
                DBCallLog mDBCallLog = mCallLogGroup.getChildItem(0);
                if (mDBCallLog != null) {
                    return mDBCallLog.getID();
                }
            }
        }
        return 0;
    }

    @Override
    public void onItemDeleteCancel(int position) {
        super.onItemDeleteCancel(position);

    }

    /**
     * After the base class handles the confirmation, deletes each call log of the group from the
     * CallLog table by ID, then drops the group from the list and redraws.
     */
    @Override
    public void onItemDeleteOk(int position) {
        super.onItemDeleteOk(position);
        if (null != mCallLogBeenList) {
            CallLogGroup callLogGroup = mCallLogBeenList.get(position);
            List<DBCallLog> items = callLogGroup.getItems();
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    long ID = items.get(i).getID();
                    // IDs are longs, so the statement holds only a number: for ID 42 it reads
                    // DELETE FROM CallLog WHERE, the ID column name, then = 42. One statement runs
                    // per call log in the group.
                    String deletesql = " DELETE FROM CallLog WHERE " + DBCallLogTable.COLUMN_ID + " = " + ID;
                    AppDB.getDatabase(AppDB.DataBaseType.READABLE).execSQL(deletesql);
                }
            }
            // Removed after the rows are deleted and before notifyDataSetChanged, so the redraw no
            // longer includes the group.
            mCallLogBeenList.remove(position);
            notifyDataSetChanged();
        }
    }

    /**
     * Views of one row, cached in its tag by getView.
     */
    public class ViewHolder {
        private ImageView phone_info,phone_type;
        private TextView name, date;
        private TextView calltime;
    }
}
