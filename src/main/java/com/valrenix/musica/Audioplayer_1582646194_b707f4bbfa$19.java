/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.valrenix.musica;

import android.widget.Toast;

final class Audioplayer_1582646194_b707f4bbfa$19 implements Runnable {

        final Audioplayer player;

        Audioplayer_1582646194_b707f4bbfa$19(Audioplayer player) {
            this.player = player;
        }

        @Override
        public final void run() {
            player.removeDialog(3);
            // The player activity serves as the Context for the toast.
            Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
