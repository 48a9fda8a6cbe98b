/*
 * Groups call log entries that share one remote user and keeps running totals over them: the
 * latest end time and the incoming and outgoing counts. addChildItem filters each entry and
 * updates those totals as it appends. addItem and setItems change the list without touching the
 * totals. writeToParcel and the Parcel constructor share one field order.
 */
package cn.com.jallatec.xiaoka.communicate.Bean;

import android.os.Parcel;
import android.os.Parcelable;

import cn.com.jallatec.xiaoka.util.LogUtils;

import com.m800.msme.api.M800Call;

import java.util.ArrayList;
import java.util.List;

public class CallLogGroup implements Parcelable {

	/**
	 * Remote user id of this {@link CallLogGroup}.
	 */
	private String mRemoteUserId;
	/**
	 * Items (i.e. {@link DBCallLog}) of this {@link CallLogGroup}.
	 */
	private List<DBCallLog> items;

	/**
	 * End time of the last call that belongs to this {@link CallLogGroup}.
	 */
	private long lastCallEndTime = 0;
	/**
	 * Number of incoming call.
	 */
	private int numOfIncomingCall = 0;
	/**
	 * Number of outgoing call.
	 */
	private int numOfOutgoingCall = 0;

	/**
	 * Not written to the Parcel, so a group rebuilt from one always starts with this set to false.
	 */
	private boolean isShowDelete = false;

	public CallLogGroup() {
		items = new ArrayList<>();
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other misreads every later field.
	 */
	protected CallLogGroup(Parcel in) {
		mRemoteUserId = in.readString();
		items = in.createTypedArrayList(DBCallLog.CREATOR);
		lastCallEndTime = in.readLong();
		numOfIncomingCall = in.readInt();
		numOfOutgoingCall = in.readInt();
	}

	public CallLogGroup(String remoteUserId){
		this.mRemoteUserId = remoteUserId;
		items = new ArrayList<>();
	}

	public void setLastCallEndTime(long lastCallEndTime) {
		this.lastCallEndTime = lastCallEndTime;
	}


	/**
	 * Appends unconditionally, so the counts and last end time stay as they were.
	 */
	public void addItem(DBCallLog dbCallLog){
		items.add(dbCallLog);
	}

	/**
	 * Add a {@link DBCallLog} to this {@link CallLogGroup}.
	 */
	public void addChildItem(DBCallLog dbCallLog){
		LogUtils.debug("[CallLogGroup#addChildItem] dbCallLog=" + dbCallLog);
		// Entries that are null, have an ID of zero or less, or lack a direction or type are
		// dropped silently, though the size is still logged.
		if (dbCallLog != null && dbCallLog.getID() > 0) {
			M800Call.M800CallDirection callDirection = dbCallLog.getCallDirection();
			M800Call.M800CallType callType = dbCallLog.getCallType();

			if (callDirection != null && callType != null) {
				// Keeps the latest end time: with 1000 stored and an entry ending at 900, the
				// value stays 1000. An entry with no end time throws NullPointerException here.
				lastCallEndTime = Math.max(lastCallEndTime, dbCallLog.getCallEndTime().longValue());
				switch (callDirection) {
					case Incoming:
						numOfIncomingCall++;
						break;
					case Outgoing:
						numOfOutgoingCall++;
						break;
					// Any other direction is added to the list without being counted.
					default:
						break;
				}
				items.add(dbCallLog);
			}
		}
		LogUtils.debug("[CallLogGroup#addChildItem] items.size=" + items.size());
	}

	public List<DBCallLog> getItems() {
		return items;
	}

	public void setItems(List<DBCallLog> items) {
		this.items = items;
	}


	public long getLastCallEndTime(){
		return lastCallEndTime;
	}

	public String getRemoteUserId() {
		return mRemoteUserId;
	}

	public int getNumOfIncomingCall() {
		return numOfIncomingCall;
	}

	public int getNumOfOutgoingCall(){
		return numOfOutgoingCall;
	}

	public boolean isShowDelete() {
		return isShowDelete;
	}

	public void setShowDelete(boolean showDelete) {
		isShowDelete = showDelete;
	}

	public DBCallLog getChildItem(int position) {

		LogUtils.debug("[CallLogGroup.getChildItem] index=" + position + ", size=" + items);
		// Positions past the end clamp to the last entry: with 3 items, position 5 reads index 2.
		// An empty list gives index -1 and throws; negative positions are not clamped.
		int childPos = (position >= items.size() ? items.size() - 1 : position);

		return items.get(childPos);
	}

	public int getChildCount() {
		return items.size();
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("CallLogGroup{");
		sb.append("mRemoteUserId='").append(mRemoteUserId).append('\'');
		sb.append(", items=").append(items);
		sb.append(", lastCallEndTime=").append(lastCallEndTime);
		sb.append(", numOfIncomingCall=").append(numOfIncomingCall);
		sb.append(", numOfOutgoingCall=").append(numOfOutgoingCall);
		sb.append('}');
		return sb.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mRemoteUserId);
		dest.writeTypedList(items);
		dest.writeLong(lastCallEndTime);
		dest.writeInt(numOfIncomingCall);
		dest.writeInt(numOfOutgoingCall);
	}

	public static final Creator<CallLogGroup> CREATOR = new Creator<CallLogGroup>() {
		@Override
		public CallLogGroup createFromParcel(Parcel in) {
			return new CallLogGroup(in);
		}

		@Override
		public CallLogGroup[] newArray(int size) {
			return new CallLogGroup[size];
		}
	};
}
