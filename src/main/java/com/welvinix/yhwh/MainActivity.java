/*
 * Starts the Capacitor bridge activity with the workspace viewer plugin registered before bridge
 * setup.
 */
package com.welvinix.yhwh;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    registerPlugin(WorkspaceViewerPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
