/*
 * Click listener for DialogHelper's three-button sheet (bottom button) that forwards each click to
 * the wrapped listener's onThirdAction.
 */
package it.synonor.ciesign.util;

import android.view.View;

final class ButtonCListener implements View.OnClickListener {
    final DialogHelper.DialogActionListener listener;

    @Override
    public final void onClick(View view) {
        this.listener.onThirdAction();
    }

    ButtonCListener(DialogHelper.DialogActionListener colorsListener) {
        this.listener = colorsListener;
    }
}
