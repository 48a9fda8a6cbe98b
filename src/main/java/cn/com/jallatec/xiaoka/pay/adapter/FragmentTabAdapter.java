/*
 * Hands a pager the fragments from a caller-supplied list by position. The count follows the
 * list's size, and the list is kept by reference rather than copied.
 */
package cn.com.jallatec.xiaoka.pay.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class FragmentTabAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments;
    
    public FragmentTabAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }
    
    @Override
    public Fragment getItem(int position) {
        // The position must lie within the list; an index out of range throws
        // IndexOutOfBoundsException from List.get.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
