package com.valrenix.musica;

/**
 * Track listener bound to one AudioItem; it forwards the track info to the player and records
 * the message of failures.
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
        public final void onTrackInfo(TrackInfo2 trackInfo) {

            Audioplayer.handleTrackInfo(this$0, item, trackInfo);

        }

        @Override
        public final void onError(
            String message,
            int code
            )
        {

            // guarda a mensagem apenas para os códigos de erro -3 e -1
            if ((code == MediaTools.ERROR_NOT_FOUND) ||
                (code == MediaTools.ERROR_UNREADABLE))
            {

                // Other error codes leave the previous errorMessage as it is, so the field can hold
                // the message of an earlier failure.
                this$0.errorMessage =
                    message;

            }

        }

        }
