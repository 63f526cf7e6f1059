// The start: the Android host's part, run under Robolectric (the app's host here; see README.md).
// It sets up the host's parts, creates the real MainActivity from the manifest (so
// FenbeRenApplication runs first), keeps the app's main looper running in real time for
// -Dstart.seconds (it talks to the service stand-in when that runs), and writes what the screen shows to target/start.png.
package com.fenberen.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.fenberen.mobile.MainActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test
  public void run() throws Exception {
    AndroidHost.install(RuntimeEnvironment.getApplication(), System.getProperty("start.androidId", "5f3c9a1e7b2d4c60"));
    // -Dstart.english=true stands for English chosen earlier in Settings (the app's own preference).
    if (Boolean.getBoolean("start.english"))
      RuntimeEnvironment.getApplication().getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putBoolean("english", true).commit();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    long end = System.currentTimeMillis() + Long.getLong("start.seconds", 20) * 1000;
    while (System.currentTimeMillis() < end) {
      Thread.sleep(50);
      // The main looper runs only here, in 50 ms steps after each real 50 ms sleep. Posted work
      // therefore waits for the next step, whereas on a device the main looper runs it as soon as
      // it is due.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
    View screen = activity.getWindow().getDecorView();
    Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(picture));
    try (FileOutputStream file = new FileOutputStream("target/start.png")) { picture.compress(Bitmap.CompressFormat.PNG, 100, file); }
    System.out.println("Screen written to target/start.png");
  }
}
