package com.norvator.tools.wifiautologin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows the picture of one help section.
 */
public class HelpImageView extends ImageView {

	private static final int[] sectionImages = {
		R.drawable.help_section1,
		R.drawable.help_section2,
		R.drawable.help_section3};

	public HelpImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param section The section, from 1 to 3
	 */
	public void setSection(int section) {
		setImageResource(sectionImages[section - 1]);
	}
}
