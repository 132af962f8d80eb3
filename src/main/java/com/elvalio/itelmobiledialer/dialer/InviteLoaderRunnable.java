package com.elvalio.itelmobiledialer.dialer;

final class InviteLoaderRunnable implements Runnable {
  private final InviteFriendsActivity.FriendListFragment loaderOwner;

  InviteLoaderRunnable(InviteFriendsActivity.FriendListFragment loaderOwner) {
    this.loaderOwner = loaderOwner;
  }

  @Override
  public final void run() {
    // Passes id 0 and the fragment itself as the two arguments.
    androidx.loader.app.a_2.c(loaderOwner).f(0, loaderOwner);
  }

}
