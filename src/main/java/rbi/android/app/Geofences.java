/*
 * Gates and wires up location access for Braze geofencing. isEnabled reads a boolean resource to
 * decide whether the feature is on. checkForLocationPermission asks for fine location under
 * request code 40 when that permission is not yet held. handleOnRequestPermissionsResult takes the
 * outcome for that code and tells the Braze instance to start location initialization only if
 * every requested permission was granted.
 */
package rbi.android.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.braze.Braze;
import com.braze.support.BrazeLogger;

public class Geofences {
    /**
     * Request code that ties the permission prompt to its result; handleOnRequestPermissionsResult
     * ignores every other code.
     */
    public static final int PERMISSION_LOCATION = 40;


    private static final String TAG = BrazeLogger.getBrazeLogTag(Geofences.class);

    public static void handleOnRequestPermissionsResult(Context context, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case Geofences.PERMISSION_LOCATION:
                // A denial, or a dismissed request with empty results, only logs; location
                // initialization is then not requested.
                if (areAllPermissionsGranted(grantResults)) {
                    Log.i(TAG, "Required location permissions granted.");
                    Braze.getInstance(context).requestLocationInitialization();
                } else {
                    Log.i(TAG, "Required location permissions NOT granted.");
                }
                break;
            default:
                break;
        }
    }
    /**
     * Returns true only when every entry is PERMISSION_GRANTED. An empty array, as on a dismissed
     * request, yields false.
     */
    private static boolean areAllPermissionsGranted(int[] grantResults) {
        boolean hasAllPermissions = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                hasAllPermissions = false;
            }
        }
        return hasAllPermissions;
    }

    public static boolean isEnabled(Context context) {
        try {
            return context.getResources().getBoolean(R.bool.geofences_enabled);
        } catch (Resources.NotFoundException nfe) {
            nfe.printStackTrace();
            return false;
        }
    }

    public static void checkForLocationPermission(Activity activity, Context context) {
        // Only ACCESS_FINE_LOCATION is checked and requested; when it is already granted no prompt
        // is shown, so no permission result follows from this call.
        if (!hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION))
            ActivityCompat.requestPermissions(activity,
                    new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                    Geofences.PERMISSION_LOCATION);
    }

    private static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

}
