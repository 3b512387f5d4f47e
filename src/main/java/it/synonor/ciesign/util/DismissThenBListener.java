/*
 * Click listener for a bottom-sheet button. It dismisses the sheet before calling the second
 * action, so anything that action shows appears with the sheet already gone.
 */
package it.synonor.ciesign.util;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Dismisses the sheet first and only then calls onSecondAction.
 */
final class DismissThenBListener implements View.OnClickListener {
    final BottomSheetDialog dialog;

    final DialogHelper.DialogActionListener listener;

    @Override
    public final void onClick(View view) {
        this.dialog.dismiss();
        this.listener.onSecondAction();
    }

    DismissThenBListener(BottomSheetDialog dialog, DialogHelper.DialogActionListener listener) {
        this.dialog = dialog;
        this.listener = listener;
    }
}
