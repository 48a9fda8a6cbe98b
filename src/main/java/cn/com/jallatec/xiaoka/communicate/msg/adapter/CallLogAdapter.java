/*
 * Lists the individual logs of one call record. Each row shows the end time as an AM/PM clock
 * time, the duration formatted by DateUtils, the cost with two decimals when it is present, and a
 * direction label. Outgoing calls with no positive duration are labelled as missed.
 */
package cn.com.jallatec.xiaoka.communicate.msg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.Bean.DBCallLog;
import cn.com.jallatec.xiaoka.communicate.utils.DateUtils;

import com.m800.msme.api.M800Call;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CallLogAdapter extends BaseAdapter{
	Context context;
	/**
	 * Replaced by the caller's list in the constructor, so the adapter shares that list and later
	 * changes show after a refresh; a null list is not handled.
	 */
	List<DBCallLog> callLogs=new ArrayList<DBCallLog>();
	public CallLogAdapter(Context context,List<DBCallLog> caLogs) {
		this.context=context;
		this.callLogs=caLogs;
	}
	@Override
	public int getCount() {
		return callLogs.size();
	}

	@Override
	public Object getItem(int position) {
		return callLogs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.log_item, parent, false);
			holder = new ViewHolder();
			holder.timeView = (TextView) convertView
					.findViewById(R.id.tv_calllog_time);
			holder.calloutView = (TextView) convertView
					.findViewById(R.id.tv_callout_item);
			holder.costView=(TextView)convertView.findViewById(R.id.tv_call_money);
			holder.typeView=(TextView)convertView.findViewById(R.id.huchudianhua);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		DBCallLog callLog = callLogs.get(position);
		if (callLog != null) {
			// The cost is only filled when the layout has the cost view and the log carries a
			// cost.
			if(holder.costView!=null){
				Double cost=callLog.getCallCost();
				if(cost!=null){
					// Always prints two decimals with at least one integer digit, e.g. 1.5 becomes
					// "1.50元" and 0 becomes "0.00元".
					DecimalFormat format=new DecimalFormat("######0.00");
					String call_cost=format.format(cost);
					holder.costView.setText(call_cost+"元");	
				}

			}
			Date date = new Date(callLog.getCallEndTime());
			SimpleDateFormat format = new SimpleDateFormat("a hh:mm");
			String time = format.format(date);
			holder.timeView.setText(time + "");
			holder.calloutView.setText(DateUtils.formatDuration(callLog
					.getDuration()));
			// The direction is read without a null check, so every log needs one.
			M800Call.M800CallDirection direction=callLog.getCallDirection();
			Long callDuration=callLog.getDuration();
			String name=direction.name();
			// Incoming calls get 呼入电话 and every other direction 呼出电话; an outgoing call with
			// duration 0 or less is then overridden to 未接电话.
			if("Incoming".equals(name)){
				holder.typeView.setText("呼入电话");	
			}else{
				holder.typeView.setText("呼出电话");	
			}
			
			if("Outgoing".equals(name)){
				holder.typeView.setText("呼出电话");
				if(callDuration<=0){
					holder.typeView.setText("未接电话");
				}
			}
		}
		return convertView;
	}
	
	public class ViewHolder {
		TextView typeView;
		TextView timeView;
		TextView calloutView;
		TextView costView;
	}
	
}
