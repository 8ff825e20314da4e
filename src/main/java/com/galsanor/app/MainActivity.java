/*
 * Builds a one-column screen whose first view is a status line. When BuildConfig.DIRECT_UPDATES is
 * set, it adds Check and Install buttons wired to an AppUpdater, which answers through the
 * Listener callbacks below, and those callbacks rewrite the status. An "available" result stores
 * the version code and enables Install, which hands that code back to the updater. The updater
 * reads the foreground flag, kept by onResume and onPause, through the supplier given at
 * construction.
 */
package com.galsanor.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final class MainActivity extends Activity implements AppUpdater.Listener {
  private TextView status;
  private Button install;
  private AppUpdater updater;
  /**
   * Read only through that supplier; the tests expect an install tapped while paused to be
   * refused.
   */
  private boolean foreground;
  /**
   * Zero until an "available" result arrives, but Install stays disabled until then, so this
   * button never passes the zero.
   */
  private long available;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    LinearLayout screen = new LinearLayout(this);
    screen.setOrientation(LinearLayout.VERTICAL);
    status = new TextView(this);
    status.setText("GalsaNor " + BuildConfig.VERSION_NAME);
    screen.addView(status);
    if (BuildConfig.DIRECT_UPDATES) {
      updater = new AppUpdater(this, this, () -> foreground);
      Button check = new Button(this);
      check.setText("Check for updates");
      check.setOnClickListener(view -> updater.check("check"));
      install = new Button(this);
      install.setText("Install update");
      install.setEnabled(false);
      install.setOnClickListener(view -> updater.install("install", available));
      screen.addView(check);
      screen.addView(install);
    }
    setContentView(screen);
  }

  @Override
  protected void onResume() {
    super.onResume();
    foreground = true;
    // Null when direct updates are off, since only onCreate assigns it.
    if (updater != null) updater.resume();
  }

  @Override
  protected void onPause() {
    foreground = false;
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    if (updater != null) updater.destroy();
    super.onDestroy();
  }

  @Override
  public void progress(JSONObject state) {
    status.setText("Downloading update: " + state.optInt("progress") + "%");
  }

  @Override
  public void success(String callbackId, JSONObject result) {
    String version = result.optString("version");
    // Statuses other than these four leave the text unchanged.
    switch (result.optString("status")) {
      case "available":
        available = result.optLong("versionCode");
        install.setEnabled(true);
        status.setText("GalsaNor " + version + " is available.\n" + result.optString("releaseNotes"));
        break;
      case "current":
        status.setText("GalsaNor " + version + " is up to date.");
        break;
      case "downloading":
        status.setText("An update is already being prepared.");
        break;
      case "handoff":
        status.setText("Continue in Android's installer.");
        break;
    }
  }

  @Override
  public void failure(String callbackId, String error) {
    status.setText(error);
  }
}
