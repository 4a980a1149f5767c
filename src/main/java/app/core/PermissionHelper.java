/*
 * Groups Android runtime permissions into fixed sets and asks for one set by type code.
 * requestPermissions picks a set and a request code, 3893 for the contacts-and-phone set and 3892
 * for all others. It checks which permissions are not yet granted and starts the system request if
 * any are missing. onRequestPermissionsResult takes the system's answer for those two codes and
 * shows a timed notice when anything was denied.
 */
package app.core;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import gmin.app.reservations.hr2g.free.R;

public class PermissionHelper {

    /**
     * Default set, used for type 0 and any unrecognized type; its storage entries are skipped by
     * the grant check on API levels above 27.
     */
    static final String[] allPermissions = new String[]{
            android.Manifest.permission.READ_EXTERNAL_STORAGE
            , android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            , android.Manifest.permission.INTERNET
            , android.Manifest.permission.ACCESS_NETWORK_STATE
            , android.Manifest.permission.ACCESS_WIFI_STATE
            , android.Manifest.permission.VIBRATE
            , android.Manifest.permission.BLUETOOTH
            , android.Manifest.permission.BLUETOOTH_ADMIN
            , android.Manifest.permission.RECEIVE_BOOT_COMPLETED
            , android.Manifest.permission.WAKE_LOCK
    };

    static final String[] contactsPermissions = new String[]{
            android.Manifest.permission.READ_CONTACTS
            , android.Manifest.permission.WRITE_CONTACTS
    };

    static final String[] contactsPhonePermissions = new String[]{
            android.Manifest.permission.READ_CONTACTS
            , android.Manifest.permission.CALL_PHONE
    };

    static final String[] locationPermissions = new String[]{
            android.Manifest.permission.ACCESS_COARSE_LOCATION
            , android.Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Type 4 set, combining the contacts and location permissions.
     */
    static final String[] contactsLocationPermissions = new String[]{
            android.Manifest.permission.READ_CONTACTS
            , android.Manifest.permission.WRITE_CONTACTS

            , android.Manifest.permission.ACCESS_FINE_LOCATION
            , android.Manifest.permission.ACCESS_COARSE_LOCATION

    };

    static final String[] cameraPermissions = new String[]{
            android.Manifest.permission.CAMERA
    };

    /**
     * Returns 1 if any grant was denied for request code 3892 or 3893, else 0; any other code
     * returns 0 and shows nothing.
     */
    public static int onRequestPermissionsResult(
            Activity activity
            , Handler messageHandler

            , int requestCode

            , String[] permissions
            , int[] grantResults) {
        boolean permissionsAreRequired = false;
        if (requestCode == 3892 || requestCode == 3893) {
            // grantResults is read in step with permissions; an empty array leaves the result at
            // 0.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    permissionsAreRequired = true;
                }
            }

            if (permissionsAreRequired == true) {
                // Any exception from showing the notice is swallowed, so the result is still
                // returned.
                try {UiHelper.showTimedMessage(activity, activity.getString(R.string.text_PermissionRequired));} catch (Exception ex) {};
            }
        }

        return (permissionsAreRequired == true) ? 1 : 0;
    }

    public static boolean requestPermissions(
            Activity activity
            , final Handler messageHandler
            , int type) {
        String[] permissionsToRequest = null;
        int requestId = 3892;

        // Type mapping: 0 all, 1 contacts, 2 location, 3 camera, 4 contacts plus location, 5
        // contacts plus phone with code 3893; any other value falls back to the default set.
        if (type == 0) {
            permissionsToRequest = allPermissions;
        }
        else if (type == 1)
            permissionsToRequest = contactsPermissions;
        else if (type == 2)
            permissionsToRequest = locationPermissions;
        else if (type == 3)
            permissionsToRequest = cameraPermissions;
        else if (type == 4)
            permissionsToRequest = contactsLocationPermissions;
        else if (type == 5) {
            permissionsToRequest = contactsPhonePermissions;
            requestId = 3893;
        }

        else
            permissionsToRequest = allPermissions;

        boolean shouldShowRationale = false;
        boolean requestPermission = false;
        // Example: for type 2 with coarse location granted but fine not granted, requestPermission
        // becomes true and both location permissions are passed to the request.
        for (int i = 0; i < permissionsToRequest.length; i++) {
            // storage permissions are not requested above API 27
            if (Build.VERSION.SDK_INT > 27
                && (permissionsToRequest[i].equals(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    || permissionsToRequest[i].equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)))
            {
                continue;
            }

            if (
                ContextCompat.checkSelfPermission(activity, permissionsToRequest[i]) != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermission = true;
                // The rationale flag is only checked for permissions that are not yet granted.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionsToRequest[i])) {
                    shouldShowRationale = true;
                }
            }
        }

        if (requestPermission || shouldShowRationale) {
            // The whole set is passed, including permissions already granted; the system prompts
            // only for those still missing.
            ActivityCompat.requestPermissions(
                    activity
                    , permissionsToRequest
                    , requestId
            );
        }

        // True means a request was started because at least one checked permission was missing;
        // the user's answer arrives later through the activity's result callback.
        return requestPermission;
    }

}
