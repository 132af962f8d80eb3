package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * The dialpad's number field. It keeps a caret and a selection like any EditText, but the
 * on-screen keypad types into it, so the soft keyboard is hidden whenever the field is touched or
 * focused.
 */
public class NumberView extends EditText
{
	final InputMethodManager inputMethodManager;

	public NumberView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean handled = super.onTouchEvent(event);
		post(new HideKeyboardRunnable(this));
		return handled;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
	{
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		post(new HideKeyboardRunnable(this));
	}

	/**
	 * Backspace: deletes the selection, or the character before the caret when nothing is
	 * selected. At the start of the field nothing happens.
	 */
	public void clear()
	{
		Editable text = getText();
		int start = Math.min(getSelectionStart(), getSelectionEnd());
		int end = Math.max(getSelectionStart(), getSelectionEnd());
		if (start != end) {
			text.delete(start, end);
		} else if (start > 0) {
			text.delete(start - 1, start);
		}
	}
}
