/*
 * Dials the number of a tapped call-log row.
 */
package app.calllog;

import android.view.View;

final class VoipItemClickListener implements android.view.View.OnClickListener {

    @Override
    public void onClick(View view) {
        // A number stored as "unknown" (in any case) dials whatever text the row's name view shows
        // instead of the stored number.
        if (number.equalsIgnoreCase("unknown")) {
            VoipCallLogFragment.dialNumber(adapter.fragment, holder.name.getText().toString());
        } else {
            VoipCallLogFragment.dialNumber(adapter.fragment, number);
        }

    }

    final VoipCallLogFragment.CallLogAdapter adapter;
    final String number;
    final VoipCallLogFragment.ViewHolder holder;

    VoipItemClickListener(VoipCallLogFragment.CallLogAdapter adapter1, String number1, VoipCallLogFragment.ViewHolder holder1) {
        adapter = adapter1;
        number = number1;
        holder = holder1;
    }
}
