package com.valrenix.musica;

import android.widget.Toast;

final class Audioplayer$19 implements Runnable {
  final Audioplayer player;

  Audioplayer$19(Audioplayer audioplayer) {
    player = audioplayer;
  }

  @Override
  public final void run() {
    player.removeDialog(3);
    // Dialog 3 is closed first so it does not stay open behind the message.
    Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
