/*
 * Robolectric tests of the whole update flow. Before each test, serve writes a valid 0.3.7 feed
 * and archive into a temporary folder that UpdateHost serves. A test then republishes variations,
 * starts MainActivity through StartApp.start and drives it with tap, asserting on the status text
 * and the intents that were started. stop closes the host after each test.
 */
package com.galsanor.app;

import static com.galsanor.app.StartApp.SIGNER;
import static com.galsanor.app.StartApp.button;
import static com.galsanor.app.StartApp.start;
import static com.galsanor.app.StartApp.status;
import static com.galsanor.app.StartApp.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import example.appvendor.UpdateHost;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
  private static final String PACKAGE = "com.galsanor.app";
  /**
   * The content Uri the updater must hand the installer; the content resolver resolves it to
   * UpdateProvider's file.
   */
  private static final Uri ARCHIVE = Uri.parse("content://com.galsanor.app.updates/update.apk");
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private final byte[] bytes = new byte[200000];
  private UpdateHost host;

  @Before
  public void serve() throws Exception {
    bytes[7] = 42; // so that zeros of the same length fail the hash
    host = new UpdateHost(folder.getRoot().toPath());
    publish(feed(), bytes);
  }

  @After
  public void stop() throws Exception { host.close(); }

  private JSONObject feed() throws Exception {
    // BigInteger(1, ...) reads the digest as positive and %064x pads it with zeros, so a digest
    // starting with byte 0x0a gives "0a..." rather than "a...", always 64 hex digits.
    String sha256 = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
    // versionCode 307 equals the archive version start is given in most tests, and the apkUrl path
    // names the file publish writes.
    return new JSONObject().put("schemaVersion", 1).put("platform", "android").put("version", "0.3.7").put("versionCode", 307)
      .put("apkUrl", "https://appvendor.example/downloads/releases/release-0.3.7.apk").put("sha256", sha256).put("size", bytes.length)
      .put("releaseNotes", "Notes");
  }

  private void publish(JSONObject feed, byte[] archive) throws Exception {
    // The host maps request paths onto this folder, so these two files are what the updater
    // fetches.
    Path releases = folder.getRoot().toPath().resolve("downloads/releases");
    Files.createDirectories(releases);
    Files.write(releases.resolve("release-0.3.7.apk"), archive);
    Files.write(folder.getRoot().toPath().resolve("version-mobile.json"), feed.toString().getBytes("UTF-8"));
  }

  private static String text(ActivityController<MainActivity> app) {
    return status(app.get()).getText().toString();
  }

  private static void allowInstalls(ActivityController<MainActivity> app, boolean allowed) {
    shadowOf(app.get().getPackageManager()).setCanRequestPackageInstalls(allowed);
  }

  @Test
  public void checkShowsNewerReleaseOrUpToDate() throws Exception {
    ActivityController<MainActivity> app = start(PACKAGE, 307, SIGNER);
    assertFalse(button(app.get(), "Install update").isEnabled());
    tap(app, "Check for updates");
    assertEquals("GalsaNor 0.3.7 is available.\nNotes", text(app));
    assertTrue(button(app.get(), "Install update").isEnabled());
    // Both feeds expect 0.3.6, even the second, which still names 0.3.7 but sets available to
    // false, so a "current" result carries the installed version rather than the feed's.
    for (JSONObject feed : new JSONObject[] { feed().put("version", "0.3.6").put("versionCode", 306), feed().put("available", false) }) {
      publish(feed, bytes);
      tap(app, "Check for updates");
      assertEquals("GalsaNor 0.3.6 is up to date.", text(app));
    }
  }

  @Test
  public void installHandsVerifiedArchiveToInstaller() throws Exception {
    ActivityController<MainActivity> app = start(PACKAGE, 307, SIGNER);
    allowInstalls(app, true);
    List<String> shown = new ArrayList<>();
    // Attached before the taps because the handoff message overwrites the progress text before tap
    // returns.
    StartApp.watch(app.get(), shown::add);
    tap(app, "Check for updates");
    List<Intent> started = tap(app, "Install update");
    assertTrue(shown.toString(), shown.contains("Downloading update: 100%"));
    assertEquals("Continue in Android's installer.", text(app));
    assertEquals(1, started.size());
    assertEquals(Intent.ACTION_VIEW, started.get(0).getAction());
    assertEquals(ARCHIVE, started.get(0).getData());
    assertEquals("application/vnd.android.package-archive", started.get(0).getType());
    // Reads the archive back through the provider: the installer gets exactly the published bytes.
    try (InputStream input = app.get().getContentResolver().openInputStream(ARCHIVE)) {
      assertArrayEquals(bytes, input.readAllBytes());
    }
  }

  @Test
  public void installWaitsForPermission() throws Exception {
    ActivityController<MainActivity> app = start(PACKAGE, 307, SIGNER);
    tap(app, "Check for updates");
    tap(app, "Install update");
    assertEquals("Continue in Android's installer.", text(app));
    assertTrue(tap(app, "Later").isEmpty());
    // Granting permission after "Later" and resuming starts nothing, so Later drops the pending
    // install.
    allowInstalls(app, true);
    app.pause().resume();
    assertNull(shadowOf(app.get()).getNextStartedActivity());

    allowInstalls(app, false);
    tap(app, "Install update");
    // tap grants the permission when settings open and resumes, so the installer intent follows
    // the settings intent, two in all.
    List<Intent> started = tap(app, "Open settings");
    assertEquals(2, started.size());
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.get(0).getAction());
    assertEquals(Uri.parse("package:" + PACKAGE), started.get(0).getData());
    assertEquals(Intent.ACTION_VIEW, started.get(1).getAction());
    assertEquals(ARCHIVE, started.get(1).getData());
  }

  @Test
  public void checkRejectsInvalidFeeds() throws Exception {
    Map<JSONObject, String> feeds = new LinkedHashMap<>();
    feeds.put(feed().put("schemaVersion", 2), "Invalid update feed.");
    feeds.put(feed().put("platform", "ios"), "Invalid update feed.");
    feeds.put(feed().put("releaseNotes", new String(new char[70000]).replace('\0', 'a')), "Invalid update feed.");
    feeds.put(feed().put("version", "0.3"), "Invalid update version.");
    // 0.3.8 with versionCode 307 is rejected while 0.3.7 with 307 passes, so the version name must
    // agree with the code.
    feeds.put(feed().put("version", "0.3.8"), "Invalid update version.");
    // Expected to fail in order: another host, a query string, a path outside downloads/releases,
    // a percent-escaped name and a dot segment.
    for (String url : new String[] { "https://other.example/downloads/releases/a.apk", "https://appvendor.example/downloads/releases/a.apk?b=1",
        "https://appvendor.example/files/a.apk", "https://appvendor.example/downloads/releases/%61.apk", "https://appvendor.example/downloads/releases/../a.apk" }) {
      feeds.put(feed().put("apkUrl", url), "Invalid update download address.");
    }
    feeds.put(feed().put("sha256", "abc"), "Invalid update package.");
    feeds.put(feed().put("size", 0), "Invalid update package.");
    // One activity serves every case; each publish replaces the feed before the next check, and a
    // failing assertion prints that feed.
    ActivityController<MainActivity> app = start(PACKAGE, 307, SIGNER);
    for (Map.Entry<JSONObject, String> feed : feeds.entrySet()) {
      publish(feed.getKey(), bytes);
      tap(app, "Check for updates");
      assertEquals(feed.getKey().toString(), feed.getValue(), text(app));
    }
    // Without the feed the host answers 404, which must give the temporary message rather than an
    // invalid-feed one.
    Files.delete(folder.getRoot().toPath().resolve("version-mobile.json"));
    tap(app, "Check for updates");
    assertEquals("Update information is temporarily unavailable.", text(app));
  }

  @Test
  public void installRejectsArchivesThatDoNotMatch() throws Exception {
    // Zeros of the right length pass the size check and fail only the hash, because of bytes[7].
    publish(feed(), new byte[bytes.length]);
    ActivityController<MainActivity> app = start(PACKAGE, 307, SIGNER);
    File directory = new File(app.get().getCacheDir(), "software-updates");
    tap(app, "Check for updates");
    tap(app, "Install update");
    assertEquals("Update verification failed. Your current app has not changed.", text(app));
    // Neither the final archive nor the partial download may remain after a failed check.
    assertFalse(new File(directory, "update.apk").exists() || new File(directory, "download.partial").exists());

    publish(feed(), bytes);
    // Installs stay disallowed here, yet these verification messages are expected, so the archive
    // is checked before install permission matters.
    Object[][] archives = {
      { PACKAGE, 307L, "ffff", "The update signing certificate does not match this installation." },
      { PACKAGE, 308L, SIGNER, "This package is not a compatible GalsaNor update." },
      { "com.example.other", 307L, SIGNER, "This package is not a compatible GalsaNor update." } };
    for (Object[] archive : archives) {
      // Each row starts a new activity whose downloaded archive is described as another signer,
      // version or package.
      app = start((String) archive[0], (Long) archive[1], (String) archive[2]);
      tap(app, "Check for updates");
      tap(app, "Install update");
      assertEquals(archive[3], text(app));
    }
  }

  @Test
  public void installRefusesChangedReleaseBackgroundAndSecondRequest() throws Exception {
    ActivityController<MainActivity> app = start(PACKAGE, 307, SIGNER);
    tap(app, "Check for updates");
    // The feed changes between check and install, and the install must notice it.
    publish(feed().put("version", "0.3.8").put("versionCode", 308), bytes);
    tap(app, "Install update");
    assertEquals("The update has changed. Check for updates again.", text(app));

    publish(feed(), bytes);
    tap(app, "Check for updates");
    // Paused, so the foreground supplier gives false when Install is tapped.
    app.pause();
    tap(app, "Install update");
    assertEquals("Return Home before installing an update.", text(app));

    app.resume();
    List<String> shown = new ArrayList<>();
    StartApp.watch(app.get(), shown::add);
    // Clicked without settling, so the first install is still under way when the next check
    // reports that an update is being prepared.
    button(app.get(), "Install update").performClick();
    tap(app, "Check for updates");
    assertTrue(shown.toString(), shown.contains("An update is already being prepared."));
  }
}
