/*
 * A Button that draws two strings from its XML attributes side by side: the left one at 60% of the
 * view height and the right one at half that size, both black. They share a baseline that centres
 * a digit's glyph vertically. Paints and positions are rebuilt on every onDraw and kept in static
 * fields shared by all instances.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.Button;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

public class TwoTextButton extends Button 
{
	
	private static int leftTextX, rightTextX, textBaseY;
	private static TextPaint leftTextPaint, rightTextPaint;
	
	private String leftText, rightText;
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		int width = getWidth();
		int height = getHeight();
		
		leftTextPaint = new TextPaint();
		leftTextPaint.setAntiAlias(true);
		leftTextPaint.setTextSize(height*.6f);
		leftTextPaint.setColor(Color.BLACK);
		leftTextPaint.setTextAlign(Paint.Align.LEFT);
		
		rightTextPaint = new TextPaint(leftTextPaint);
		rightTextPaint.setTextSize(rightTextPaint.getTextSize()/2);
		
		// Width left after a large "2 " and a small "ABC" is split into thirds, and the left text
		// starts one third in. For example, width 300 with measures 40 and 50 gives x 70.
		leftTextX = (int)(width - leftTextPaint.measureText("2 ") - rightTextPaint.measureText("ABC"))/3;
		rightTextX = leftTextX + (int)leftTextPaint.measureText("2 ");
		Rect bounds = new Rect();
		leftTextPaint.getTextBounds("2", 0, 1, bounds);
		// Puts the baseline so that the digit's bounding box sits centred in the view height.
		textBaseY = (height + bounds.height())/2;
		
		canvas.drawText(leftText, leftTextX, textBaseY, leftTextPaint);
		canvas.drawText(rightText, rightTextX, textBaseY, rightTextPaint);
	}
	
	public TwoTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.TwoTextButton, 0, 0);
		
		// Indexes 0 and 1 are the first two TwoTextButton styleable attributes; an unset one
		// yields null.
		leftText = arr.getString(0);
		rightText = arr.getString(1);
		arr.recycle();
	}
}
