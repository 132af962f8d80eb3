/*
 * Animates a view's layout height from its height at construction time to a target height. On
 * every frame it rewrites the layout params and requests a new layout, so the parent measures the
 * view again.
 */
package com.elvalio.itelmobiledialer.customview;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

public final class HeightAnimation extends Animation 
{
	int targetHeight;
	View view;
	int heightDelta;

	protected HeightAnimation(ImageView image, int targetHeight) 
	{
		super();
		this.view = image;
		this.targetHeight = targetHeight;
		int imageCurrentHeight = image.getHeight();
		heightDelta = this.targetHeight - imageCurrentHeight;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) 
	{	
		// At interpolatedTime 0 this gives the starting height and at 1 the target. For example,
		// start 300 and target 200 give a delta of -100, so halfway yields 250.
		int newHeight = (int) (targetHeight - heightDelta * (1 - interpolatedTime));
		view.getLayoutParams().height = newHeight;
		view.requestLayout();
	}

	@Override
	public void initialize(int width, int height, int parentWidth,
			int parentHeight)
	{
		super.initialize(width, height, parentWidth, parentHeight);
	}
}
