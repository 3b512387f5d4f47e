/*
 * Click listener for DialogHelper's three-button sheet (top button) that forwards each click to
 * the wrapped listener's onSecondAction.
 */
package it.synonor.ciesign.util;

import android.view.View;

final class ButtonBOnlyListener implements View.OnClickListener {
    final DialogHelper.DialogActionListener listener;

    @Override
    public final void onClick(View view) {
        this.listener.onSecondAction();
    }

    ButtonBOnlyListener(DialogHelper.DialogActionListener colorsListener) {
        this.listener = colorsListener;
    }
}
