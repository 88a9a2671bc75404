/*
 * Builds one AlertDialog in the constructor from the activity, title resource, items and
 * preselected row; show() displays that same instance each time it is called.
 */
package com.xiaomi.xshare.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A titled dialog of single-choice items. Picking an item hands it to the command and closes the
 * dialog.
 */
public class SingleChoiceDialog {
    public interface ICheckedCommond {
        void excute(CharSequence[] items, int checkedItem);
    }

    private final AlertDialog mDialog;

    /**
     * checkedItem is the row marked as chosen at first, or -1 for none.
     */
    public SingleChoiceDialog(final CharSequence[] items, final ICheckedCommond cmd,
            Activity activity, int checkedItem, int titleResId) {
        mDialog = new AlertDialog.Builder(activity)
                .setTitle(titleResId)
                .setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The command receives the whole array and the tapped index rather than
                        // the item itself, and it runs before the dialog is dismissed.
                        cmd.excute(items, which);
                        dialog.dismiss();
                    }
                }).create();
    }

    public void show() {
        mDialog.show();
    }
}
