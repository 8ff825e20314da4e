/*
 * Checks a fixed JSON release feed for a newer Android build, downloads and verifies the package,
 * and hands it to the system installer. Both check and install run on a single worker thread and
 * start with release(), which fetches and validates the feed and returns null when no newer build
 * is offered. install sets busy until its worker task ends, re-fetches the feed to confirm the
 * caller's locked version code, reuses a cached APK when size and SHA-256 match, otherwise
 * downloads it, then checks package name, version and signing certificates. Results and progress
 * reach the Listener through runOnUiThread, and pending keeps the verified file across a visit to
 * the permission settings so resume() can open the installer afterwards.
 */
package com.galsanor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AppUpdater {
  /**
   * Callbacks are keyed by the callbackId the caller passed in; progress carries download
   * percentages and has no id.
   */
  interface Listener {
    void progress(JSONObject state);
    void success(String callbackId, JSONObject result);
    void failure(String callbackId, String error);
  }

  private static final String FEED_URL = "https://appvendor.example/version-mobile.json";
  private final Activity activity;
  private final Listener listener;
  private final BooleanSupplier canInstall;
  /**
   * One thread, so checks and installs queue and run one at a time in submission order; destroy()
   * stops it.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Verified APK waiting for the installer; set on the UI thread and cleared once the installer
   * starts or the user picks Later.
   */
  private File pending;
  /**
   * Guarded by this; true from an accepted install until its worker task finishes or fails.
   */
  private boolean busy;

  AppUpdater(Activity activity, Listener listener, BooleanSupplier canInstall) {
    this.activity = activity;
    this.listener = listener;
    this.canInstall = canInstall;
  }

  /**
   * For example, status "current" gives {"status":"current","version":"0.3.6"} with the shown
   * BuildConfig.
   */
  private JSONObject state(String status) throws Exception {
    return new JSONObject().put("status", status).put("version", BuildConfig.VERSION_NAME);
  }

  private HttpsURLConnection connection(String location) throws Exception {
    URL url = new URL(location);
    // Anything but HTTPS to appvendor.example on the default port without user info is rejected
    // before a connection is opened.
    if (!"https".equals(url.getProtocol()) || !"appvendor.example".equals(url.getHost()) || url.getPort() != -1 || url.getUserInfo() != null) {
      throw new IOException("Invalid update address.");
    }
    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
    // With redirects off, a redirect response fails the caller's 200 check instead of reaching a
    // host the check above never saw.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(20000);
    connection.setReadTimeout(30000);
    connection.setRequestProperty("Cache-Control", "no-cache");
    return connection;
  }

  /**
   * Returns null when the feed marks the release unavailable or offers no newer version code; any
   * malformed field throws.
   */
  private JSONObject release() throws Exception {
    HttpsURLConnection connection = connection(FEED_URL);
    try {
      if (connection.getResponseCode() != 200) throw new IOException("Update information is temporarily unavailable.");
      byte[] body;
      try (InputStream input = connection.getInputStream(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
        byte[] chunk = new byte[4096];
        int read;
        while ((read = input.read(chunk)) != -1) {
          // Checked before writing, so the buffered body never exceeds 64 KiB.
          if (bytes.size() + read > 65536) throw new IOException("Invalid update feed.");
          bytes.write(chunk, 0, read);
        }
        body = bytes.toByteArray();
      }
      JSONObject release = new JSONObject(new String(body, StandardCharsets.UTF_8));
      if (release.optInt("schemaVersion") != 1 || !"android".equals(release.optString("platform"))) throw new IOException("Invalid update feed.");
      // A missing "available" counts as true; with VERSION_CODE 306, versionCode 306 returns null
      // and 307 continues.
      if (!release.optBoolean("available", true) || release.getLong("versionCode") <= BuildConfig.VERSION_CODE) return null;
      String version = release.getString("version");
      if (!version.matches("\\d+\\.\\d+\\.\\d+")) throw new IOException("Invalid update version.");
      // The version code must equal major * 10000 + minor * 100 + patch.
      String[] parts = version.split("\\.");
      // For example, "0.3.7" gives 0 * 10000 + 3 * 100 + 7 = 307, which must match versionCode.
      long derived = Long.parseLong(parts[0]) * 10000L + Long.parseLong(parts[1]) * 100L + Long.parseLong(parts[2]);
      if (derived != release.getLong("versionCode")) throw new IOException("Invalid update version.");
      URL apkUrl = new URL(release.getString("apkUrl"));
      // Keeps the download on the same host that connection() later accepts, under
      // /downloads/releases/, ending in .apk, with no query, fragment, percent escapes, dot-dot or
      // backslash.
      if (!"https".equals(apkUrl.getProtocol()) || !"appvendor.example".equals(apkUrl.getHost()) || apkUrl.getPort() != -1 || apkUrl.getUserInfo() != null || apkUrl.getQuery() != null || apkUrl.getRef() != null || !apkUrl.getPath().startsWith("/downloads/releases/") || !apkUrl.getPath().endsWith(".apk") || apkUrl.getPath().contains("%") || apkUrl.getPath().contains("..") || apkUrl.getPath().contains("\\")) {
        throw new IOException("Invalid update download address.");
      }
      // The upper bound is 600 MiB, 629145600 bytes.
      if (!release.getString("sha256").matches("[a-fA-F0-9]{64}") || release.getLong("size") < 1 || release.getLong("size") > 600L * 1024L * 1024L) {
        throw new IOException("Invalid update package.");
      }
      return release;
    } finally {
      connection.disconnect();
    }
  }

  synchronized void check(String callbackId) {
    // While an install is being prepared, check answers "downloading" at once instead of querying
    // the feed.
    if (busy) { reply(callbackId, "downloading"); return; }
    worker.execute(() -> {
      try {
        JSONObject release = release();
        JSONObject result = release == null
          ? state("current")
          : new JSONObject()
            .put("status", "available")
            .put("version", release.getString("version"))
            .put("versionCode", release.getLong("versionCode"))
            .put("releaseNotes", release.optString("releaseNotes", ""));
        activity.runOnUiThread(() -> listener.success(callbackId, result));
      } catch (Exception error) {
        fail(callbackId, error);
      }
    });
  }

  /**
   * locked is the version code the caller expects; install refuses to proceed if the feed now
   * offers anything else.
   */
  synchronized void install(String callbackId, long locked) {
    if (busy) { fail(callbackId, new IOException("An update is already being prepared.")); return; }
    if (!canInstall.getAsBoolean()) {
      fail(callbackId, new IOException("Return Home before installing an update."));
      return;
    }
    busy = true;
    worker.execute(() -> {
      try {
        JSONObject release = release();
        // The feed is fetched again because it may have changed since the caller's check.
        if (release == null || release.getLong("versionCode") != locked) throw new IOException("The update has changed. Check for updates again.");
        File directory = new File(activity.getCacheDir(), "software-updates");
        // The return value is ignored; if the directory cannot be made, writing the partial file
        // fails and the error reaches the caller.
        directory.mkdirs();
        File apk = new File(directory, "update.apk");
        // The cheap existence and length tests run first, so the file is hashed only when it could
        // match; a match skips the download.
        if (!apk.isFile() || apk.length() != release.getLong("size") || !digest(apk).equalsIgnoreCase(release.getString("sha256"))) {
          download(release, apk);
        }
        // Runs on cached and fresh files alike, so a reused file must also be this app at the
        // locked version.
        verifyPackage(apk, locked);
        activity.runOnUiThread(() -> {
          // busy is cleared before the gate checks, so another install can be accepted while the
          // permission dialog is showing.
          synchronized (this) { busy = false; }
          // Checked again because the user may have left Home during the download.
          if (!canInstall.getAsBoolean()) {
            listener.failure(callbackId, "Finish your study session and return Home before installing.");
            return;
          }
          pending = apk;
          // Without install permission the file stays in pending so resume() can open the
          // installer after the settings screen; Later drops it.
          if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
              .setTitle("Allow GalsaNor updates")
              .setMessage("Android needs permission to open this verified app update. Allow updates from GalsaNor in the next system screen, then return here.")
              .setPositiveButton("Open settings", (dialog, button) ->
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()))))
              .setNegativeButton("Later", (dialog, button) -> pending = null)
              .show();
            reply(callbackId, "handoff");
          } else {
            openInstaller();
            reply(callbackId, "handoff");
          }
        });
      } catch (Exception error) {
        synchronized (this) { busy = false; }
        fail(callbackId, error);
      }
    });
  }

  /**
   * Writes to download.partial and moves it over the target only after size and hash match, so a
   * failed download never replaces update.apk.
   */
  private void download(JSONObject release, File target) throws Exception {
    File partial = new File(target.getParentFile(), "download.partial");
    HttpsURLConnection connection = connection(release.getString("apkUrl"));
    try {
      if (connection.getResponseCode() != 200) throw new IOException("Unable to download the update.");
      long total = 0;
      int lastPercent = -1;
      try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(partial)) {
        byte[] buffer = new byte[65536];
        int read;
        while ((read = input.read(buffer)) != -1) {
          // destroy() uses shutdownNow, which sets this interrupt flag on the worker.
          if (Thread.currentThread().isInterrupted()) throw new IOException("Update cancelled.");
          total += read;
          // Stops as soon as the server sends more than the declared size.
          if (total > release.getLong("size")) throw new IOException("Update size verification failed.");
          output.write(buffer, 0, read);
          // Progress is posted only when the whole percent changes; with size 1000 and 250 bytes
          // read it reports 25, so at most 101 updates.
          int percent = (int)(100 * total / release.getLong("size"));
          if (percent != lastPercent) {
            lastPercent = percent;
            JSONObject progress = new JSONObject().put("status", "downloading").put("progress", percent);
            activity.runOnUiThread(() -> listener.progress(progress));
          }
        }
      }
      if (total != release.getLong("size") || !digest(partial).equalsIgnoreCase(release.getString("sha256"))) {
        throw new IOException("Update verification failed. Your current app has not changed.");
      }
      Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } finally {
      connection.disconnect();
      // After a successful move the partial file no longer exists, so this delete only removes
      // leftovers from failures.
      partial.delete();
    }
  }

  private String digest(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[65536];
      int read;
      while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
    }
    StringBuilder output = new StringBuilder();
    // Yields 64 lowercase hex digits; callers compare with equalsIgnoreCase because the feed may
    // use uppercase.
    for (byte value : digest.digest()) output.append(String.format("%02x", value & 0xff));
    return output.toString();
  }

  // The archive must be this app, at the requested version, signed with the installed certificates.
  private void verifyPackage(File apk, long locked) throws Exception {
    PackageManager manager = activity.getPackageManager();
    // Certificates are compared pairwise in array order, and the counts must match.
    PackageInfo candidate = manager.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
    PackageInfo installed = manager.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
    // getLongVersionCode is used on API 28 and later, the int versionCode before; a null candidate
    // gives -1 and is rejected below.
    long candidateVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
      ? candidate == null ? -1 : candidate.getLongVersionCode()
      : candidate == null ? -1 : candidate.versionCode;
    if (candidate == null || !activity.getPackageName().equals(candidate.packageName) || candidateVersion != locked || candidate.signatures == null || installed.signatures == null || candidate.signatures.length != installed.signatures.length) {
      throw new IOException("This package is not a compatible GalsaNor update.");
    }
    for (int i = 0; i < installed.signatures.length; i++) {
      if (!Arrays.equals(candidate.signatures[i].toByteArray(), installed.signatures[i].toByteArray())) {
        throw new IOException("The update signing certificate does not match this installation.");
      }
    }
  }

  /**
   * Does nothing if nothing is pending or the canInstall check fails, for example when the user is
   * away from Home.
   */
  private void openInstaller() {
    if (pending == null || !canInstall.getAsBoolean()) return;
    try {
      // The content URI relies on a provider with authority packageName plus ".updates" serving
      // update.apk; the read grant lets the installer open it.
      Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updates/update.apk");
      activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
      // Cleared only after startActivity succeeds, so a failed launch keeps the file for the next
      // resume().
      pending = null;
    } catch (Exception error) {
      Toast.makeText(activity, "Android could not open the installer. Please try again.", Toast.LENGTH_LONG).show();
    }
  }

  void resume() {
    // Opens the installer once permission has been granted after the settings screen, provided the
    // canInstall check still passes.
    if (pending != null && activity.getPackageManager().canRequestPackageInstalls()) openInstaller();
  }

  private void reply(String callbackId, String status) {
    try {
      JSONObject response = state(status);
      // If building the JSON fails, the exception is swallowed and no callback is sent.
      activity.runOnUiThread(() -> listener.success(callbackId, response));
    } catch (Exception ignored) {}
  }

  private void fail(String callbackId, Exception error) {
    // Falls back to a generic message when the exception has none.
    activity.runOnUiThread(() -> listener.failure(callbackId, error.getMessage() == null ? "Unable to prepare this update." : error.getMessage()));
  }

  void destroy() { worker.shutdownNow(); }
}
