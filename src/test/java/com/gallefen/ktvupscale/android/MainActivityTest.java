/*
 * Checks MainActivity end to end under Robolectric: the screen's texts and layout, loading a photo
 * through the open-document picker, and writing the 4× PNG through the create-document picker.
 * Each test drives the activity only through the Start helpers, which tap controls by their text,
 * answer the pending picker with a file Uri and idle the main looper until the status line
 * changes. Test photos and outputs live in the activity's cache dir, while model files are checked
 * under filesDir/models-v1, where the app's own copies of the assets land.
 */
package com.gallefen.ktvupscale.android;

import static com.gallefen.ktvupscale.android.Start.answer;
import static com.gallefen.ktvupscale.android.Start.awaitStatus;
import static com.gallefen.ktvupscale.android.Start.screen;
import static com.gallefen.ktvupscale.android.Start.status;
import static com.gallefen.ktvupscale.android.Start.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * setup() takes the activity through create, start and resume so its views exist; the controller
   * is kept so one test can later drive pause, stop and destroy.
   */
  private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
  private final MainActivity activity = controller.get();
  /**
   * Every save picker is answered with this file, and the tests then decode it to check the
   * result.
   */
  private final File output = new File(activity.getCacheDir(), "out.png");

  @Test public void startShowsTheScreen() {
    ViewGroup screen = screen(activity);
    String[] texts = new String[screen.getChildCount()];
    for (int i = 0; i < texts.length; i++)
      texts[i] = screen.getChildAt(i) instanceof TextView ? ((TextView) screen.getChildAt(i)).getText().toString() : null;
    // Index 2 is null because that child is the model RadioGroup, not a TextView; the last entry
    // is the status line that Start.status reads.
    assertArrayEquals(new String[] {"KtvUpscale", "Real-ESRGAN · обработка фото на устройстве · 4×", null,
        "Выбрать фото", "Увеличить в 4× и сохранить PNG", "Фото остаётся на устройстве. Исходник автоматически "
        + "уменьшается максимум до 0,5 Мп для ограничения памяти."}, texts);
    RadioGroup models = (RadioGroup) screen.getChildAt(2);
    assertEquals("Фото · Real-ESRGAN x4plus", ((RadioButton) models.getChildAt(0)).getText().toString());
    assertEquals("Иллюстрации · Real-ESRGAN anime", ((RadioButton) models.getChildAt(1)).getText().toString());
    // The button with id 1, the photo model, is checked at start; the illustrations test clicks
    // the view with id 2 instead.
    assertEquals(1, models.getCheckedRadioButtonId());
  }

  @Test public void pickingAPhotoShowsItsSizeAndOutput() throws Exception {
    // A 40×30 photo is kept as is and reported as 160×120 output; a 1200×1000 photo (1.2 Mp) is
    // shown halved to 600×500, so its output is 2400×2000.
    assertEquals("Фото: 40 × 30 · выход 160 × 120", pick(image(40, 30)));
    assertEquals("Фото: 600 × 500 · выход 2400 × 2000", pick(image(1200, 1000)));
  }

  @Test public void anUnreadableOrCancelledPickLoadsNothing() throws Exception {
    File text = new File(activity.getCacheDir(), "note.txt");
    Files.write(text.toPath(), "no image".getBytes());
    // A text file behind the picked Uri yields the open error through the same status wait as a
    // real photo.
    assertEquals("Не удалось открыть это фото.", pick(text));
    tap(activity, "Выбрать фото");
    // Cancelling the picker delivers no data, and the status check after it shows the earlier
    // error is left in place.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
        Activity.RESULT_CANCELED, null);
    assertEquals("Не удалось открыть это фото.", status(activity).getText().toString());
    tap(activity, "Увеличить в 4× и сохранить PNG");
    assertEquals("Сначала выбери фото.", status(activity).getText().toString());
    // Null here means the upscale tap started no save picker, since the open picker was already
    // taken off the queue above.
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test public void upscalingSavesThePhotoAs4xPng() throws Exception {
    File photo = image(10, 8);
    pick(photo);
    assertEquals("Готово · Real-ESRGAN 4× · PNG сохранён в выбранную папку.", upscale());
    Bitmap in = BitmapFactory.decodeFile(photo.getPath());
    Bitmap out = BitmapFactory.decodeFile(output.getPath());
    assertEquals(40, out.getWidth());
    assertEquals(32, out.getHeight());
    for (int y = 0; y < 32; y++)
      for (int x = 0; x < 40; x++) assertEquals(in.getPixel(x / 4, y / 4), out.getPixel(x, y));
    // The default photo model is written out under models-v1 during the upscale.
    assertTrue(model("realesrgan-x4plus.param").isFile());
    assertTrue(model("realesrgan-x4plus.bin").isFile());
  }

  @Test public void anUpscaleQueuedBehindANewPickOrADestroyStillHasItsPhoto() throws Exception {
    // The private worker is read by reflection so the test can block it and queue work behind a
    // known task.
    Field field = MainActivity.class.getDeclaredField("worker");
    field.setAccessible(true);
    ExecutorService worker = (ExecutorService) field.get(activity);
    pick(image(4, 4));
    CountDownLatch hold = new CountDownLatch(1);
    // This task holds the worker, so the load of the next pick and the following upscale wait in
    // its queue.
    worker.submit(() -> hold.await(60, TimeUnit.SECONDS));
    tap(activity, "Выбрать фото");
    answer(activity, image(6, 5));
    tap(activity, "Увеличить в 4× и сохранить PNG");
    answer(activity, output);
    hold.countDown();
    // An empty task's get() returns after the held tasks, given the worker runs them in the order
    // submitted.
    worker.submit(() -> { }).get();
    // 24 is 6 × 4, so the upscale used the 6×5 photo picked while it was queued, not the earlier
    // 4×4 one.
    assertEquals(24, BitmapFactory.decodeFile(output.getPath()).getWidth());

    CountDownLatch holdAgain = new CountDownLatch(1);
    worker.submit(() -> holdAgain.await(60, TimeUnit.SECONDS));
    File again = new File(activity.getCacheDir(), "again.png");
    tap(activity, "Увеличить в 4× и сохранить PNG");
    answer(activity, again);
    // The activity is destroyed while the second upscale still waits behind holdAgain.
    controller.pause().stop().destroy();
    holdAgain.countDown();
    // awaitTermination returns true only once the executor has been shut down and drained, so
    // destroy must shut the worker down while still letting the queued upscale finish.
    assertTrue(worker.awaitTermination(60, TimeUnit.SECONDS));
    assertEquals(24, BitmapFactory.decodeFile(again.getPath()).getWidth());
  }

  @Test public void theIllustrationsModelIsCopiedAndUsed() throws Exception {
    activity.findViewById(2).performClick();
    // An empty anime .param is placed first; the byte comparison below shows the copy overwrites
    // it with the asset.
    assertTrue(model("").mkdirs());
    assertTrue(model("realesrgan-x4plus-anime.param").createNewFile());
    pick(image(4, 4));
    assertEquals("Готово · Real-ESRGAN 4× · PNG сохранён в выбранную папку.", upscale());
    for (String name : new String[] {"realesrgan-x4plus-anime.param", "realesrgan-x4plus-anime.bin"})
      assertArrayEquals(activity.getAssets().open("models/" + name).readAllBytes(),
          Files.readAllBytes(model(name).toPath()));
    // Choosing the anime model leaves the photo model files uncopied.
    assertFalse(model("realesrgan-x4plus.param").exists());
    assertFalse(model("realesrgan-x4plus.bin").exists());
  }

  @Test public void aModelThatCannotBeCopiedFailsTheUpscale() throws Exception {
    // Turning the .bin path into a non-empty directory means no file can be written there, so the
    // copy fails and the upscale reports the processing error.
    assertTrue(new File(model("realesrgan-x4plus.bin"), "taken").mkdirs());
    pick(image(4, 4));
    assertEquals("Не удалось обработать фото. Попробуй другое изображение.", upscale());
  }

  private File model(String name) {
    // model("") yields the models-v1 directory itself.
    return new File(new File(activity.getFilesDir(), "models-v1"), name);
  }

  private File image(int width, int height) throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    for (int y = 0; y < height; y++)
      for (int x = 0; x < width; x++) bitmap.setPixel(x, y, Color.rgb(x * 20 % 256, y * 30 % 256, 100));
    File file = new File(activity.getCacheDir(), width + "x" + height + ".png");
    try (OutputStream stream = new FileOutputStream(file)) {
      // PNG at quality 100 is lossless, so decoding gives back exactly the pixels set above.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
    }
    return file;
  }

  private String pick(File file) {
    // Request code 1 marks the open picker and 2 the save picker.
    return answerPicker("Выбрать фото", Intent.ACTION_OPEN_DOCUMENT, 1, file);
  }

  private String upscale() {
    return answerPicker("Увеличить в 4× и сохранить PNG", Intent.ACTION_CREATE_DOCUMENT, 2, output);
  }

  private String answerPicker(String button, String action, int request, File file) {
    tap(activity, button);
    // peek leaves the intent queued so answer can still take it with
    // getNextStartedActivityForResult.
    ShadowActivity.IntentForResult picker = shadowOf(activity).peekNextStartedActivityForResult();
    assertEquals(action, picker.intent.getAction());
    assertEquals(request, picker.requestCode);
    assertTrue(answer(activity, file));
    // Returns the status text that replaces the one shown right after the result arrived.
    return awaitStatus(activity);
  }
}
