/*
 * A dialog button handler that does nothing; the dialog still closes.
 */
package app.groupmembers;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener
{
	@Override
	public final void onClick(DialogInterface dialog, int which) { }
}
