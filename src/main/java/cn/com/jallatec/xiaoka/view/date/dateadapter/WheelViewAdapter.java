package cn.com.jallatec.xiaoka.view.date.dateadapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * The Interface WheelViewAdapter. Data adapter for wheel
 */
public interface WheelViewAdapter {

    /**
     * Gets items count.
     *
     * @return the count of wheel items
     */
    int getItemsCount();

    /**
     * Gets a wheel item by index. If convertView is nonnull it can be used as
     * the view.
     *
     * @param index       the item index
     * @param convertView the view which can be used
     * @param parent      the view parent
     * @return the wheel item value or null if an item has empty value
     */
    View getItem(int index, View convertView, ViewGroup parent);

    /**
     * Gets empty item. If convertView is nonnull it can be used as the view.
     *
     * @param convertView the view which can be used
     * @param parent      the view parent
     * @return the empty item text or null
     */
    View getEmptyItem(View convertView, ViewGroup parent);

    /**
     * Register an observer.
     *
     * @param observer the observer
     */
    void registerDataSetObserver(DataSetObserver observer);

    /**
     * Unregister an observer.
     *
     * @param observer the observer
     */
    void unregisterDataSetObserver(DataSetObserver observer);
}
