/*
 * Serves a fixed list of ready-made views as ViewPager pages. The view for a page is added to the
 * container when the pager asks for it and removed when the page is destroyed, and that view is
 * itself the key object the pager tracks.
 */
package cn.com.jallatec.xiaoka.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {

	private List<View> views;

	public ViewPagerAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views != null ? views.size() : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// A page matches only when the object returned by instantiateItem is this very view.
		return view == object;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A view can have only one parent, so if this page's view is still attached somewhere its
		// old parent is emptied first; that call removes every child of that parent, not only this
		// view.
		ViewGroup mParent = (ViewGroup) views.get(position).getParent();
		if (mParent != null) {
			mParent.removeAllViews();
		}
		container.addView(views.get(position));
		return views.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(views.get(position));
	}

}
