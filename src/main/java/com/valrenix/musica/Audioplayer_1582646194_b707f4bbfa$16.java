package com.valrenix.musica;

final class Audioplayer_1582646194_b707f4bbfa$16 implements MediaTools.Listener {

        final Audioplayer player;

        final AudioItem item;

        Audioplayer_1582646194_b707f4bbfa$16(Audioplayer player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo2 trackInfo) {
            Audioplayer.access$3300(player, item,  trackInfo);
        }

        @Override
        public final void onError(String progress, int operation) {
            // Only operation codes -3 and -1 keep their message; any other progress message is
            // dropped.
            if ((operation == -3) || (operation == -1)) {
                player.errorMessage = progress;
            }
        }
    }
