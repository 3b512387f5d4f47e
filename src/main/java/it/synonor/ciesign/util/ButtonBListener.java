/*
 * Click listener for DialogHelper's two-button sheet that forwards any click on its view to the
 * wrapped listener's onSecondAction.
 */
package it.synonor.ciesign.util;

import android.view.View;

final class ButtonBListener implements View.OnClickListener {
    final DialogHelper.DialogActionListener listener;

    @Override
    public final void onClick(View view) {
        this.listener.onSecondAction();
    }

    ButtonBListener(DialogHelper.DialogActionListener colorsListener) {
        this.listener = colorsListener;
    }
}
