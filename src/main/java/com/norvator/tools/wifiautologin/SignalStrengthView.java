/*
 * Custom view that draws a horizontal bar whose length and colour show a level out of a maximum.
 * setLevel stores a valid pair and then calls updateBar. updateBar blends green, yellow and red
 * channel by channel and sets the bar bounds from the current view width. onDraw paints a black
 * background and then the bar. Every method that touches this state is synchronized on the view.
 */
package com.norvator.tools.wifiautologin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.View;

public class SignalStrengthView extends View {
	
	private int[] weakColor;
	private int[] strongColor;
	private int[] mediumColor;
	
	private ShapeDrawable drawable;
	
	private int maxSteps;
	private int step;

	public SignalStrengthView(Context context) {
		super(context);
		initialize();
	}

	public SignalStrengthView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public SignalStrengthView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	/**
	 * Each colour is split into alpha, red, green and blue so that updateBar can interpolate each
	 * channel on its own. The starting level is 0 out of 10, which gives an empty bar.
	 */
	private synchronized void initialize() {
		weakColor = new int[4];
		weakColor[0] = Color.alpha(Color.RED);
		weakColor[1] = Color.red(Color.RED);
		weakColor[2] = Color.green(Color.RED);
		weakColor[3] = Color.blue(Color.RED);

		strongColor = new int[4];
		strongColor[0] = Color.alpha(Color.GREEN);
		strongColor[1] = Color.red(Color.GREEN);
		strongColor[2] = Color.green(Color.GREEN);
		strongColor[3] = Color.blue(Color.GREEN);

		mediumColor = new int[4];
		mediumColor[0] = Color.alpha(Color.YELLOW);
		mediumColor[1] = Color.red(Color.YELLOW);
		mediumColor[2] = Color.green(Color.YELLOW);
		mediumColor[3] = Color.blue(Color.YELLOW);
		
		drawable = new ShapeDrawable(new RectShape());
		setLevel(10, 0);
	}

	private synchronized void updateBar() {
		int w = this.getWidth();
		int h = this.getHeight();
		// p is the width of one step and q is the leftover pixels. For example, a width of 105
		// with 10 steps gives p 10 and q 5.
		int p = w / maxSteps;
		int q = w % maxSteps; //remainder
		//Compute color to use
		int[] start;
		int[] end;
		int area;
		int state;
		// The upper half of the range blends green toward yellow and the lower half blends yellow
		// toward red. For example, maxSteps 10 and step 7 give area 5 and state 2.
		if (step >= (maxSteps / 2)) {
			start = strongColor;
			end = mediumColor;
			area = maxSteps - maxSteps / 2;
			state = step - maxSteps / 2;
		} else {
			start = mediumColor;
			end = weakColor;
			area = maxSteps / 2;
			state = step;
		}
		int[] cStep = new int[4];
		for (int i = 0; i < 4; i++) {
			// This is a weighted average in which state/area is the share of the start colour. For
			// step 7 of 10, each channel is (2*green + 3*yellow)/5, so the red channel is (0*2 +
			// 255*3)/5 = 153.
			cStep[i] = (start[i] * state + (area - state) * end[i]) / area;
		}
		int calcColor = Color.argb(cStep[0], cStep[1], cStep[2], cStep[3]);
		//set new color
		drawable.getPaint().setColor(calcColor);
		if (step > 0 && step <= maxSteps) {
			// The bar grows leftward from the right edge and is step*p+q pixels wide. At the
			// maximum level it fills the whole width: 10*10+5 = 105.
			drawable.setBounds(new Rect(w - step * p - q, 0, w, h));
		} else {
			drawable.setBounds(new Rect(w, 0, w, h));
		}
		invalidate();
	}

	public synchronized void setLevel(int maxLevel, int level) {
		// An invalid pair is ignored, but the bar is still recomputed with the previous values,
		// for example after the view has been resized.
		if (maxLevel > 0 && level >= 0 && level <= maxLevel) {
			maxSteps = maxLevel;
			step = level;
		}
		updateBar();
	}
	
	public synchronized int getMaxSteps() {
		return this.maxSteps;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		this.setBackgroundColor(Color.BLACK);
		if (drawable != null) {
			drawable.draw(canvas);
		}
	}

}
