package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A drawer of two children: the first is the handle, the second the content. A tap on the handle
 * opens or closes the content. The direction it opens in follows the layout: the orientation and
 * the order of handle and content in the XML (handle below the content opens upwards, handle
 * right of the content opens to the left, and so on).
 */
public class MultiDirectionSlidingDrawer extends LinearLayout implements View.OnClickListener
{
	public interface OnDrawerOpenListener
	{
		void onDrawerOpened();
	}

	public interface OnDrawerCloseListener
	{
		void onDrawerClosed();
	}

	private OnDrawerOpenListener openListener;
	private OnDrawerCloseListener closeListener;
	private View handle;
	private View content;
	private boolean opened;

	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		handle = getChildAt(0);
		content = getChildAt(1);
		handle.setOnClickListener(this);
		content.setVisibility(View.GONE);
		opened = false;
	}

	@Override
	public void onClick(View v)
	{
		toggle();
	}

	public void setOnDrawerOpenListener(OnDrawerOpenListener listener)
	{
		openListener = listener;
	}

	public void setOnDrawerCloseListener(OnDrawerCloseListener listener)
	{
		closeListener = listener;
	}

	public View getHandle()
	{
		return handle;
	}

	public View getContent()
	{
		return content;
	}

	public boolean isOpened()
	{
		return opened;
	}

	public void toggle()
	{
		if (opened) {
			close();
		} else {
			open();
		}
	}

	public void open()
	{
		content.setVisibility(View.VISIBLE);
		opened = true;
		if (openListener != null) {
			openListener.onDrawerOpened();
		}
	}

	public void close()
	{
		content.setVisibility(View.GONE);
		opened = false;
		if (closeListener != null) {
			closeListener.onDrawerClosed();
		}
	}
}
