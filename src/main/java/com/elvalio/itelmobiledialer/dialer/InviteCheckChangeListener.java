/*
 * Keeps the adapter's set of selected friend ids in step with each row's checkbox.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.View;
import android.widget.CompoundButton;

final class InviteCheckChangeListener implements CompoundButton.OnCheckedChangeListener {
  private final InviteFriendsActivity.FriendListAdapter owner;

  InviteCheckChangeListener(InviteFriendsActivity.FriendListAdapter owner) {
    this.owner = owner;
  }

  @Override
  public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // The holder is tagged on the checkbox's grandparent view, so this depends on that layout
    // nesting.
    InviteFriendsActivity.FriendViewHolder holder = (InviteFriendsActivity.FriendViewHolder) ((View) buttonView.getParent().getParent()).getTag();
    // The contains checks keep changes idempotent: no id is added twice, and unchecking an absent
    // id does nothing; the Object cast makes remove look up the value.
    if (owner.selectedIds.contains((Object) (holder.id)) && !isChecked) {
      owner.selectedIds.remove((Object) (holder.id));
    } else if (!owner.selectedIds.contains((Object) (holder.id)) && isChecked) {
      owner.selectedIds.add(holder.id);
    }
  }
}
