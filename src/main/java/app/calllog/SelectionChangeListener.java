/*
 * Keeps the fragment's selectedIds in step with a row checkbox. The row's holder is the tag of the
 * checkbox's grandparent view, so the checkbox must sit two levels below the row's root view.
 * Unchecking a selected row also unchecks select-all; checking adds the id only if it is absent.
 */
package app.calllog;

import android.view.View;
import android.widget.CompoundButton;

final class SelectionChangeListener implements CompoundButton.OnCheckedChangeListener {

    final AccessNumberCallLogFragment.CallLogAdapter adapter;

    SelectionChangeListener(AccessNumberCallLogFragment.CallLogAdapter adapter) {
        this.adapter = adapter;
    }

    public final void onCheckedChanged(CompoundButton b, boolean ischecked) {
        AccessNumberCallLogFragment.ViewHolder holder = (AccessNumberCallLogFragment.ViewHolder) ((View) b.getParent().getParent()).getTag();

        if ((adapter.fragment.selectedIds.contains(holder.callId)) && !ischecked) {
            // Long.valueOf makes this call remove(Object); a bare long would call remove(int) and
            // remove by index.
            adapter.fragment.selectedIds.remove(Long.valueOf(holder.callId));

            if (adapter.fragment.selectAllCheckBox.isChecked()) {
                adapter.fragment.selectAllCheckBox.setChecked(false);
            }

        } else if (!(adapter.fragment.selectedIds.contains(holder.callId)) && ischecked) {
            adapter.fragment.selectedIds.add(holder.callId);
        }
    }

}
