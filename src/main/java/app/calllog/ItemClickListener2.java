package app.calllog;

import android.view.View;

final class ItemClickListener2 implements android.view.View.OnClickListener {

    @Override
    public void onClick(View view) {
        if (number.equalsIgnoreCase("unknown")) {
            CallLogFragment3.dialNumber(adapter.fragment, holder.name.getText().toString());
        } else {
            CallLogFragment3.dialNumber(adapter.fragment, number);
        }

    }

    final CallLogFragment3.CallLogAdapter adapter;
    final String number;
    final CallLogFragment3.ViewHolder holder;

    ItemClickListener2(CallLogFragment3.CallLogAdapter adapter1, String number1, CallLogFragment3.ViewHolder holder1) {
        adapter = adapter1;
        number = number1;
        holder = holder1;
    }
}
