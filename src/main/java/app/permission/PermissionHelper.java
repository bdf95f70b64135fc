/*
 * Checks whether runtime permissions are held and, when some are not, requests only the missing
 * ones; the caller later passes the system's answer to handleResult. handleResult sorts the
 * denials. If every denied permission can still be asked for again, the callback gets the list at
 * once. If any was refused for good, a PermissionDialog is shown first, and the callback fires
 * only from the dialog's listener, with alwaysDenied set to true. Throughout, target is either an
 * Activity or a support Fragment.
 */
package app.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.quarero.dr.novatek.wh.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks and requests runtime permissions for an Activity or a support Fragment. A permission the
 * user denied for good is sent to the app's settings page through PermissionDialog.
 */
public class PermissionHelper {

    public interface PermissionCallback {
        /**
         * denied is empty when everything was granted; alwaysDenied is true when the user refused
         * for good and then declined to open the settings page.
         */
        void onPermissionResult(int requestCode, List<String> denied, boolean alwaysDenied);
    }

    /**
     * True when all are held; otherwise they are requested and the answer arrives in the
     * target's onRequestPermissionsResult under requestCode.
     */
    public static boolean checkOrRequest(Object target, int requestCode, String... permissions) {
        // A Fragment is resolved to its host activity, because checkSelfPermission needs a
        // Context.
        Activity activity = getActivity(target);
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // When everything is already held, nothing is requested, so no result callback follows a
        // true return.
        if (missing.isEmpty()) {
            return true;
        }
        String[] request = missing.toArray(new String[0]);
        // A Fragment must make the request itself so that the answer reaches its own
        // onRequestPermissionsResult.
        if (target instanceof Fragment) {
            ((Fragment) target).requestPermissions(request, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, request, requestCode);
        }
        return false;
    }

    /**
     * Same as checkOrRequest: despite the name, it also requests any missing permissions.
     */
    public static boolean hasPermissions(Object target, int requestCode, String... permissions) {
        return checkOrRequest(target, requestCode, permissions);
    }

    /**
     * rationale is the dialog text; null uses the default text for the permissions.
     */
    public static void handleResult(Object target, String rationale, final int requestCode,
                                    String[] permissions, int[] grantResults,
                                    final PermissionCallback callback) {
        Activity activity = getActivity(target);
        final List<String> denied = new ArrayList<>();
        boolean deniedForGood = false;
        // Walks only as far as the shorter array, so arrays of different lengths never index out
        // of range.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
                // After a denial, a false rationale flag means the system will not ask again, so
                // only the settings page can still grant it.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                    deniedForGood = true;
                }
            }
        }
        // One permanent denial sends the whole denied list through the dialog; ordinary denials
        // alone return at once with alwaysDenied false.
        if (!deniedForGood) {
            callback.onPermissionResult(requestCode, denied, false);
            return;
        }
        // The settings page returns to the target's onActivityResult under requestCode.
        new PermissionDialog(target, activity, rationale, false,
                activity.getString(R.string.settings), activity.getString(R.string.cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onPermissionResult(requestCode, denied, true);
                    }
                }, requestCode, denied.toArray(new String[0])).show();
    }

    /**
     * A Fragment that is not attached makes requireActivity throw, and any other non-Activity
     * target fails the cast.
     */
    public static Activity getActivity(Object target) {
        if (target instanceof Fragment) {
            return ((Fragment) target).requireActivity();
        }
        return (Activity) target;
    }
}
