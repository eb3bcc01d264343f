// Stand-in for the nabinbhandari "permissions" library (com.nabinbhandari.android:permissions), which
// Maven Central does not serve: checks one runtime permission and, when it is missing, asks the user for it
// through the calling Activity (a headless fragment receives the answer), then calls the handler.
package com.nabinbhandari.android.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;

public class Permissions {

    public static void check(Context context, String permission, String rationale,
                             PermissionHandler handler) {
        if (Build.VERSION.SDK_INT < 23
                || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            handler.onGranted();
            return;
        }
        if (!(context instanceof Activity)) {
            handler.onDenied(context, denied(permission));
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.permission = permission;
        fragment.handler = handler;
        ((Activity) context).getFragmentManager().beginTransaction()
                .add(fragment, "permissions-" + permission).commitAllowingStateLoss();
    }

    private static ArrayList<String> denied(String permission) {
        ArrayList<String> list = new ArrayList<String>();
        list.add(permission);
        return list;
    }

    /** Фрагмент без вида: задаёт вопрос системе и получает ответ. */
    public static class RequestFragment extends Fragment {
        String permission;
        PermissionHandler handler;

        @Override
        public void onCreate(android.os.Bundle state) {
            super.onCreate(state);
            if (handler == null) { // пересоздан системой без обработчика
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(new String[]{permission}, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            Activity activity = getActivity();
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                handler.onGranted();
            } else {
                handler.onDenied(activity, denied(permission));
            }
        }
    }
}
