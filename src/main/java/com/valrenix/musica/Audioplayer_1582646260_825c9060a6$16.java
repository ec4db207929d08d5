package com.valrenix.musica;

/**
 * Track listener bound to one AudioItem; it forwards the track info to the player and records
 * the path of failures.
 */
final class Audioplayer_1582646260_825c9060a6$16
        implements MediaTools.Listener
        {

        final AudioItem item;

        final Audioplayer
            this$0;

        Audioplayer_1582646260_825c9060a6$16(Audioplayer this$0, AudioItem item)
            {

            super();

            this.this$0 =
                this$0;

            this.item =
                item;

        }

        @Override
        public final void onTrackInfo(TrackInfo2 playerItem) {

            Audioplayer.access$3300(this$0, item, playerItem);

        }

        @Override
        public final void onError(
            String path,
            int errorState
            )
        {

            // guarda o caminho apenas para os códigos de erro -3 e -1
            if ((errorState == -3) ||
                (errorState == -1))
            {

                // Other error codes leave the previous errorMessage as it is, so the field can hold
                // the path of an earlier failure.
                this$0.errorMessage =
                    path;

            }

        }

        }
