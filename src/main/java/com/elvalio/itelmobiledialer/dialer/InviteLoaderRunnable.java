package com.elvalio.itelmobiledialer.dialer;

import androidx.loader.app.LoaderManager;

final class InviteLoaderRunnable implements Runnable {
  private final InviteFriendsActivity.FriendListFragment loaderOwner;

  InviteLoaderRunnable(InviteFriendsActivity.FriendListFragment loaderOwner) {
    this.loaderOwner = loaderOwner;
  }

  @Override
  public final void run() {
    // Loader id 0, no arguments, and the fragment itself as the callbacks.
    LoaderManager.getInstance(loaderOwner).initLoader(0, null, loaderOwner);
  }

}
