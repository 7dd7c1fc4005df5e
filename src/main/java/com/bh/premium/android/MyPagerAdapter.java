package com.bh.premium.android;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * The page object for each position is the View itself, which is why isViewFromObject compares by
 * identity.
 */
public class MyPagerAdapter extends PagerAdapter {
	private List<View> mListView;
	private String[] tabNames;
	
	public MyPagerAdapter(List<View> mListView, String[] tabNames) {
		this.mListView = mListView;
		this.tabNames = tabNames;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewGroup) container).removeView(mListView.get(position));
	}
	@Override
	public void finishUpdate(View container) {
	}
	@Override
	public int getCount() {
		return mListView.size();
	}
	@Override
	public Object instantiateItem(View contain, int position) {
		((ViewGroup) contain).addView(mListView.get(position), 0);
		return mListView.get(position);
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
		// mListView.
		return null;
	}
	@Override
	public void startUpdate(View container) {
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// tabNames needs at least as many entries as mListView.
		return tabNames[position];
	}
}
