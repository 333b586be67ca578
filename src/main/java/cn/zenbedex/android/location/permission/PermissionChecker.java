package cn.zenbedex.android.location.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * 权限检查类
 *
 */
public class PermissionChecker {

    /**
     * Returns true when the context holds the named permission for this process.
     */
    public static boolean hasPermission(Context context, String permission) {
        // The check uses this process's own pid and uid, so it reports what the calling app holds.
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
            == PackageManager.PERMISSION_GRANTED;
    }
}
