/*
 * A Dexter permission listener that shows a snackbar on a given view when a permission is denied,
 * with a message and an optional action button. Instances come only from a Builder, which is
 * obtained from Builder.FACTORY with either a string or a string resource. setButtonText also
 * installs a click handler that opens this app's page in the system settings. build copies the
 * builder's fields into final fields, so later builder calls do not change a listener that is
 * already built.
 */
package it.synonor.ciesign.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.single.BasePermissionListener;

public final class SnackbarPermissionListener extends BasePermissionListener {
    @Override
    public void onPermissionDenied(PermissionDeniedResponse response) {
        super.onPermissionDenied(response);
        // Builder never assigns duration, so it arrives as 0, which is Snackbar's LENGTH_LONG.
        Snackbar snackbar = Snackbar.make(this.anchorView, this.messageText, this.duration);
        // The action is added only when both the text and the listener exist; setButtonText sets
        // the two together.
        if (this.actionText != null && this.actionListener != null) {
            snackbar.setAction(this.actionText, this.actionListener);
        }

        if (this.callback != null) {
            snackbar.addCallback(this.callback);
        }

        // White is resolved through the anchor view's context for the action text colour.
        Context context = this.anchorView.getContext();
        snackbar.setActionTextColor(ContextCompat.getColor(context, android.R.color.white));
        snackbar.show();
    }

    private SnackbarPermissionListener(View anchorView, String messageText, String actionText, View.OnClickListener actionListener, Snackbar.Callback callback, int duration) {
        this.anchorView = anchorView;
        this.messageText = messageText;
        this.actionText = actionText;
        this.actionListener = actionListener;
        this.callback = callback;
        this.duration = duration;
    }

    private final View anchorView;
    private final String messageText;
    private final String actionText;
    private final View.OnClickListener actionListener;
    private final Snackbar.Callback callback;
    private final int duration;

    /**
     * Needs a view and a message; the button and the callback are optional, and the setters return
     * this for chaining.
     */
    public static final class Builder {
        /**
         * This shared factory is the only way to get a Builder, because the constructor is
         * private.
         */
        public static final Factory FACTORY = new Factory();

        private Builder(View view, String message) {
            super();
            this.view = view;
            this.message = message;
        }

        public final Builder setCallback(Snackbar.Callback callback) {
            this.callback = callback;
            return this;
        }

        public final Builder setButtonTextResource(int buttonTextResourceId) {
            // Resolves the text through the view's context, then delegates so that the settings
            // handler is installed as well.
            String text = this.view.getContext().getString(buttonTextResourceId);
            this.setButtonText(text);
            return this;
        }

        public final Builder setButtonText(String buttonText) {
            this.buttonText = buttonText;
            // Each call replaces the previous listener, and the handler reads the view's context
            // only when clicked.
            this.buttonListener = (View.OnClickListener) (new View.OnClickListener() {
                // Opens this app's details screen in the system settings
                public final void onClick(View it) {
                    Context context = Builder.this.view.getContext();
                    // The package: scheme plus the app's own package name selects this app in the
                    // settings screen.
                    Uri uri = Uri.parse("package:" + context.getPackageName());
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri);
                    intent.addCategory("android.intent.category.DEFAULT");
                    // A new task is needed when the view's context
                    // is not an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
            return this;
        }

        public final SnackbarPermissionListener build() {
            // Unset optional fields pass as null, and onPermissionDenied skips them.
            return new SnackbarPermissionListener(view, message, buttonText, buttonListener, callback, duration);
        }

        private final View view;
        private final String message;
        private String buttonText;
        private View.OnClickListener buttonListener;
        private Snackbar.Callback callback;
        private int duration;

        public static final class Factory {
            public final Builder createFromResource(View view, int textResourceId) {
                // The string is resolved through the given view's context before the builder is
                // created.
                String text = view.getContext().getString(textResourceId);
                return this.create(view, text);
            }

            public final Builder create(View view, String text) {
                return new Builder(view,text);
            }

            private Factory() {
            }
        }
    }
}
