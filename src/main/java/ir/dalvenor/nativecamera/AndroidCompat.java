/*
 * Static helpers for platform checks: a permission test against this process's pid and uid, and a
 * document-tree URI test that uses DocumentsContract on API 24 and later and matches the path
 * shape by hand on older releases.
 */
package ir.dalvenor.nativecamera;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.DocumentsContract;

import java.util.List;

final class AndroidCompat {
    private AndroidCompat() {}

    static boolean permission(Context context, String permission) {
        return context.checkPermission(
                permission, Process.myPid(), Process.myUid()
        ) == PackageManager.PERMISSION_GRANTED;
    }

    static boolean isTreeUri(Uri uri) {
        // Only content URIs that have an authority can be trees; null or other schemes return
        // false before any platform call.
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return false;
        }
        if (uri.getAuthority() == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 24) {
            return DocumentsContract.isTreeUri(uri);
        }
        // Before API 24 the path must have at least two segments, the first exactly "tree" and the
        // second non-empty.
        List<String> segments = uri.getPathSegments();
        return segments.size() >= 2
                && "tree".equals(segments.get(0))
                && !segments.get(1).isEmpty();
    }

}
