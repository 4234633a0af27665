/*
 * Gathers the string ids used by the permission request dialog's allow, open settings and cancel
 * buttons.
 */
package permissionres;

import com.galvolix.videotogif.R;

/**
 * String ids of the permissions request dialogs.
 */
public final class Strings {

    public static final int allow = R.string.perm_request_allow;
    public static final int settings = R.string.perm_request_settings;
    public static final int cancel = R.string.cancel;

    private Strings() {
    }
}
