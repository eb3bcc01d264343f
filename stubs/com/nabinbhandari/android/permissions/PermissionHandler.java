// Stand-in for the nabinbhandari "permissions" library (com.nabinbhandari.android:permissions), which
// Maven Central does not serve: the answer of one Permissions.check(...) call.
package com.nabinbhandari.android.permissions;

import android.content.Context;

import java.util.ArrayList;

public abstract class PermissionHandler {

    /** Все запрошенные разрешения выданы. */
    public abstract void onGranted();

    /** Пользователь отказал; deniedPermissions - то, что не выдано. */
    public abstract void onDenied(Context context, ArrayList<String> deniedPermissions);
}
