/*
 * Feeds a ListView with contacts sorted by their sort letters. A letter header is shown above the
 * first row of each letter group. Each row shows the name, avatar and status, plus a selection
 * marker with three states: selected, tapped, or plain. getView works out whether a row opens a
 * group by pairing getSectionForPosition with getPositionForSection. Rows already marked selected
 * are disabled through isEnabled. Row views are recycled through a tagged holder.
 */
package cn.com.jallatec.xiaoka.communicate.msg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.domain.SortModel;

import com.bumptech.glide.Glide;

import java.util.List;

public class SortedContactAdapter extends BaseAdapter {
    private final Context context;
    private final List<SortModel> models;
    private final List<SortModel> extraModels;

    public SortedContactAdapter(Context context, List<SortModel> models, List<SortModel> extraModels) {
        this.context = context;
        this.models = models;
        this.extraModels = extraModels;
    }

    @Override
    public boolean isEnabled(int position) {
        SortModel sortModel = models.get(position);
        return sortModel.isSelect() ? false : super.isEnabled(position);
    }

    /**
     * The section is the char code of the first sort letter; for example, "B" gives 66. An empty
     * sort string would throw here.
     */
    public int getSectionForPosition(int position) {
        return models.get(position).getSortLetters().charAt(0);
    }

    /**
     * This is a linear scan that returns the first row whose upper-cased first letter equals the
     * section, or -1 if no row matches. For example, section 66 finds the first row starting with
     * "B".
     */
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            String sortStr = models.get(i).getSortLetters();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public Object getItem(int position) {
        return models.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is just the position, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SortModel model = models.get(position);
        final ContactViewHolder holder;
        // A recycled view brings its holder back through the tag, so the findViewById calls only
        // run for newly inflated rows.
        if (convertView == null) {
            holder = new ContactViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.add_group_item, null);
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.catalogView = (TextView) convertView.findViewById(R.id.catalog);
            holder.avatarView = (ImageView) convertView.findViewById(R.id.create_member_header);
            holder.selectIcon = (ImageView) convertView.findViewById(R.id.create_is_select);
            holder.signatureView = (TextView) convertView.findViewById(R.id.create_member_signature);
            holder.itemBackground = (RelativeLayout) convertView.findViewById(R.id.add_group_item_bg);
            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }
        final int section = getSectionForPosition(position);
        // Only the first row of a group shows the header. For example, with rows "A", "A", "B" the
        // sections are 65, 65, 66. Row 0 matches getPositionForSection(65) = 0 and shows "A"; row
        // 1 does not match and hides its header; row 2 matches and shows "B".
        if (position == getPositionForSection(section)) {
            holder.catalogView.setVisibility(View.VISIBLE);
            // The header text is the whole sort-letters string, not just its first character.
            holder.catalogView.setText(model.getSortLetters());
        } else {
            holder.catalogView.setVisibility(View.GONE);
        }
        holder.titleView.setText(models.get(position).getName());
        Glide.with(context).load(models.get(position).getIM800Contact().getUserProfile().getProfileImageURL()).placeholder(R.mipmap.default_header).error(R.mipmap.default_header).dontAnimate().into(holder.avatarView);

        // Selected takes priority over tapped. Both use the item_select background and differ only
        // in the icon; a row in neither state gets the default icon and background.
        if (model.isSelect()) {
            holder.selectIcon.setImageResource(R.drawable.shape_select);
            holder.itemBackground.setBackgroundResource(R.color.item_select);
        } else {
            if (model.isOnClick()) {
                holder.selectIcon.setImageResource(R.drawable.shape_purple_20);
                holder.itemBackground.setBackgroundResource(R.color.item_select);
            } else {
                holder.selectIcon.setImageResource(R.drawable.shape_default);
                holder.itemBackground.setBackgroundResource(R.color.fluid_mud_bg);
            }
        }
        holder.signatureView.setText(models.get(position).getIM800Contact().getStatus());
        return convertView;
    }

    /**
     * Holds one row's child views between recycles.
     */
    public static final class ContactViewHolder {
        public ImageView selectIcon;
        private TextView titleView;
        private TextView catalogView;
        private ImageView avatarView;
        private TextView signatureView;
        private RelativeLayout itemBackground;
    }
}
