package com.melnevik.smart.adapters;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/** Pages of the given fragments, in order. */
public class MyFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
	private final ArrayList<Fragment> fragments;

	public MyFragmentStatePagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	/** The pages are always the fragments given, never those of a saved state. */
	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}
}
