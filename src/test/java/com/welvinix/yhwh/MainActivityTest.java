/*
 * Robolectric tests that drive the WorkspaceViewer Capacitor plugin the way the app's web page
 * does. Each call posts a JSON message into the bridge's JavaScript interface, waits for the
 * bridge queue to reach it, then reads the reply the bridge evaluates back in the WebView. Tests
 * switch the all-files-access app op, storage state, SDK level and activity resolution to cover
 * `sharedStorage`, `requestSharedStorage` and `open`.
 */
package com.welvinix.yhwh;

import static android.app.AppOpsManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Last callback id sent; `answer` matches replies against it, so each reply must belong to the
   * newest call.
   */
  private int calls;
  private BridgeActivity activity;
  private File root;
  private String rootUri;

  /** Launches the app as the launcher does, on a phone with a WebView and mounted storage. */
  @Before
  public void launch() throws Exception {
    // A current WebView package is registered so the bridge can create its WebView under
    // Robolectric.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "webview";
    webView.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    ShadowEnvironment.addExternalDir("volume");
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // The activity class is read from the package's launcher intent, so the test starts whatever
    // activity the manifest marks as the launcher.
    Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.welvinix.yhwh");
    activity = (BridgeActivity) Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
        .asSubclass(BridgeActivity.class), launcher).setup().get();
    root = Environment.getExternalStorageDirectory();
    rootUri = "\"uri\":\"" + Uri.fromFile(root) + "\"";
  }

  /** Calls WorkspaceViewer as the web half does; returns the answer, or null while the call waits. */
  private String call(String method, String options) throws InterruptedException {
    ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage(
        "{\"pluginId\":\"WorkspaceViewer\",\"callbackId\":\"" + ++calls + "\",\"methodName\":\"" + method
            + "\",\"options\":" + options + "}");
    // The countdown is queued on the bridge's executor after the posted message, so once it runs
    // the plugin call has been dispatched.
    CountDownLatch handled = new CountDownLatch(1);
    activity.getBridge().execute(handled::countDown);
    handled.await();
    return answer();
  }

  private String answer() {
    // Idling the main looper runs the JavaScript evaluation that carries the reply.
    shadowOf(Looper.getMainLooper()).idle();
    String script = String.valueOf(shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript());
    // Only a script naming the current callback id in quotes counts, so a stale reply reads as
    // null, meaning still pending. Escaped slashes are undone so URIs compare as plain text.
    return script.contains("\"" + calls + "\"") ? script.replace("\\/", "/") : null;
  }

  private void allFilesAccess(int mode) {
    shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(
        OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(), "com.welvinix.yhwh", mode);
  }

  /**
   * Creates an empty `w.pdf` in `dir`, making missing parent directories, and returns `open`
   * options pointing at it.
   */
  private static String saved(File dir) throws Exception {
    File file = new File(dir, "w.pdf");
    dir.mkdirs();
    file.createNewFile();
    return "{\"uri\":\"" + Uri.fromFile(file) + "\"}";
  }

  @Test
  public void startsWithWorkspaceViewerAnswering() throws Exception {
    String answer = call("sharedStorage", "{}");
    System.out.println(answer);
    assertTrue(answer, answer.contains("\"success\":true,\"data\":{\"available\":true," + rootUri + "}"));
  }

  @Test
  public void sharedStorageLeavesOutTheRootWithoutAccessOrStorage() throws Exception {
    // Without all-files access the root is left out but storage still reports as available; with
    // access but unmounted storage, it reports unavailable.
    allFilesAccess(MODE_IGNORED);
    assertTrue(call("sharedStorage", "{}").contains("{\"available\":true}"));
    allFilesAccess(MODE_ALLOWED);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    assertTrue(call("sharedStorage", "{}").contains("{\"available\":false}"));
  }

  @Test
  public void requestSharedStorageOpensAnAllFilesScreenWithoutAccessAndAnswersOnReturn() throws Exception {
    assertTrue(call("requestSharedStorage", "{}").contains(rootUri));
    allFilesAccess(MODE_IGNORED);
    // A null answer means the call is held until the settings screen returns.
    assertNull(call("requestSharedStorage", "{}"));
    Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION + " package:com.welvinix.yhwh",
        screen.getAction() + " " + screen.getData());
    allFilesAccess(MODE_ALLOWED);
    // Result code 0 still yields the root, so the reply follows the app op as it stands when the
    // screen returns, not the result code.
    shadowOf(activity).receiveResult(screen, 0, null);
    assertTrue(answer().contains(rootUri));

    allFilesAccess(MODE_IGNORED);
    // Unresolvable intents now fail to start, so the per-app screen can't open and the error is
    // reported until a handler for the general list screen exists.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertTrue(call("requestSharedStorage", "{}").contains("All files access settings are unavailable on this device."));
    Intent list = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(list, ShadowResolveInfo.newResolveInfo("", "settings", "List"));
    assertNull(call("requestSharedStorage", "{}"));
    assertEquals(list.getAction(), shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
  }

  @Test
  @Config(sdk = 29)
  public void requestSharedStorageAsksForTheLegacyPermissionsBelowApi30() throws Exception {
    assertNull(call("requestSharedStorage", "{}"));
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals("[android.permission.READ_EXTERNAL_STORAGE, android.permission.WRITE_EXTERNAL_STORAGE]",
        Arrays.toString(request.requestedPermissions));
    shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
    // `new int[2]` is two zeros, which is `PERMISSION_GRANTED` for both permissions.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[2]);
    assertTrue(answer().contains(rootUri));
  }

  @Test
  public void openHandsASavedWorkspaceInEachRootToAViewer() throws Exception {
    // The roots are the app's `YHWH` folder, its external files folder and the shared-storage
    // root. Each must yield a read-granting (`flg=0x1`) VIEW intent through the file provider.
    for (File dir : new File[] {new File(activity.getFilesDir(), "YHWH"), activity.getExternalFilesDir(null), root}) {
      assertTrue(call("open", saved(dir)).contains("{\"opened\":true}"));
      assertEquals("Intent { act=android.intent.action.VIEW dat=content://com.welvinix.yhwh.fileprovider/... "
          + "typ=application/pdf flg=0x1 }", shadowOf(activity).getNextStartedActivity().toString());
    }
    // With no viewer able to resolve the intent, `open` answers `opened:false` instead of failing.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertTrue(call("open", saved(root)).contains("{\"opened\":false}"));
  }

  @Test
  public void openRejectsAnythingButASavedWorkspaceInsideARoot() throws Exception {
    File workspaces = new File(activity.getFilesDir(), "YHWH");
    // Creates `YHWH/d` as a directory so the `/d` URI below names a real directory, not a file.
    saved(new File(workspaces, "d"));
    // Without all-files access the shared root no longer counts as an allowed root. Each case is
    // rejected: missing uri, foreign content uri, file outside `YHWH`, `..` escaping `YHWH`, a
    // directory, and a root file.
    allFilesAccess(MODE_IGNORED);
    for (String options : new String[] {"{}", "{\"uri\":\"content://a/b\"}",
        saved(activity.getFilesDir()), "{\"uri\":\"file://" + workspaces + "/../w.pdf\"}",
        "{\"uri\":\"file://" + workspaces + "/d\"}", saved(root)}) {
      assertTrue(options, call("open", options).contains("\"message\":\"Choose a saved workspace file.\""));
    }
  }
}
