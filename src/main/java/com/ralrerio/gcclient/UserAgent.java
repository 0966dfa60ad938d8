package com.ralrerio.gcclient;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The two halves of the HTTP user agent: the app's version and the system it runs on.
 */
public abstract class UserAgent {
  public static String getAppInfo(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      return "";
    }
  }

  public static String getSystemInfo() {
    return "Android " + Build.VERSION.RELEASE + "; " + Build.MODEL;
  }
}
