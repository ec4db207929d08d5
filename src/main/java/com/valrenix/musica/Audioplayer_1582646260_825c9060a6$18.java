package com.valrenix.musica;

/**
 * Fallback without track details: it shows dialog 2 with only the item's title and description.
 */
final class Audioplayer_1582646260_825c9060a6$18
        implements Runnable
        {

        final AudioItem item;

        final Audioplayer_1582646260_825c9060a6
            this$0;

        Audioplayer_1582646260_825c9060a6$18(Audioplayer_1582646260_825c9060a6 this$0, AudioItem item)
            {

            super();

            this.this$0 =
                this$0;

            this.item =
                item;

        }

        @Override
        public final void run() {

            this$0.removeDialog(3);

            this$0.hideProgress();

            // Unlike $17, here refreshViews runs before the fields are filled in and before
            // trackInfoReady is set to true.
            this$0.refreshViews();

            this$0.infoTitle =
                item.title;

            this$0.infoArtist =
                "";

            this$0.infoAlbum =
                "";

            this$0.infoLyrics =
                "";

            this$0.infoComment =
                "";

            this$0.infoDescription =
                item.description;

            this$0.updateTrackInfo();

            this$0.trackInfoReady =
                true;

            this$0.showDialog(
                2
                );

        }

        }
