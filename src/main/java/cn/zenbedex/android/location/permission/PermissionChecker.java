/*
 * Asks the Context whether a permission is granted to the current process id and user id, and
 * turns the answer into a boolean.
 */
package cn.zenbedex.android.location.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public final class PermissionChecker {

    /**
     * Returns whether this process holds the given permission.
     */
    public static boolean isAvailable(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
