package com.fenberen.mobile;

import android.app.Application;

// Starts the support log when the application process is created.
public final class FenbeRenApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    // Started here so logging runs before any activity is created.
    SupportLog.start(this);
  }
}
