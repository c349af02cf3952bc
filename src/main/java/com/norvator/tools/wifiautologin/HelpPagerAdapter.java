package com.norvator.tools.wifiautologin;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.Locale;

public class HelpPagerAdapter extends FragmentPagerAdapter {
    final WifiAutoLoginHelpActivity activity;

	public HelpPagerAdapter(WifiAutoLoginHelpActivity parent, FragmentManager fm) {
		super(fm);
		this.activity = parent;
	}

	@Override
	public Fragment getItem(int position) {
		// Creates the fragment for the given page, with the page number as its lone argument.
		Fragment fragment = new HelpSectionFragment();
		Bundle args = new Bundle();
		// Positions start at 0 but section numbers start at 1.
		args.putInt("section_number", position + 1);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Must match the three title cases in getPageTitle() below.
	 */
	@Override
	public int getCount() {
		// Show 3 total pages.
		return 3;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public CharSequence getPageTitle(int position) {
		// Titles are upper-cased in the default locale; positions outside 0 to 2 get a null title.
		Locale l = Locale.getDefault();
		switch (position) {
		case 0:
			return activity.getString(R.string.title_section1).toUpperCase(l);
		case 1:
			return activity.getString(R.string.title_section2).toUpperCase(l);
		case 2:
			return activity.getString(R.string.title_section3).toUpperCase(l);
		}
		return null;
	}

}
