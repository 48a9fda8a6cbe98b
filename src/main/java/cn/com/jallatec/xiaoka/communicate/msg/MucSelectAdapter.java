/*
 * Binds a list of SortModel contacts into RecyclerView rows, each showing an avatar and a name,
 * and passes row taps to an optional listener. The caller builds the adapter with a context and
 * the list, then registers the listener through setOnItemClickListener. The list is stored by
 * reference, so the caller's later edits to it show up after the next notify and rebind.
 */
package cn.com.jallatec.xiaoka.communicate.msg;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.domain.SortModel;

import com.bumptech.glide.Glide;

import java.util.List;

public class MucSelectAdapter extends RecyclerView.Adapter<MucSelectAdapter.MemberViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    private List<SortModel> models;
    private OnItemClickListener clickListener;

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row the parent's layout params
        // while leaving the attaching to RecyclerView.
        final View inflate = inflater.inflate(R.layout.create_muc_select, parent, false);
        final MemberViewHolder viewHolder = new MemberViewHolder(inflate);
        // Both child views are looked up once per holder and then reused on every bind.
        viewHolder.avatarView = (ImageView) inflate.findViewById(R.id.select_header);
        viewHolder.nameView = (TextView) inflate.findViewById(R.id.select_name);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final MemberViewHolder holder, final int position) {
        // The image URL comes from contact → user profile, so each model needs a non-null contact
        // and profile. The default header image stays in place while the image loads and if it
        // fails.
        Glide.with(context).load(models.get(position).getIM800Contact().getUserProfile().getProfileImageURL()).placeholder(R.mipmap.default_header).error(R.mipmap.default_header).dontAnimate().into(holder.avatarView);
        holder.nameView.setText(models.get(position).getIM800Contact().getUserProfile().getName());
        // The listener is attached only at bind time. Rows bound before setOnItemClickListener is
        // called get no click handler until they are bound again.
        if (clickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback receives the position captured when this row was last bound.
                    clickListener.onItemClick(holder.itemView, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int pos);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    public MucSelectAdapter(Context context, List<SortModel> models) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.models = models;
    }

    public class MemberViewHolder extends RecyclerView.ViewHolder {
        private ImageView avatarView;
        private TextView nameView;

        public MemberViewHolder(View itemView) {
            super(itemView);
        }
    }
}
