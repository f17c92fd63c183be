/*
 * Shows one inflated layout for each resource id in the screen's page list. Views are created when
 * the pager needs them and removed when it discards them; no state is saved.
 */
package com.prirelix.android.token;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

class GuidePagerAdapter extends PagerAdapter {
	final GuidingScreenBase screen;

	GuidePagerAdapter(GuidingScreenBase screen) {
		super();
		this.screen = screen;
	}
	@Override
	public int getCount() {
		return screen.getPages().size();
	}

	/**
	 * The view itself is the page key, which is why isViewFromObject compares by identity.
	 */
	@Override
	public Object instantiateItem(View collection, int position) {

		LayoutInflater inflater = (LayoutInflater) collection.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		int resId = screen.getPages().get(position);
		View view = inflater.inflate(resId, null);

		((ViewPager) collection).addView(view, 0);

		return view;
	}

	@Override
	@Deprecated
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);

	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;

	}

	/**
	 * Returning null means nothing is kept when the pager saves and restores state.
	 */
	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

}
