package com.valrenix.musica;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, the host here: builds the launcher activity, lets its loopers
 * and started services run, prints the tracks it lists and saves a PNG of its window under
 * target/. Not part of the test run: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
  @Test
  public void launch() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    ServiceHost host = new ServiceHost(app);
    // setup() takes the activity through create, start and resume, so its views are laid out.
    Audioplayer activity = Robolectric.buildActivity(Audioplayer.class).setup().get();
    final RecyclerView tracks = (RecyclerView) activity.findViewById(R.id.tracks);
    // Waits for a filled list and an idle playlist service, so the picture shows the finished
    // list.
    host.await(() -> tracks.getChildCount() > 0 && !PlaylistManagerService.isSavingOrExpanding(app));
    System.out.println("Audioplayer lists " + tracks.getChildCount() + " tracks:");
    for (int i = 0; i < tracks.getChildCount(); i++) {
      // Each row is a single TextView.
      System.out.println("  " + ((TextView) tracks.getChildAt(i)).getText());
    }
    View window = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    // A new ARGB_8888 bitmap is transparent; white gives the window a visible background.
    bitmap.eraseColor(Color.WHITE);
    window.draw(new Canvas(bitmap));
    // The path is relative to the working directory, which under Maven is the module root.
    try (FileOutputStream out = new FileOutputStream("target/audioplayer.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Window saved to target/audioplayer.png");
  }
}
