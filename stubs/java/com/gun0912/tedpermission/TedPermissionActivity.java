package com.gun0912.tedpermission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

/**
 * Part of the TedPermission stand-in (a permission helper library not served here): a transparent
 * Activity that shows the rationale message if one was given, requests the missing permissions
 * from Android, shows the denied message (with a button to the app's settings) when some stay
 * denied, and then tells the listener the outcome. It must be declared in the manifest with a
 * translucent theme, e.g. @android:style/Theme.Translucent.NoTitleBar.
 */
public class TedPermissionActivity extends Activity {
    private static final String TAG = "TedPermissionActivity";

    private static final String EXTRA_PERMISSIONS = "permissions";
    private static final String EXTRA_RATIONALE_MESSAGE = "rationale_message";
    private static final String EXTRA_DENIED_MESSAGE = "denied_message";
    private static final String EXTRA_SETTING_BUTTON_TEXT = "setting_button_text";
    private static final int REQUEST_PERMISSIONS = 10;
    private static final int REQUEST_SETTINGS = 11;

    /** The listener of the request on screen; a listener cannot travel in an Intent. */
    private static PermissionListener sListener;

    private String[] mPermissions;
    private String mDeniedMessage;
    private String mSettingButtonText;

    static void start(Context context, ArrayList<String> permissions, String rationaleMessage, String deniedMessage,
                      String settingButtonText, PermissionListener listener) {
        sListener = listener;
        Intent intent = new Intent(context, TedPermissionActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions.toArray(new String[permissions.size()]));
        intent.putExtra(EXTRA_RATIONALE_MESSAGE, rationaleMessage);
        intent.putExtra(EXTRA_DENIED_MESSAGE, deniedMessage);
        intent.putExtra(EXTRA_SETTING_BUTTON_TEXT, settingButtonText);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);

        Intent intent = getIntent();
        mPermissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS);
        mDeniedMessage = intent.getStringExtra(EXTRA_DENIED_MESSAGE);
        mSettingButtonText = intent.getStringExtra(EXTRA_SETTING_BUTTON_TEXT);
        if (savedInstanceState != null) {
            // Recreated while the request was on screen: its result comes to this instance.
            return;
        }

        String rationaleMessage = intent.getStringExtra(EXTRA_RATIONALE_MESSAGE);
        if (TextUtils.isEmpty(rationaleMessage)) {
            requestMissingPermissions();
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(rationaleMessage)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestMissingPermissions();
                    }
                })
                .show();
    }

    private void requestMissingPermissions() {
        ActivityCompat.requestPermissions(this, mPermissions, REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSIONS) {
            return;
        }
        ArrayList<String> denied = getDeniedPermissions();
        if (denied.isEmpty() || TextUtils.isEmpty(mDeniedMessage)) {
            finishWith(denied);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(mDeniedMessage)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWith(getDeniedPermissions());
                    }
                });
        if (!TextUtils.isEmpty(mSettingButtonText)) {
            builder.setNegativeButton(mSettingButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null));
                    startActivityForResult(intent, REQUEST_SETTINGS);
                }
            });
        }
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SETTINGS) {
            // Back from the app's settings: the permissions are checked again.
            finishWith(getDeniedPermissions());
        }
    }

    private ArrayList<String> getDeniedPermissions() {
        ArrayList<String> denied = new ArrayList<String>();
        for (String permission : mPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    private void finishWith(ArrayList<String> denied) {
        Log.d(TAG, "finishWith: denied " + denied);
        PermissionListener listener = sListener;
        sListener = null;
        finish();
        overridePendingTransition(0, 0);
        if (listener == null) {
            return;
        }
        if (denied.isEmpty()) {
            listener.onPermissionGranted();
        } else {
            listener.onPermissionDenied(denied);
        }
    }
}
