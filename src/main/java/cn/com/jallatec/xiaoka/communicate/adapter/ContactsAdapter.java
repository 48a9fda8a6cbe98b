/*
 * Every row binds one SortModel from the caller's list, which the adapter keeps by reference.
 * getPositionForSection finds the first row of a letter, and getView uses it so that only that row
 * shows the letter heading. On each bind, the contact's first phone number is looked up through
 * the SDK's contact manager to decide the friend mark. The two click listeners capture that number
 * and the found contact, so each row acts on the data it was last bound with.
 */
package cn.com.jallatec.xiaoka.communicate.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.constant.M800Keys;
import cn.com.jallatec.xiaoka.communicate.contact.PersonalActivity;
import cn.com.jallatec.xiaoka.communicate.view.ContactsInfoActivity;
import cn.com.jallatec.xiaoka.domain.SortModel;

import com.m800.sdk.M800SDK;
import com.m800.sdk.contact.IM800Contact;
import com.m800.sdk.contact.IM800NativeContact;

import java.util.List;

/**
 * The phone's contacts, sorted A-Z with a letter heading per section. A contact who is also a
 * friend shows a mark; the info button opens the friend's profile or the contact's details, and
 * tapping the row calls the first number.
 */
public class ContactsAdapter extends BaseAdapter {

    private final Activity activity;
    private final List<SortModel> models;

    public ContactsAdapter(Activity activity, List<SortModel> models) {
        this.activity = activity;
        this.models = models;
    }

    /**
     * This is a linear scan for the first row whose sort letters, upper-cased, start with the
     * character code section; it returns -1 when no row matches. For letters A, A, B, section 'B'
     * (66) gives 2. Every row's sort letters must be non-empty, since charAt(0) is read.
     */
    public int getPositionForSection(int section) {
        for (int i = 0; i < models.size(); i++) {
            if (models.get(i).getSortLetters().toUpperCase().charAt(0) == section) {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.communcication_item, null);
            holder = new ViewHolder();
            holder.titleText = (TextView) convertView.findViewById(R.id.title_name);
            holder.catalogText = (TextView) convertView.findViewById(R.id.catalog);
            holder.nameHeaderText = (TextView) convertView.findViewById(R.id.name_header);
            holder.friendIcon = (ImageView) convertView.findViewById(R.id.is_friend);
            holder.friendInfoButton = (ImageView) convertView.findViewById(R.id.friend_info);
            holder.itemInfoLayout = (RelativeLayout) convertView.findViewById(R.id.contacts_item_info);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SortModel model = models.get(position);
        String letters = model.getSortLetters();
        // The heading shows only on the first row of its letter; for letters A, A, B it appears at
        // rows 0 and 2 and is hidden at row 1.
        if (position == getPositionForSection(letters.toUpperCase().charAt(0))) {
            holder.catalogText.setVisibility(View.VISIBLE);
            holder.catalogText.setText(letters);
        } else {
            holder.catalogText.setVisibility(View.GONE);
        }
        final IM800NativeContact nativeContact = model.getInfo();
        // A null name becomes empty, so the title, the avatar letter and the details screen never
        // get null.
        final String name = model.getName() != null ? model.getName() : "";
        holder.titleText.setText(name);
        // The round avatar shows the name's last character, so "Anna" shows "a"; an empty name
        // leaves it blank.
        holder.nameHeaderText.setText(name.isEmpty() ? "" : name.substring(name.length() - 1));
        // Only the first listed number is used, for the friend lookup, the details screen and the
        // call alike. A contact with no number is not looked up and cannot be called.
        final String phoneNumber = nativeContact.getPhoneNumberList().isEmpty() ? null
                : nativeContact.getPhoneNumberList().get(0).getPhoneNumber();
        final IM800Contact contact = phoneNumber != null
                ? M800SDK.getInstance().getContactManager().getContact(phoneNumber) : null;
        // The friend mark shows only when the contact manager knows the first number.
        holder.friendIcon.setVisibility(contact != null ? View.VISIBLE : View.GONE);
        holder.friendInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // A friend opens the profile screen with the SDK user profile. Anyone else opens
                // the details screen with name and number, and that number may be null.
                if (contact != null) {
                    intent = new Intent(activity, PersonalActivity.class);
                    intent.putExtra(M800Keys.USER_PROFILE_KEY, contact.getUserProfile());
                } else {
                    intent = new Intent(activity, ContactsInfoActivity.class);
                    intent.putExtra("name", name);
                    intent.putExtra("phonenumber", phoneNumber);
                }
                activity.startActivity(intent);
            }
        });
        holder.itemInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (phoneNumber != null) {
                    // ACTION_CALL dials at once, without a dialer step, and needs the CALL_PHONE
                    // permission; a row without a number does nothing.
                    activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber)));
                }
            }
        });
        return convertView;
    }

    /**
     * Caches the row's six views so that recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        TextView titleText;
        TextView catalogText;
        TextView nameHeaderText;
        ImageView friendIcon;
        ImageView friendInfoButton;
        RelativeLayout itemInfoLayout;
    }
}
