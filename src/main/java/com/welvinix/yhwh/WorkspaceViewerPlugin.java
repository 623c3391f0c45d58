/*
 * Exposes a Capacitor plugin that reports whether the shared external storage root can be used,
 * and opens saved workspace files in another app. Access counts as held when all-files access is
 * granted on API 30 and above, or when the legacy read/write permission alias is granted below
 * that. requestSharedStorage asks for whichever of these applies. Both of its callbacks re-run
 * sharedStorage, so the call resolves with the same shape of result. open accepts only existing
 * file paths under allowed roots and hands them to a viewer through a FileProvider content URI.
 */
package com.welvinix.yhwh;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.IOException;

@CapacitorPlugin(
    name = "WorkspaceViewer",
    permissions = @Permission(
        alias = "legacyStorage",
        strings = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        }
    )
)
public class WorkspaceViewerPlugin extends Plugin {
    // On API 30 and above only all-files access counts, and the legacy alias state is ignored
    // there.
    private boolean hasSharedAccess() {
        return Build.VERSION.SDK_INT >= 30
            ? Environment.isExternalStorageManager()
            : getPermissionState("legacyStorage") == PermissionState.GRANTED;
    }

    @PluginMethod
    public void sharedStorage(PluginCall call) {
        File root = Environment.getExternalStorageDirectory();
        boolean available = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        JSObject result = new JSObject().put("available", available);
        // The uri key is added only when all four checks pass; otherwise the result holds just
        // available, so callers must test for uri rather than for available.
        if (available && hasSharedAccess() && root.canRead() && root.canWrite()) {
            result.put("uri", Uri.fromFile(root).toString());
        }
        call.resolve(result);
    }

    @PluginMethod
    public void requestSharedStorage(PluginCall call) {
        // When access is already held, the call resolves at once and no settings screen is shown.
        if (hasSharedAccess()) {
            sharedStorage(call);
            return;
        }
        if (Build.VERSION.SDK_INT < 30) {
            requestPermissionForAlias("legacyStorage", call, "legacyStorageResult");
            return;
        }
        // The package URI targets this app's own entry in the all-files access settings.
        Uri app = Uri.fromParts("package", getContext().getPackageName(), null);
        try {
            startActivityForResult(
                call,
                new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, app),
                "sharedStorageResult"
            );
        } catch (ActivityNotFoundException applicationSettingsUnavailable) {
            // When the per-app screen cannot be started, the general all-files list is tried; the
            // user must then find the app there.
            try {
                startActivityForResult(
                    call,
                    new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION),
                    "sharedStorageResult"
                );
            } catch (ActivityNotFoundException storageSettingsUnavailable) {
                call.reject("Android’s All files access settings are unavailable on this device.", storageSettingsUnavailable);
            }
        }
    }

    @ActivityCallback
    private void sharedStorageResult(PluginCall call, ActivityResult result) {
        // The activity result code is ignored; access is read again through sharedStorage, which
        // resolves the call either way.
        if (call != null) sharedStorage(call);
    }

    @PermissionCallback
    private void legacyStorageResult(PluginCall call) {
        if (call != null) sharedStorage(call);
    }

    @PluginMethod
    public void open(PluginCall call) {
        // A missing uri defaults to an empty string, which parses with no scheme and is rejected.
        Uri uri = Uri.parse(call.getString("uri", ""));
        if (!"file".equals(uri.getScheme()) || uri.getPath() == null) {
            call.reject("Choose a saved workspace file.");
            return;
        }
        try {
            // Canonicalizing resolves ".." segments and symlinks, so inside() compares the file's
            // real location.
            File file = new File(uri.getPath()).getCanonicalFile();
            File legacyRoot = new File(getContext().getFilesDir(), "YHWH");
            boolean shared = hasSharedAccess() && inside(file, Environment.getExternalStorageDirectory());
            // getExternalFilesDir can return null, and inside() then returns false for that root.
            if (!(file.isFile() && (shared || inside(file, legacyRoot) || inside(file, getContext().getExternalFilesDir(null))))) {
                call.reject("Choose a saved workspace file.");
                return;
            }
            // The authority must match the provider declared for this package; a file outside its
            // configured paths throws IllegalArgumentException, which is caught below.
            Uri content = FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                file
            );
            Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(content, getContext().getContentResolver().getType(content))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().startActivity(intent);
            call.resolve(new JSObject().put("opened", true));
        } catch (ActivityNotFoundException noViewer) {
            // When no app can view the file, the call resolves with opened false instead of
            // rejecting, so callers can tell this apart from errors.
            call.resolve(new JSObject().put("opened", false));
        } catch (IOException | IllegalArgumentException | SecurityException denied) {
            call.reject("Android could not open this workspace file.", denied);
        }
    }

    // Expects a canonical file; true only for paths strictly below the directory.
    private boolean inside(File file, File directory) throws IOException {
        // The appended separator stops sibling prefixes from matching: with /sdcard as the
        // directory, /sdcard/a passes while /sdcard2/a fails.
        return directory != null
            && file.getPath().startsWith(directory.getCanonicalPath() + File.separator);
    }
}
