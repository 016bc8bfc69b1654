/*
 * Static helpers that build Material alert dialogs and give shown dialogs a fixed width of 300 dp,
 * with an optional fixed height.
 */
package com.jalnerex.libcommon.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.jalnerex.libcommon.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class DialogUtils {
    private DialogUtils() {

    }

    /**
     * Forces the dialog to a fixed width, so that its size does not
     * change with the content of the dialog.
     */
    public static void forceAstDialogLayout(Dialog dialog) {
        forceAstDialogLayout(dialog, -1);
    }


    /**
     * Converts 300 dp, and heightDp when it is zero or more, to pixels using the display metrics,
     * truncating to int. It then applies them to the window. A negative heightDp keeps the height
     * from the current window attributes. Example at density 2.0: width 600 px, and heightDp 420
     * gives 840 px.
     */
    public static void forceAstDialogLayout(Dialog dialog, int heightDp) {
        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Copied so that a negative heightDp reuses the window's existing height.
        layoutParams.copyFrom(window.getAttributes());

        DisplayMetrics dm = dialog.getContext().getResources().getDisplayMetrics();
        int widthPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                300, dm);
        int heightPixels = layoutParams.height;

        if (heightDp >= 0) {
            heightPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    heightDp, dm);
        }
        window.setLayout(widthPixels, heightPixels);
    }

    public static AlertDialog.Builder newAlertDialogBuilder(Activity activity) {
        // The show() override fixes the width right after each dialog from this builder is shown.
        return new MaterialAlertDialogBuilder(activity) {
            @Override
            public AlertDialog show() {
                AlertDialog dialog = super.show();
                forceAstDialogLayout(dialog);
                return dialog;
            }
        };
    }

    public static Dialog showProgressDialog(Activity activity, @StringRes int textResId) {
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.operation_progress)
                .setView(R.layout.progress_dialog_view)
                .setCancelable(false)
                .show();
        // Looked up after show(), on the dialog holding the inflated progress view.
        TextView progressText = dialog.findViewById(R.id.progress_dialog_text);
        progressText.setText(textResId);
        // 420 dp tall, unlike the single-argument form, which keeps the window's height.
        forceAstDialogLayout(dialog, 420);
        return dialog;
    }
}
