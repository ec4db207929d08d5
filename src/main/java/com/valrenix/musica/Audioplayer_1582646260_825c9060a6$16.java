package com.valrenix.musica;

/**
 * Track listener bound to one AudioItem; it forwards the loaded item to get album art and records
 * the path of failures.
 */
final class Audioplayer_1582646260_825c9060a6$16
        implements TrackLoader.TrackListener
        {

        final AudioItem item;

        final Audioplayer_1582646260_825c9060a6
            this$0;

        Audioplayer_1582646260_825c9060a6$16(Audioplayer_1582646260_825c9060a6 this$0, AudioItem item)
            {

            super();

            this.this$0 =
                this$0;

            this.item =
                item;

        }

        @Override
        public final void onLoaded(LoadedItem playerItem) {

            this$0.getAlbumArt(item, playerItem);

        }

        @Override
        public final void onResult(
            String path,
            int errorState
            )
        {

            // guarda o caminho apenas para os códigos de erro -3 e -1
            if ((errorState == -3) ||
                (errorState == -1))
            {

                // Other error codes leave the previous errorPath as it is, so the field can hold
                // the path of an earlier failure.
                this$0.errorPath =
                    path;

            }

        }

        }
