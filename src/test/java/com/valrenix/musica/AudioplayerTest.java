/*
 * Checks the Audioplayer screen under Robolectric: the playlist it builds and saves on a first
 * start and loads on a later one, and the track-info dialog for a tagged, a missing and an
 * unreadable file. It also checks how ColumnGridLayoutManager sets columns on large and smaller
 * screens. Each test begins with no shared playlist, so none carries over from another test.
 */
package com.valrenix.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
  private Application app;
  private ServiceHost host;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    host = new ServiceHost(app);
    // Clearing the shared playlist keeps one test's playlist from reaching the next.
    PlaylistManagerService.setSharedPlaylist(null);
  }

  /** Starts the screen as the launcher does and waits until it lists count tracks. */
  private RecyclerView start(final int count) throws Exception {
    // setup runs the activity through create, start and resume.
    ActivityController<Audioplayer> controller = Robolectric.buildActivity(Audioplayer.class).setup();
    final RecyclerView tracks = (RecyclerView) controller.get().findViewById(R.id.tracks);
    // Also waiting for saving and expanding to end keeps later checks of the file or status from
    // racing them.
    host.await(() -> tracks.getChildCount() == count && !PlaylistManagerService.isSavingOrExpanding(app));
    return tracks;
  }

  private static List<String> titles(RecyclerView tracks) {
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < tracks.getChildCount(); i++) {
      titles.add(((TextView) tracks.getChildAt(i)).getText().toString());
    }
    return titles;
  }

  @Test
  public void firstStartExpandsAndSavesAndTheNextLoadsTheSameTracks() throws Exception {
    // With no shared playlist and no file written beforehand, the screen expands its tracks and
    // saves them.
    List<String> first = titles(start(3));
    assertEquals("[Morning Walk, River Song, Night Train]", first.toString());
    assertEquals("Musica", PlaylistManagerService.getSharedPlaylist().title);
    assertTrue(app.getFileStreamPath(Audioplayer.PLAYLIST_FILENAME).exists());

    // Clearing the shared playlist again makes the second start read the saved file, which leaves
    // status FRESH and the same three titles.
    PlaylistManagerService.setSharedPlaylist(null);
    assertEquals(first, titles(start(3)));
    assertEquals(PlaylistStatus.FRESH, PlaylistManagerService.readStatus(app));
  }

  private static String message(Dialog dialog) {
    return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
  }

  @Test
  public void tappingATrackShowsItsInfo() throws Exception {
    File tagged = File.createTempFile("tagged", ".mp3");
    File broken = File.createTempFile("broken", ".mp3");
    ShadowMediaMetadataRetriever.addMetadata(tagged.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ana");
    ShadowMediaMetadataRetriever.addMetadata(tagged.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songs");
    ShadowMediaMetadataRetriever.addMetadata(tagged.getPath(), MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
    // setDataSource on the broken file will throw IllegalArgumentException.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getPath()), new IllegalArgumentException("bad"));
    Playlist playlist = new Playlist("p", "P");
    playlist.tracks.add(new AudioItem(tagged.getPath(), "Tagged", "d", "audio/mpeg"));
    playlist.tracks.add(new AudioItem("/no/such/file.mp3", "Gone", "d", "audio/mpeg"));
    playlist.tracks.add(new AudioItem(broken.getPath(), "Broken", "d", "audio/mpeg"));
    // Written before the screen starts, so it loads these three tracks instead of expanding its
    // own.
    new Playlist.PlaylistLoader(playlist).write(app, Audioplayer.PLAYLIST_FILENAME);
    RecyclerView tracks = start(3);

    tracks.getChildAt(0).performClick();
    // A progress dialog shows while the tags are read.
    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
    // The title is the track's own, since no title tag was set; the comment line stays empty.
    assertEquals("Title: Tagged\nArtist: Ana\nAlbum: Songs\nGenre: Folk\nComment: \nPath: " + tagged.getPath(),
        message(ShadowDialog.getLatestDialog()));

    // A missing file still gets a dialog, with only the title and path filled.
    tracks.getChildAt(1).performClick();
    host.pump();
    assertEquals("Title: Gone\nArtist: \nAlbum: \nGenre: \nComment: \nPath: /no/such/file.mp3",
        message(ShadowDialog.getLatestDialog()));

    tracks.getChildAt(2).performClick();
    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    // The unreadable file ends in a toast instead of a dialog.
    host.await(() -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
  }

  @Test
  @Config(qualifiers = "w960dp-h720dp-xlarge")
  public void columnsFollowTheScreenOnLargeScreens() {
    Audioplayer activity = Robolectric.buildActivity(Audioplayer.class).setup().get();
    RecyclerView list = new RecyclerView(activity);
    // Asked for 2 columns; the final count is set once the list is laid out.
    GridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
    list.setLayoutManager(layoutManager);
    // Twice the screen's width: columns of half the screen's width are matched by four.
    int width = 2 * DisplayUtils.getScreenWidth(activity);
    ((ViewGroup) activity.findViewById(android.R.id.content)).addView(list, new FrameLayout.LayoutParams(width, 100));
    // Idling the main looper runs the layout pass that sets the span count.
    shadowOf(activity.getMainLooper()).idle();
    assertEquals(4, layoutManager.getSpanCount());
  }

  @Test
  public void columnsStayOnSmallerScreens() {
    Audioplayer activity = Robolectric.buildActivity(Audioplayer.class).setup().get();
    RecyclerView list = new RecyclerView(activity);
    GridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
    list.setLayoutManager(layoutManager);
    ((ViewGroup) activity.findViewById(android.R.id.content)).addView(list, new FrameLayout.LayoutParams(2 * DisplayUtils.getScreenWidth(activity), 100));
    shadowOf(activity.getMainLooper()).idle();
    assertEquals(2, layoutManager.getSpanCount());
  }
}
