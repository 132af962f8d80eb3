/*
 * When run, hides the soft keyboard of the given NumberView's window through that view's
 * inputMethodManager field, passing no flags.
 */
package com.elvalio.itelmobiledialer.customview;

final class HideKeyboardRunnable implements Runnable
{
	final NumberView numberView;

	HideKeyboardRunnable(final NumberView numberView)
	{
		this.numberView = numberView;
	}

	@Override
	public void run()
	{
		numberView.inputMethodManager.hideSoftInputFromWindow(numberView.getWindowToken(), 0);
	}
}
