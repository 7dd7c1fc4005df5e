/*
 * Pager adapter over a fixed list of prebuilt views, each page titled from a parallel array of tab
 * names. Views are attached to the container when instantiated and removed when destroyed.
 */
package com.bh.premium.android;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class MyPagerAdapter extends PagerAdapter {
	private List<View> mViews;
	private String[] tabNames;
	
	public MyPagerAdapter(List<View> views, String[] tabNames) {
		this.mViews = views;
		this.tabNames = tabNames;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewGroup) container).removeView(mViews.get(position));
	}
	@Override
	public void finishUpdate(View container) {
	}
	@Override
	public int getCount() {
		return mViews.size();
	}
	@Override
	public Object instantiateItem(View container, int position) {
		((ViewGroup) container).addView(mViews.get(position), 0);
		// The view itself serves as the page key, which is why isViewFromObject can compare by
		// identity.
		return mViews.get(position);
	}

	@Override
	public boolean isViewFromObject(View container, Object object) {
		return container == object;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}
	@Override
	public Parcelable saveState() {
		// Nothing is saved, and restoreState ignores its input, so pages are rebuilt from
		// mViews.
		return null;
	}
	@Override
	public void startUpdate(View container) {
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// tabNames needs at least as many entries as mViews.
		return tabNames[position];
	}
}
