/*
 * A ScrollView that stretches a header image while the user over-scrolls by finger and springs the
 * image back when the finger lifts. computeHeights runs from a posted runnable after layout. It
 * records the image's laid-out height as the base, and its width-fitted natural height, scaled by
 * parallaxFactor when that exceeds 1, as the maximum. setParallaxImage either pins the image at
 * the maximum height when ShowDetailsFragment.dataLoaded is set, or registers the two built-in
 * listeners. overScrollBy and onTouchEvent pass each event to every registered listener, and an
 * onOverScroll result of true consumes the scroll.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.elvalio.itelmobiledialer.phonebook.ShowDetailsFragment;

import java.util.ArrayList;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import app.video.ui.OverScrollListener;
import app.video.ui.MotionListener;

public class ParallaxScrollView extends ScrollView
{
	private ImageView parallaxImage;

	private ArrayList<OverScrollListener> scrollListeners = new ArrayList<OverScrollListener>();
	private ArrayList<MotionListener> touchListeners = new ArrayList<MotionListener>();

	/**
	 * -1 means not yet computed; computeHeights fills in both values once.
	 */
	private int maxImageHeight = -1, baseImageHeight = -1;

	private OverScrollListener imageScrollListener = 
			new OverScrollListener() 
	{

		@Override
		public boolean onOverScroll(int deltaY, boolean isTouchEvent) 
		{
			// Only finger-driven over-scroll (isTouchEvent) resizes the image,
			// and only while it is no taller than maxImageHeight.
			if((parallaxImage.getHeight() <= maxImageHeight) && isTouchEvent)
			{
				int imageCurrentHeight = parallaxImage.getHeight();

				// A negative deltaY is a pull past the top, which grows the image by half the
				// pull, capped at maxImageHeight. For example, height 200 and deltaY -40 give 220.
				if(deltaY<0)
				{
					if(imageCurrentHeight-deltaY/2 >= baseImageHeight)
					{
						parallaxImage.getLayoutParams().height = 
								(parallaxImage.getHeight() -deltaY/2 < maxImageHeight) ?
								parallaxImage.getHeight() -deltaY/2 : maxImageHeight;

						parallaxImage.requestLayout();
					}
				}
				else
				{
					// A positive deltaY shrinks the image by the full delta, not below
					// baseImageHeight. Returning true makes overScrollBy skip the default
					// handling, so the image shrinks before the content moves.
					if(imageCurrentHeight > baseImageHeight)
					{
						parallaxImage.getLayoutParams().height = 
								(parallaxImage.getHeight() - deltaY > baseImageHeight) ?
								parallaxImage.getHeight() - deltaY : baseImageHeight;

						parallaxImage.requestLayout();
						return true;
					}
				}
			}
			return false;
		}
	};

	private MotionListener imageTouchListener = new MotionListener() 
	{

		@Override
		public void onMotion(MotionEvent event) 
		{
			// On finger lift, any height at least baseImageHeight is animated back to the base
			// over 200 ms.
			if(event.getAction() == MotionEvent.ACTION_UP && (baseImageHeight-1) < parallaxImage.getHeight())
			{
				HeightAnimation animation = new HeightAnimation(parallaxImage, baseImageHeight);

				animation.setDuration(200);

				parallaxImage.startAnimation(animation);
			}
		}
	};

	/**
	 * Values of 1 or less leave the maximum at the image's natural fitted height.
	 */
	private double parallaxFactor = 1d;

	/**
	 * Must be called before the runnable posted by init runs, because computeHeights reads
	 * parallaxImage and its drawable.
	 */
	public void setParallaxImage(ImageView parallaxImage)
	{
		parallaxImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		this.parallaxImage = parallaxImage;
		if(ShowDetailsFragment.dataLoaded) {
			parallaxImage.getLayoutParams().height = maxImageHeight;
			this.parallaxImage.requestLayout();
		}
		else {
			scrollListeners.add(imageScrollListener);
			touchListeners.add(imageTouchListener);
		}

	}

	public ParallaxScrollView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context, attrs);
	}

	public ParallaxScrollView(Context context, AttributeSet attrs, int defStyleAttr) 
	{
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs)
	{		
		if(attrs!=null)
		{
			TypedArray arr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ParallaxScrollView, 0, 0);

			// Index 0 is the first attribute of the ParallaxScrollView styleable; 1 is used when
			// it is unset.
			parallaxFactor = arr.getFloat(0, 1f);
			arr.recycle();
		}

		// Posted so that it runs after the first layout pass, when the image has a real width and
		// height; it is skipped while ShowDetailsFragment.hasNoArgs is set.
		post(new Runnable() {

			@Override
			public void run() {
				if(!ShowDetailsFragment.hasNoArgs)
					computeHeights(parallaxFactor);
			}
		});
	}

	/**
	 * Computes only once: later calls keep the first result, whatever factor they pass.
	 * scaleFactor maps drawable pixels to view pixels by width. For example, a 1000x800 drawable
	 * in a 500-wide view gives a scale of 2 and a height of 400, and a factor of 1.5 makes the
	 * maximum 600.
	 */
	public void computeHeights(double parallaxFactor)
	{

		// The width of the image view is known only after the images are laid out
		// so, take that into account, and then draw using this height

		if(baseImageHeight == -1)
		{
			baseImageHeight = parallaxImage.getHeight();

			double intrinsicWidth = parallaxImage.getDrawable().getIntrinsicWidth();
			double imageViewWidth = parallaxImage.getWidth();

			double scaleFactor = intrinsicWidth/imageViewWidth;
			double intrinsicHeight = parallaxImage.getDrawable().getIntrinsicHeight();
			double resizedHeight = intrinsicHeight/scaleFactor;

			maxImageHeight = (int)(resizedHeight*((parallaxFactor>1)?parallaxFactor:1));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		// Each touch listener sees the event before the normal scroll handling; their results do
		// not change the return value.
		for(int i=0; i<touchListeners.size(); i++)
		{
			touchListeners.get(i).onMotion(event);
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,     int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) 
	{
		boolean returnValue = false;
		// Every listener is called even after one returns true, and any true skips the
		// ScrollView's own over-scroll.
		for(int i=0; i<scrollListeners.size(); i++)
		{
			boolean temp = scrollListeners.get(i).onOverScroll(deltaY, isTouchEvent);
			returnValue = returnValue || temp;
		}
		
		if(returnValue)
			return true;
		else
			return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
	}
}
