/*
 * Keeps the fragment's selectedIds in step with one row checkbox: unchecking a selected row
 * removes its _id and clears select-all, and checking an unselected row adds it.
 */
package app.calllog;

import android.view.View;
import android.widget.CompoundButton;

final class VoipCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public final void onCheckedChanged(CompoundButton compoundbutton, boolean isChecked) {
        // Two getParent calls reach the row view carrying the ViewHolder tag, so the checkbox must
        // sit two levels below the row root.
        View itemView = (View) compoundbutton.getParent().getParent();
        VoipCallLogFragment.ViewHolder holderview = (VoipCallLogFragment.ViewHolder) (itemView.getTag());

        if (adapter.fragment.selectedIds.contains(holderview.id) && !isChecked) {
            // Passing a Long selects remove(Object), so the entry is matched by value rather than
            // taken as an index.
            adapter.fragment.selectedIds.remove(Long.valueOf(holderview.id));
            // Unchecking any row means not every row is selected.
            if (adapter.fragment.selectAllBox.isChecked()) {
                adapter.fragment.selectAllBox.setChecked(false);
            }
        } else if (!adapter.fragment.selectedIds.contains(holderview.id) && isChecked) {
            adapter.fragment.selectedIds.add(holderview.id);
        }

    }

    final VoipCallLogFragment.CallLogAdapter adapter;

    VoipCheckedChangeListener(VoipCallLogFragment.CallLogAdapter adapter1) {
        adapter = adapter1;
    }
}
