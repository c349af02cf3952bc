package com.norvator.tools.wifiautologin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class WifiDetailsView extends View {
	
	private Paint framePaint;
	private Paint titlePaint;
	private Paint linePaint;
	
	private Rect textBounds;
	
	private float scaledDensity;
	private float density;

	private String title;
	private String[] lines;

	public WifiDetailsView(Context context) {
		super(context);
		initialize();
	}

	public WifiDetailsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public WifiDetailsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	
    private synchronized void initialize() {
        density = getResources().getDisplayMetrics().density;
        scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        
        textBounds = new Rect();
        
        titlePaint = new Paint();
        titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        titlePaint.setColor(Color.BLACK);
        titlePaint.setTextSize(20*scaledDensity);
        
        linePaint = new Paint();
        linePaint.setTypeface(Typeface.DEFAULT);
        linePaint.setColor(Color.BLACK);
        linePaint.setTextSize(15*scaledDensity);
        
        framePaint = new Paint();
        framePaint.setColor(Color.BLACK);
        // The frame stroke is a quarter of the line text size.
        framePaint.setStrokeWidth(15*scaledDensity / 4);
        framePaint.setStrokeJoin(Paint.Join.BEVEL);
        
        // The defaults give onDraw a title and a line array to draw before setDetails is first
        // called from outside.
        setDetails("Details", new String[] {""});
    }
    
    public synchronized void setDetails(String title, String[] lines) {
    	this.title = title;
    	this.lines = lines;
    	 invalidate();
    }


    @Override
    protected synchronized void onDraw(Canvas canvas) {

        int width = canvas.getWidth();
        int height = canvas.getHeight();
       
        float margin = 10*scaledDensity;
        
        // Draw the frame, leaving a gap for the title, then the text.
		titlePaint.getTextBounds(title, 0, title.length(), textBounds);
		// Each group of four values is one segment, x0,y0,x1,y1. The frame runs from a quarter of
		// the free top space to the left corner, down, across the bottom, up, and back to a
		// quarter from the right. For a width of 400 and a title 200 wide, the gap runs from 50 to
		// 350 and the title spans 100 to 300.
		float[] pts = {
				(width - textBounds.width())/4.0F, margin, margin, margin,
				margin, margin, margin, height-margin,
				margin, height-margin, width-margin, height-margin,
				width-margin, height-margin, width-margin, margin,
				width-margin, margin, width-(width - textBounds.width())/4.0F, margin,
				};
		canvas.drawLines(pts, framePaint);
        // The baseline is placed at the title's height, so the centred title sits at the top,
        // inside the gap in the frame.
        canvas.drawText(title,
                (width - textBounds.width())/2,
                textBounds.height(),
                titlePaint);
        
        int offset = textBounds.height(); 
        for (int i = 0; i < lines.length; i++) {
        	// A null entry is replaced inside the array that was passed in, so drawText always
        	// gets a string.
        	if (lines[i] == null) lines[i] = "";
        	// Each baseline sits 25 scaled pixels below the one before, counting from the title
        	// height.
        	offset = (int)(offset + 25*scaledDensity);
        	canvas.drawText(lines[i],
        			20*scaledDensity*2,
                	offset,
                	linePaint);
        }
    }
    
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        // For example, with scaledDensity 2 and three lines the height is 80 + 3*50 = 230 pixels.
        float desiredHeight = 40*scaledDensity;

        //Measure Height
        if (lines != null) {
        	desiredHeight += lines.length * 25*scaledDensity;
        } 

        //Measure Width
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // The width is always the offered size, whatever the measure mode is.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        //MUST CALL THIS
        setMeasuredDimension(widthSize, (int) desiredHeight);
    }
}
