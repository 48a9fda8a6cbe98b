/*
 * A list adapter over the red packet list it is given. Each row shows a packet's uptime and a
 * label chosen by its redstatus. deleteItem sends the delete request on a worker thread, then
 * posts a message to the handler, and the handler removes the row and refreshes the list on the
 * handler's thread. Delete and cancel hooks come from BaseListAdapter.
 */
package cn.com.jallatec.xiaoka.pay.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseListAdapter;
import cn.com.jallatec.xiaoka.domain.RedPacked;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.ServerRequests;

import java.util.List;
import java.util.Map;

public class RedPacketAdapter extends BaseListAdapter {

    /**
     * The no-argument Handler binds to the looper of the thread that creates the adapter.
     * RedPacketRecordActivity creates it inside runOnUiThread, so list changes happen on the main
     * thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // what 1 means a confirmed delete, and obj carries the row to drop.
            if (msg.what == 1) {
                // Removing by object rather than by index drops the right row even if positions
                // have shifted since the delete started.
                redPackets.remove(msg.obj);
                notifyDataSetChanged();
            }
        };
    };

    private Context context;
    /**
     * The same list object held by RedPacketRecordActivity; removals here also change that list.
     */
    private List<RedPacked> redPackets;// 数据

    public RedPacketAdapter(Context context, List<RedPacked> redPackets) {
        this.context = context;
        this.redPackets = redPackets;
    }

    @Override
    public int getCount() {
        return redPackets.size();
    }

    @Override
    public Object getItem(int position) {
        return redPackets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RedPacketViewHolder holder;
        if (convertView == null) {
            holder = new RedPacketViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_red_packet, null);
            holder.iconView = (ImageView) convertView.findViewById(R.id.iv_red_packet_icon);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_red_packet_name);
            holder.sumText = (TextView) convertView.findViewById(R.id.tv_red_packet_sum);
            holder.networkText = (TextView) convertView.findViewById(R.id.tv_red_network);

            convertView.setTag(holder);
        } else {
            holder = (RedPacketViewHolder) convertView.getTag();
        }
        // The uptime goes into the sum label. A redstatus of exactly "1" gets the network-fee
        // label, and any other value gets the traffic label.
        holder.sumText.setText(redPackets.get(position).getUptime());
        if (redPackets.get(position).getRedstatus().equals("1")) {
            holder.networkText.setText("网络话费");
        } else {
            holder.networkText.setText("网络流量");
        }
        

        return convertView;
    }

    static class RedPacketViewHolder {
        ImageView iconView;
        TextView nameText;
        TextView sumText;
        TextView networkText;
    }

    @Override
    public void onDeleteCancel(int position) {
        super.onDeleteCancel(position);
    }

    @Override
    public void deleteItem(int position) {
        super.deleteItem(position);
        // The item is captured now, on the calling thread, so the worker and the later removal
        // both refer to the packet that was at this position when the delete began.
        final RedPacked item = redPackets.get(position);
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Runs the server call off the main thread and logs the "status" and
                // "stringStringMap" entries as Strings. The message is sent whatever status comes
                // back; if the call throws, nothing is sent and the row stays.
                Map map = ServerRequests.deleteRedPacket(item.getPocketId());
                LogUtils.debug("红包记录.status"+(String)map.get("status")+"message"+(String)map.get("stringStringMap"));
                LogUtils.debug("开始处理item确认删除事件 position=" + position);
                Message message=new Message();
                message.what=1;
                message.arg1=position;
                message.obj=item;
                handler.sendMessage(message);
            }
        }).start();
    }
}
