/*
 * Drives MainActivity from the command line and supplies the view and picker helpers that
 * MainActivityTest imports. run picks the file named by the image property, saves to the output
 * property and prints every status text on the way. screen, status and tap find views by position
 * and text, answer delivers a picker result, and awaitStatus idles the main looper until
 * background work shows a new status. All helpers assume the layout's last child is the status
 * line.
 */
package com.gallefen.ktvupscale.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: runs MainActivity under Robolectric, its host here, on files that the user names, and plays
 * only the user's and the system pickers' part, printing each status text that the screen shows.
 * mvn -q test -Dtest=Start -Dimage=photo.jpg -Doutput=photo-4x.png [-Dmodel=anime]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void run() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    System.out.println(status(activity).getText());
    // Any model value but anime keeps the default photo model checked.
    if ("anime".equals(System.getProperty("model"))) activity.findViewById(2).performClick();
    tap(activity, "Выбрать фото");
    // A false answer means the tap opened no picker, so there is nothing to wait for.
    if (answer(activity, new File(System.getProperty("image")))) System.out.println(awaitStatus(activity));
    tap(activity, "Увеличить в 4× и сохранить PNG");
    if (answer(activity, new File(System.getProperty("output")))) System.out.println(awaitStatus(activity));
  }

  static ViewGroup screen(Activity activity) {
    // The first child of the content frame is the app's root layout, the screen whose children the
    // other helpers index.
    return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  static TextView status(Activity activity) {
    ViewGroup screen = screen(activity);
    return (TextView) screen.getChildAt(screen.getChildCount() - 1);
  }

  /** Taps the control that shows the given text and prints the status text if the tap changed it. */
  static void tap(Activity activity, String text) {
    ViewGroup screen = screen(activity);
    String before = status(activity).getText().toString();
    for (int i = 0; i < screen.getChildCount(); i++) {
      View view = screen.getChildAt(i);
      // Every matching TextView is clicked, not just the first.
      if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) view.performClick();
    }
    // Only changes made synchronously by the click show here; later ones are left to awaitStatus.
    if (!before.contentEquals(status(activity).getText())) System.out.println(status(activity).getText());
  }

  /** Answers an open system picker with the file, as the user picks it; false if none is open. */
  static boolean answer(Activity activity, File file) {
    ShadowActivity shadow = shadowOf(activity);
    ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
    if (picker == null) return false;
    // The file goes back as a file: Uri in the result data, with RESULT_OK standing for a
    // confirmed choice.
    shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    System.out.println(status(activity).getText());
    return true;
  }

  /** Runs the main looper until the app's worker changes the status text, and returns the new text. */
  static String awaitStatus(Activity activity) {
    String shown = status(activity).getText().toString();
    // The 120-second limit turns a stalled worker into a test failure rather than a hang.
    long deadline = System.currentTimeMillis() + 120_000;
    while (shown.contentEquals(status(activity).getText())) {
      if (System.currentTimeMillis() > deadline) throw new AssertionError("no answer from the worker");
      // Idling runs whatever was posted to the main looper, so results handed back to the main
      // thread can update the status; the 5 ms park keeps the loop from spinning.
      shadowOf(Looper.getMainLooper()).idle();
      LockSupport.parkNanos(5_000_000);
    }
    return status(activity).getText().toString();
  }
}
