/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast over the player.
 */
package com.valrenix.musica;

import android.widget.Toast;

final class Audioplayer_1582645845_30975956a2_19 implements Runnable {
    final Audioplayer mPlayer;

    Audioplayer_1582645845_30975956a2_19(final Audioplayer owner) {
        this.mPlayer = owner;
    }

    @Override
    public final void run() {
        this.mPlayer.removeDialog(3);
        Toast.makeText(this.mPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
