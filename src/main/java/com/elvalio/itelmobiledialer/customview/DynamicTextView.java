package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-line text that scrolls sideways (marquee) when it is longer than the view, without
 * needing focus, so the operator name, status and website lines stay readable.
 */
public class DynamicTextView extends TextView
{
	public DynamicTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		setMarqueeRepeatLimit(-1);
		setHorizontallyScrolling(true);
	}

	/**
	 * The marquee only runs on a focused view; this one always counts as focused.
	 */
	@Override
	public boolean isFocused()
	{
		return true;
	}
}
