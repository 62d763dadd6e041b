package com.gun0912.tedpermission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;

/**
 * Stand-in for TedPermission (a permission helper library not served here), a small working
 * replacement: with(context) starts a request, the setters give the listener, the permissions and
 * the messages, and check() asks Android which permissions are granted. When all are, the listener
 * is told at once; otherwise TedPermissionActivity requests the missing ones and tells it the
 * outcome.
 */
public class TedPermission {
    private static final String TAG = "TedPermission";

    private Context mContext;
    private PermissionListener mListener;
    private String[] mPermissions = new String[0];
    private String mRationaleMessage;
    private String mDeniedMessage;
    private int mGotoSettingButtonText;

    private TedPermission(Context context) {
        mContext = context;
    }

    public static TedPermission with(Context context) {
        return new TedPermission(context);
    }

    public TedPermission setPermissionListener(PermissionListener listener) {
        mListener = listener;
        return this;
    }

    public TedPermission setPermissions(String... permissions) {
        mPermissions = permissions;
        return this;
    }

    /** Shown before Android's request. */
    public TedPermission setRationaleMessage(String message) {
        mRationaleMessage = message;
        return this;
    }

    /** Shown when a permission is denied. */
    public TedPermission setDeniedMessage(String message) {
        mDeniedMessage = message;
        return this;
    }

    /** Text of the denied message's button that opens the app's settings. */
    public TedPermission setGotoSettingButtonText(int stringRes) {
        mGotoSettingButtonText = stringRes;
        return this;
    }

    public void check() {
        ArrayList<String> denied = new ArrayList<String>();
        for (String permission : mPermissions) {
            if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        Log.d(TAG, "check: not granted " + denied);
        if (denied.isEmpty()) {
            mListener.onPermissionGranted();
            return;
        }
        String settingButtonText = mGotoSettingButtonText != 0 ? mContext.getString(mGotoSettingButtonText) : null;
        TedPermissionActivity.start(mContext, denied, mRationaleMessage, mDeniedMessage, settingButtonText, mListener);
    }
}
