/*
 * Starts the Capacitor bridge activity, then configures App Center for the whole application.
 */
package com.prilato;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.microsoft.appcenter.AppCenter;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Passes the Application rather than this Activity, as App Center's configure call expects.
    AppCenter.configure(getApplication(), "APP_CENTER_APP_SECRET");
  }
}
