/*
 * Checks runtime permissions and, for those not yet held, asks the user and reports the outcome
 * through two callbacks. requestPermission keeps only the missing permissions. On a
 * FragmentActivity at API 23 or higher whose state is not saved, it adds a view-less
 * RequestFragment that carries the callbacks, makes the request, receives the answer, clears its
 * callbacks and removes itself. In every other case the request goes straight to the activity, and
 * the refusal callback runs without waiting.
 */
package com.jalrorix.tools;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission checks and requests.
 */
public class PermissionUtil {

    private static final String FRAGMENT_TAG = "com.jalrorix.tools.PermissionUtil";
    /**
     * Shared by the fragment request and the direct activity request; the fragment ignores results
     * that carry any other code.
     */
    private static final int REQUEST_CODE = 0x5e1;

    public interface GrantedCallback {
        void action();
    }

    public interface UngrantedCallback {
        void action();
    }

    private PermissionUtil() {
    }

    /** True when the app holds permission. */
    public static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs granted when the app holds all permissions. Otherwise the user is asked; granted runs
     * when all are then given, ungranted when any is refused. An Activity that is not a
     * FragmentActivity cannot get the answer back: the system asks, and ungranted runs at once.
     */
    public static void requestPermission(Activity activity, GrantedCallback granted, UngrantedCallback ungranted,
                                         String... permissions) {
        // A null or finishing activity gets neither callback.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        List<String> missing = new ArrayList<>();
        // Null or empty permissions leave missing empty, so granted runs at once.
        if (permissions != null) {
            for (String permission : permissions) {
                if (!checkPermission(activity, permission)) {
                    missing.add(permission);
                }
            }
        }
        if (missing.isEmpty()) {
            if (granted != null) {
                granted.action();
            }
            return;
        }
        String[] asked = missing.toArray(new String[0]);
        if (activity instanceof FragmentActivity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            // A fragment transaction after onSaveInstanceState throws IllegalStateException, so a
            // saved state falls through to the direct request below.
            if (!fm.isStateSaved()) {
                RequestFragment fragment = new RequestFragment();
                fragment.granted = granted;
                fragment.ungranted = ungranted;
                fragment.permissions = asked;
                // The tag includes the instance's identity hash, so overlapping requests add
                // separate fragments. commitNow attaches the fragment right away instead of on a
                // later loop pass.
                fm.beginTransaction().add(fragment, FRAGMENT_TAG + "@" + System.identityHashCode(fragment)).commitNow();
                return;
            }
        }
        // ungranted runs right after asking, whatever the user later answers, because the answer
        // goes to the activity's own onRequestPermissionsResult.
        ActivityCompat.requestPermissions(activity, asked, REQUEST_CODE);
        if (ungranted != null) {
            ungranted.action();
        }
    }

    /**
     * A view-less fragment that asks for the permissions once it is added and hands the answer
     * to the callbacks, then removes itself. Re-created after a configuration change it has no
     * callbacks any more and only removes itself.
     */
    public static class RequestFragment extends Fragment {
        /**
         * Set only by requestPermission and kept in memory, so an instance the system re-creates
         * has all three fields null.
         */
        GrantedCallback granted;
        UngrantedCallback ungranted;
        String[] permissions;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions == null) {
                remove();
                return;
            }
            requestPermissions(permissions, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] perms, @NonNull int[] grantResults) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            // An empty result, which arrives when the request is interrupted, counts as refused. A
            // single denied entry also makes it false: [GRANTED, DENIED] gives false.
            boolean all = grantResults.length > 0;
            for (int result : grantResults) {
                all &= result == PackageManager.PERMISSION_GRANTED;
            }
            // The callbacks are copied and cleared before removal, so a second delivery has
            // nothing to run and the fragment keeps no references once it is gone.
            GrantedCallback g = granted;
            UngrantedCallback u = ungranted;
            granted = null;
            ungranted = null;
            remove();
            if (all) {
                if (g != null) {
                    g.action();
                }
            } else if (u != null) {
                u.action();
            }
        }

        private void remove() {
            // getFragmentManager returns null once the fragment is detached;
            // commitAllowingStateLoss lets the removal go through even after the state has been
            // saved.
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                fm.beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}
