/*
 * Collects the string ids the file delete screen shows: the confirmation, the delete and cancel
 * actions, the tree access prompt and its action, and the deleting and deleted states.
 */
package resources;

import com.galvolix.videotogif.R;

/**
 * String ids of the file delete screen.
 */
public final class Strings {

    public static final int confirmDeleteMessage = R.string.delete_file_confirm_message;
    public static final int deleteAction = R.string.delete_file_action;
    public static final int cancelAction = R.string.cancel;
    public static final int treeAccessMessage = R.string.delete_file_tree_access_message;
    public static final int treeAccessAction = R.string.delete_file_tree_access_action;
    public static final int deletedMessage = R.string.delete_file_deleted;
    public static final int deletingMessage = R.string.delete_file_deleting;

    private Strings() {
    }
}
