/*
 * Fragment for one help page: it inflates the help layout, reads the section_number argument and
 * passes it to the help image view, which decides what to show.
 */
package com.norvator.tools.wifiautologin;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class HelpSectionFragment extends Fragment {

	protected HelpImageView imageView;
	protected int sectionNumber;

	public HelpSectionFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_wifi_auto_login_help_dummy, container, false);
		imageView = (HelpImageView) rootView.findViewById(R.id.imageViewHelpFragment);
		Bundle args = getArguments();
		// The arguments must be set before the view is created, as HelpPagerAdapter does; with
		// none, args is null and this line throws.
		sectionNumber = args.getInt("section_number");
		imageView.setSection(sectionNumber);
		return rootView;
	}

}
