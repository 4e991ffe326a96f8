/*
 * Stand-in for libktvupscale, which runs Real-ESRGAN on the ncnn inference library with Vulkan or on
 * the CPU. Neither ncnn nor the model weights can be had here and there is no GPU, so this plain
 * stand-in reports no Vulkan device, checks that both model files can be read, and fills the output
 * bitmap by plain 4x scaling (each input pixel becomes a 4x4 block). The pixels go through Bitmap's
 * own Java methods, as libjnigraphics exists only on a device.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static int readable(JNIEnv *env, jstring path) {
  const char *name = (*env)->GetStringUTFChars(env, path, NULL);
  FILE *file = fopen(name, "rb");
  (*env)->ReleaseStringUTFChars(env, path, name);
  if (file == NULL) return 0;
  char buffer[4096];
  while (fread(buffer, 1, sizeof buffer, file) > 0) {}
  int ok = !ferror(file);
  fclose(file);
  return ok;
}

JNIEXPORT jboolean JNICALL Java_com_gallefen_ktvupscale_android_MainActivity_upscaleNative(
    JNIEnv *env, jclass type, jobject input, jobject output, jstring param, jstring bin,
    jboolean useVulkan) {
  if (useVulkan || !readable(env, param) || !readable(env, bin)) return JNI_FALSE;
  jclass bitmap = (*env)->GetObjectClass(env, input);
  jmethodID getWidth = (*env)->GetMethodID(env, bitmap, "getWidth", "()I");
  jmethodID getHeight = (*env)->GetMethodID(env, bitmap, "getHeight", "()I");
  jmethodID getPixels = (*env)->GetMethodID(env, bitmap, "getPixels", "([IIIIIII)V");
  jmethodID setPixels = (*env)->GetMethodID(env, bitmap, "setPixels", "([IIIIIII)V");
  jint width = (*env)->CallIntMethod(env, input, getWidth);
  jint height = (*env)->CallIntMethod(env, input, getHeight);
  jintArray source = (*env)->NewIntArray(env, width * height);
  jintArray row = (*env)->NewIntArray(env, width * 4);
  if (source == NULL || row == NULL) return JNI_FALSE;
  (*env)->CallVoidMethod(env, input, getPixels, source, 0, width, 0, 0, width, height);
  if ((*env)->ExceptionCheck(env)) return JNI_FALSE;
  jint *pixels = (*env)->GetIntArrayElements(env, source, NULL);
  jint *line = malloc(sizeof(jint) * width * 4);
  for (jint y = 0; y < height * 4 && line != NULL && !(*env)->ExceptionCheck(env); y++) {
    if (y % 4 == 0) {
      for (jint x = 0; x < width * 4; x++) line[x] = pixels[(y / 4) * width + x / 4];
      (*env)->SetIntArrayRegion(env, row, 0, width * 4, line);
    }
    (*env)->CallVoidMethod(env, output, setPixels, row, 0, width * 4, 0, y, width * 4, 1);
  }
  (*env)->ReleaseIntArrayElements(env, source, pixels, JNI_ABORT);
  jboolean done = line != NULL && !(*env)->ExceptionCheck(env);
  free(line);
  return done;
}
