/*
 * Click listener for DialogHelper's three-button sheet (middle button) that forwards each click to
 * the wrapped listener's onFirstAction.
 */
package it.synonor.ciesign.util;

import android.view.View;

final class ButtonAOnlyListener implements View.OnClickListener {
    final DialogHelper.DialogActionListener listener;

    @Override
    public final void onClick(View view) {
        this.listener.onFirstAction();
    }

    ButtonAOnlyListener(DialogHelper.DialogActionListener colorsListener) {
        this.listener = colorsListener;
    }
}
