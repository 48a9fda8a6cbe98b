/*
 * Supplies wheel items by inflating itemResourceId for each request and filling its text from the
 * subclass's getItemText. Out-of-range indexes yield null, and empty items are the same layout
 * made invisible. Observer registration is passed straight to a DataSetObservable.
 */
package cn.com.jallatec.xiaoka.view.date.adapter;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.view.date.dateadapter.WheelViewAdapter;

/**
 * Wheel adapter whose items are inflated from a layout; getItemText gives each item's text, put
 * into the text view with the given id (or into the item itself when the id is 0 and the item is
 * a TextView).
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

    protected Context context;
    protected LayoutInflater inflater;
    protected int itemResourceId;
    protected int itemTextResourceId;
    private final DataSetObservable observers = new DataSetObservable();

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.itemResourceId = itemResource;
        this.itemTextResourceId = itemTextResource;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Subclasses get an index already checked to be in range; a null return is shown as empty
     * text.
     */
    protected abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        // A passed-in view is reused as is. Otherwise a new one is inflated without being attached
        // to the parent.
        if (convertView == null) {
            convertView = inflater.inflate(itemResourceId, parent, false);
        }
        // A non-zero id must name a TextView in the layout, or the cast fails. If no view has that
        // id, the text is left unset.
        TextView textView = itemTextResourceId != 0 ? (TextView) convertView.findViewById(itemTextResourceId)
                : convertView instanceof TextView ? (TextView) convertView : null;
        if (textView != null) {
            CharSequence text = getItemText(index);
            textView.setText(text != null ? text : "");
        }
        return convertView;
    }

    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(itemResourceId, parent, false);
        }
        // INVISIBLE, unlike GONE, keeps the empty item's full layout height, so padding slots in a
        // wheel take the same space as real items.
        convertView.setVisibility(View.INVISIBLE);
        return convertView;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observers.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.unregisterObserver(observer);
    }
}
