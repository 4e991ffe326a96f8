/*
 * A one-screen activity that loads a photo the user picks, upscales it 4× on the device with a
 * native Real-ESRGAN call, and writes the result as a PNG to a location the user picks. The first
 * pick (request 1) decodes a downsampled copy into the shared source bitmap, and the second
 * (request 2) queues an upscale job that reads that bitmap. Loading, upscaling and the final
 * recycle all run on one single-thread executor, so they happen one at a time in the order they
 * were queued. The UI thread only reads source to check that it is set and not recycled.
 */
package com.gallefen.ktvupscale.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
  /**
   * Caps the decoded source size, because the output has 16 times as many pixels: 500,000 source
   * pixels give up to 8,000,000 output pixels, or about 32 MB at 4 bytes each in ARGB_8888.
   */
  private static final long MAX_SOURCE_PIXELS = 500_000L;
  /**
   * A single thread runs loads, jobs and the destroy-time recycle in submission order, which is
   * why source can be swapped and recycled without locks.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private TextView status;
  /**
   * Assigned and recycled only on the worker thread; the UI thread reads it just for null or
   * recycled checks.
   */
  private Bitmap source;
  /**
   * Base name of the model; ".param" and ".bin" are appended to find the two asset files.
   */
  private String model = "realesrgan-x4plus";

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    getWindow().setStatusBarColor(Color.rgb(7, 7, 7));
    getWindow().setNavigationBarColor(Color.rgb(7, 7, 7));
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(22), dp(22), dp(22), dp(22));
    root.setBackgroundColor(Color.rgb(7, 7, 7));

    root.addView(text("KtvUpscale", 28, Color.WHITE));
    root.addView(text("Real-ESRGAN · обработка фото на устройстве · 4×", 14, Color.LTGRAY), params());

    RadioGroup models = new RadioGroup(this);
    RadioButton photo = new RadioButton(this);
    photo.setText("Фото · Real-ESRGAN x4plus");
    photo.setTextColor(Color.WHITE);
    // The listener below maps id 2 to the anime model and any other id to the photo model.
    photo.setId(1);
    photo.setChecked(true);
    RadioButton anime = new RadioButton(this);
    anime.setText("Иллюстрации · Real-ESRGAN anime");
    anime.setTextColor(Color.WHITE);
    anime.setId(2);
    models.addView(photo);
    models.addView(anime);
    models.setOnCheckedChangeListener((g, id) ->
        model = id == 2 ? "realesrgan-x4plus-anime" : "realesrgan-x4plus");
    root.addView(models, params());

    Button pick = new Button(this);
    pick.setText("Выбрать фото");
    root.addView(pick, params());
    pick.setOnClickListener(v -> {
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
          .addCategory(Intent.CATEGORY_OPENABLE);
      // Request code 1 is routed to loadImage by onActivityResult.
      startActivityForResult(intent, 1);
    });

    Button process = new Button(this);
    process.setText("Увеличить в 4× и сохранить PNG");
    root.addView(process, params());
    process.setOnClickListener(v -> chooseOutput());

    status = text("Фото остаётся на устройстве. Исходник автоматически уменьшается максимум до 0,5 Мп для ограничения памяти.", 14, Color.LTGRAY);
    root.addView(status, params());
    setContentView(root);
  }

  /** Opens the system destination picker only after a source image exists. */
  private void chooseOutput() {
    if (source == null || source.isRecycled()) {
      status.setText("Сначала выбери фото.");
      return;
    }
    Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("image/png")
        .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, "KtvUpscale-RealESRGAN.png");
    // Request code 2 is routed to processAndSave by onActivityResult.
    startActivityForResult(save, 2);
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // A cancelled picker or a result without a URI returns quietly and leaves the status text as
    // it was.
    if (result != RESULT_OK || data == null || data.getData() == null) return;
    if (request == 1) loadImage(data.getData());
    else if (request == 2) processAndSave(data.getData());
  }

  private void loadImage(Uri uri) {
    status.setText("Открываю фото…");
    worker.execute(() -> {
      try {
        // Pass 1 reads only dimensions, then pass 2 decodes a downsampled source
        // to keep memory bounded.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = getContentResolver().openInputStream(uri)) {
          if (input == null) throw new IllegalArgumentException();
          BitmapFactory.decodeStream(input, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IllegalArgumentException();
        // Halves each side until the pixel count fits. For 4000×3000, 12 MP becomes 3 MP at sample
        // 2, 750,000 at 4, and 187,500 at 8, where the loop stops. The division is per side and
        // uses integers.
        int sample = 1;
        while ((long) (bounds.outWidth / sample) * (bounds.outHeight / sample) > MAX_SOURCE_PIXELS) sample *= 2;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap loaded;
        try (InputStream input = getContentResolver().openInputStream(uri)) {
          if (input == null) throw new IllegalArgumentException();
          loaded = BitmapFactory.decodeStream(input, null, options);
        }
        if (loaded == null) throw new IllegalArgumentException();
        // Publishes the new bitmap before recycling the old one. This runs on the worker, so no
        // queued upscale job is still using the old bitmap.
        Bitmap old = source;
        source = loaded;
        if (old != null && !old.isRecycled()) old.recycle();
        runOnUiThread(() -> status.setText("Фото: " + loaded.getWidth() + " × " + loaded.getHeight()
            + " · выход " + loaded.getWidth() * 4 + " × " + loaded.getHeight() * 4));
      } catch (Exception e) {
        runOnUiThread(() -> status.setText("Не удалось открыть это фото."));
      }
    });
  }

  private void processAndSave(Uri uri) {
    // Take the model now, on the UI thread, so switching models does not change a job that is
    // already queued. The bitmap is taken when the job runs, after a load queued before it has
    // recycled the old one; a photo picked later loads after the job.
    String selectedModel = model;
    if (source == null || source.isRecycled()) { status.setText("Сначала выбери фото."); return; }
    status.setText("Готовлю Real-ESRGAN… первый запуск копирует модель на устройство.");
    worker.execute(() -> {
      // Read when the job runs rather than when it is queued, so a load queued earlier has already
      // replaced it.
      Bitmap input = source;
      Bitmap result = null;
      try {
        File param = materializeModel(selectedModel + ".param");
        File bin = materializeModel(selectedModel + ".bin");
        // Allocated at exactly 4× each side, the scale the native call writes into.
        result = Bitmap.createBitmap(input.getWidth() * 4, input.getHeight() * 4, Bitmap.Config.ARGB_8888);
        // Try with Vulkan first, then retry on the CPU if that fails.
        boolean upscaled = upscaleNative(input, result, param.getAbsolutePath(), bin.getAbsolutePath(), true);
        // Retries on the CPU with the same output bitmap and model files; a second false return
        // makes the job fail.
        if (!upscaled) upscaled = upscaleNative(input, result, param.getAbsolutePath(), bin.getAbsolutePath(), false);
        if (!upscaled) throw new IllegalStateException();
        try (OutputStream output = getContentResolver().openOutputStream(uri)) {
          // PNG is lossless, so the quality value 100 has no effect. A null stream or a false
          // compress result counts as failure.
          if (output == null || !result.compress(Bitmap.CompressFormat.PNG, 100, output))
            throw new IllegalStateException();
        }
        runOnUiThread(() -> status.setText("Готово · Real-ESRGAN 4× · PNG сохранён в выбранную папку."));
      } catch (OutOfMemoryError e) {
        runOnUiThread(() -> status.setText("Не хватает памяти на устройстве. Попробуй меньшее фото."));
      } catch (Exception e) {
        runOnUiThread(() -> status.setText("Не удалось обработать фото. Попробуй другое изображение."));
      } finally {
        // Frees the large output on every path. The source stays alive so it can be upscaled
        // again.
        if (result != null && !result.isRecycled()) result.recycle();
      }
    });
  }

  /** Copies a model file from the APK assets to app storage once and returns it. */
  private File materializeModel(String name) throws Exception {
    // Files cached here are reused on later runs without being copied again.
    File modelDir = new File(getFilesDir(), "models-v1");
    if (!modelDir.exists() && !modelDir.mkdirs()) throw new IllegalStateException();
    File target = new File(modelDir, name);
    // Any non-empty file counts as complete. The copy is written under a temporary name and
    // renamed only once it is finished, so an interrupted copy never appears under the target
    // name.
    if (target.isFile() && target.length() > 0L) return target;

    try (InputStream input = getAssets().open("models/" + name);
         OutputStream output = openFileOutput("model-copy.tmp", MODE_PRIVATE)) {
      byte[] buffer = new byte[32 * 1024];
      for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
    }
    File temporary = new File(getFilesDir(), "model-copy.tmp");
    // Removes any existing target, such as an empty one, before the rename, since renameTo can
    // fail when the destination exists.
    if (target.exists() && !target.delete()) throw new IllegalStateException();
    if (!temporary.renameTo(target)) throw new IllegalStateException();
    return target;
  }

  private TextView text(String value, int sizeSp, int color) {
    TextView view = new TextView(this);
    view.setText(value); view.setTextSize(sizeSp); view.setTextColor(color); return view;
  }
  private LinearLayout.LayoutParams params() {
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    p.topMargin = dp(12); return p;
  }
  private int dp(int value) {
    // Converts dp to pixels with rounding; 22 dp at density 2.75 gives 60.5 + 0.5, which truncates
    // to 61.
    return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
  }
  @Override protected void onDestroy() {
    // shutdown lets the running and queued tasks finish but accepts no new ones, so the source is
    // recycled by a last task queued behind them.
    worker.execute(() -> { if (source != null && !source.isRecycled()) source.recycle(); });
    // Called after queuing the recycle task, because a task submitted after shutdown would be
    // rejected.
    worker.shutdown();
    super.onDestroy();
  }
  /** Upscales input into output with the model at the given param/bin paths; returns false on failure. */
  private static native boolean upscaleNative(Bitmap input, Bitmap output, String param, String bin, boolean useVulkan);
  static { System.loadLibrary("ktvupscale"); }
}
