/*
 * Shared, stateless click listener that ignores every click; one INSTANCE serves all callers.
 */
package it.synonor.ciesign.settings;

import android.view.View;

final class NoOpClickListener implements View.OnClickListener {
    public static final NoOpClickListener INSTANCE = new NoOpClickListener();

    @Override
    public final void onClick(View view) {
    }
}
