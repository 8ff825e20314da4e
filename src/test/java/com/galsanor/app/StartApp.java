/*
 * Shared Robolectric helpers, also used by UpdatesTest. start configures the package manager
 * before the activity's lifecycle runs. tap clicks a button, lets the updater's worker and then
 * the main looper finish, and drains the intents that were started. Views are found by position,
 * so the helpers rely on the status TextView being the first child of the layout MainActivity sets
 * as content.
 */
package com.galsanor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import example.appvendor.UpdateHost;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

// The README's start: serves a folder through the update host's stand-in, plays the device's part,
// starts MainActivity and taps the buttons named in -Dtaps, printing what the screen shows.
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  /**
   * Certificate of the installed app; an archive described with any other signer counts as signed
   * differently.
   */
  static final String SIGNER = "0a1b2c3d";

  @Test
  public void run() throws Exception {
    try (UpdateHost host = new UpdateHost(Paths.get(System.getProperty("folder", "stubs/appvendor.example")))) {
      ActivityController<MainActivity> app = start("com.galsanor.app", Long.getLong("versionCode", 307), SIGNER);
      // Printed before watch is attached, so this is the initial text; after that every change is
      // printed.
      System.out.println(status(app.get()).getText());
      watch(app.get(), System.out::println);
      // An empty -Dtaps property gives one empty label, which the next line skips; "a,b" taps a
      // and then b.
      for (String label : System.getProperty("taps", "").split(",")) {
        if (label.isEmpty()) continue;
        System.out.println("> " + label);
        for (Intent started : tap(app, label)) {
          System.out.println("started " + started.getAction() + " " + started.getData() + " " + started.getType());
        }
      }
    }
  }

  // Installs the app with one certificate, not yet allowed to install others, describes the cached
  // update archive as the given package, version and signer, and starts MainActivity.
  static ActivityController<MainActivity> start(String archivePackage, long archiveVersion, String archiveSigner) {
    // buildActivity runs no lifecycle yet, so the package manager below is ready before setup runs
    // onCreate and onResume.
    ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class);
    ShadowPackageManager device = shadowOf(app.get().getPackageManager());
    device.setCanRequestPackageInstalls(false);
    device.getInternalMutablePackageInfo(app.get().getPackageName()).signatures = new Signature[] { new Signature(SIGNER) };
    PackageInfo archive = new PackageInfo();
    archive.packageName = archivePackage;
    archive.setLongVersionCode(archiveVersion);
    archive.signatures = new Signature[] { new Signature(archiveSigner) };
    // The same cache path UpdateProvider opens, so asking for archive info on the downloaded file
    // returns this PackageInfo.
    device.setPackageArchiveInfo(new File(app.get().getCacheDir(), "software-updates/update.apk").getAbsolutePath(), archive);
    return app.setup();
  }

  static TextView status(MainActivity activity) {
    return (TextView) screen(activity).getChildAt(0);
  }

  private static ViewGroup screen(MainActivity activity) {
    return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  static void watch(MainActivity activity, Consumer<String> shown) {
    status(activity).addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
      public void onTextChanged(CharSequence text, int start, int before, int count) {}
      // Runs after every setText, so texts replaced before tap returns, such as progress
      // percentages, are still seen.
      public void afterTextChanged(Editable text) { shown.accept(text.toString()); }
    });
  }

  // Taps a button of an open dialog or of the screen, waits until the updater has settled, and
  // gives the activities that were started. The user who is sent to the "install unknown apps"
  // screen allows installs there and comes back.
  static List<Intent> tap(ActivityController<MainActivity> app, String label) throws Exception {
    button(app.get(), label).performClick();
    settle(app.get());
    List<Intent> started = new ArrayList<>();
    // Polling continues after the resume below, so an activity the updater starts while resuming
    // is collected in the same call.
    for (Intent intent; (intent = shadowOf(app.get()).getNextStartedActivity()) != null;) {
      started.add(intent);
      if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(intent.getAction())) {
        // Pausing and resuming imitates leaving for the settings screen and coming back; the
        // resume reaches updater.resume.
        app.pause();
        shadowOf(app.get().getPackageManager()).setCanRequestPackageInstalls(true);
        app.resume();
      }
    }
    return started;
  }

  // A button of the open dialog, or else of the screen.
  static Button button(MainActivity activity, String label) {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    if (dialog != null && dialog.isShowing()) {
      // Only the positive and negative buttons are searched.
      for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
        if (label.equals(dialog.getButton(which).getText().toString())) return dialog.getButton(which);
      }
    }
    for (int i = 0; i < screen(activity).getChildCount(); i++) {
      View view = screen(activity).getChildAt(i);
      if (view instanceof Button && label.equals(((Button) view).getText().toString())) return (Button) view;
    }
    throw new IllegalArgumentException("No button " + label);
  }

  // Waits for the updater's worker to finish what it was given, then runs what it posted.
  private static void settle(MainActivity activity) throws Exception {
    // Reaches private fields by reflection, so renaming updater or worker breaks these tests.
    Field updater = MainActivity.class.getDeclaredField("updater");
    Field worker = AppUpdater.class.getDeclaredField("worker");
    updater.setAccessible(true);
    // Worker before looper, because main-thread callbacks exist only once the worker has posted
    // them. An empty task covers earlier tasks only if the worker runs its tasks one at a time and
    // in order.
    worker.setAccessible(true);
    ((ExecutorService) worker.get(updater.get(activity))).submit(() -> {}).get();
    shadowOf(Looper.getMainLooper()).idle();
  }
}
