/*
 * Shows a fixed list of prebuilt views as ViewPager pages, adding a page's view to the pager when
 * it is needed and removing it when it is dropped.
 */
package cn.com.jallatec.xiaoka.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

public class ViewPagerAdapter2 extends PagerAdapter {
	private List<View> views;

	/*
	 * 构造器
	 */
	public ViewPagerAdapter2(List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	/*
	 * 判断一个页面是否来自一个对象
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getItemPosition(Object object) {
		// The default answer, POSITION_UNCHANGED, keeps existing pages in place even after
		// notifyDataSetChanged.
		return super.getItemPosition(object);
	}

	/*
	 * 删除页面
	 */
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(views.get(position));
	}

	/*
	 * 添加页面
	 */
	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(views.get(position));
		// The view itself is the page key, which is what lets isViewFromObject compare by
		// identity.
		return views.get(position);
	}
}
