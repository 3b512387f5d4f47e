/*
 * Builds and shows the app's dialogs: bottom sheets with one, two or three buttons from a shared
 * layout, plus CancelDialog fragments for remove and enable-NFC prompts. Each sheet method
 * inflates bottom_sheet_dialog_layout, fills the title, an HTML subtitle and the button labels,
 * hides unused buttons, and sends clicks to a DialogActionListener through the small Button*
 * listener classes. Nothing is shown when the context is null. The CancelDialog methods take their
 * labels from string resources read through the application context and hand the caller's listener
 * to the fragment.
 */
package it.synonor.ciesign.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import it.synonor.ciesign.CieSignApplication;
import it.synonor.ciesign.R;
import it.synonor.ciesign.widget.dialog.CancelDialog;

public final class DialogHelper {

    // Singleton
    public static final DialogHelper instance = new DialogHelper();

    private DialogHelper() {
        //empty
    }

    /**
     * Callbacks for sheet buttons; which button fires which action depends on the show method
     * used.
     */
    public interface DialogActionListener {
        void onFirstAction();

        void onSecondAction();

        void onThirdAction();
    }

    /**
     * One-button sheet: the caller's button1 text goes on the bottom view (button3), and the other
     * two buttons are hidden.
     */
    public final void showOneButtonSheet(Context context, String button1, String title, String subtitle, DialogActionListener listener) {
        if (context != null) {

            final BottomSheetDialog dialog = new BottomSheetDialog(context);
            // The sheet can't be dismissed by back or an outside tap, so the user has to press a
            // button to leave.
            dialog.setCancelable(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Must run before the findViewById calls below, or they find no views.
            dialog.setContentView(R.layout.bottom_sheet_dialog_layout);
            if (dialog.getWindow() != null) {
                Window window = dialog.getWindow();
                // Stretches the sheet to full screen width and lets its height follow the content.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // Each view may be null if the layout lacks the id, so every use below is
            // null-checked.
            TextView tvTitle = dialog.findViewById(R.id.title);
            TextView tvSubtitle = dialog.findViewById(R.id.subtitle);
            TextView item1 = dialog.findViewById(R.id.button1);
            TextView item2 = dialog.findViewById(R.id.button2);
            TextView item3 = dialog.findViewById(R.id.button3);


            if (tvTitle != null) {
                tvTitle.setText(title);
                tvTitle.setVisibility(View.VISIBLE);
            }
            if (tvSubtitle != null) {
                // Subtitle text is parsed as HTML, so markup such as bold tags is rendered rather
                // than shown literally.
                tvSubtitle.setText(HtmlUtils.instance.fromHtml(subtitle));
                tvSubtitle.setVisibility(View.VISIBLE);
            }

            if (item3 != null) {
                item3.setText(button1);
                // The only button here gets a listener that is also given the dialog.
                item3.setOnClickListener(new DismissThenBListener(dialog, listener));
            }
            // Unused buttons are set to GONE, not INVISIBLE, so they leave no empty space in the
            // sheet.
            if (item1 != null) item1.setVisibility(View.GONE);
            if (item2 != null) item2.setVisibility(View.GONE);

            dialog.show();
        }

    }

    /**
     * Two-button sheet: button1 is placed on the bottom view (button3) and calls onFirstAction,
     * and button2 on the middle view (button2) calls onSecondAction. The top view is hidden, and
     * onThirdAction is never fired.
     */
    public final void showTwoButtonSheet(Context context, String button1, String button2, String title, String subtitle, DialogActionListener listener) {
        if (context != null) {

            final BottomSheetDialog dialog = new BottomSheetDialog(context);
            dialog.setCancelable(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.bottom_sheet_dialog_layout);
            if (dialog.getWindow() != null) {
                Window window = dialog.getWindow();
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            TextView tvTitle = dialog.findViewById(R.id.title);
            TextView tvSubtitle = dialog.findViewById(R.id.subtitle);
            TextView item1 = dialog.findViewById(R.id.button1);
            TextView item2 = dialog.findViewById(R.id.button2);
            TextView item3 = dialog.findViewById(R.id.button3);


            if (tvTitle != null) {
                tvTitle.setText(title);
                tvTitle.setVisibility(View.VISIBLE);
            }
            if (tvSubtitle != null) {
                tvSubtitle.setText(HtmlUtils.instance.fromHtml(subtitle));
                tvSubtitle.setVisibility(View.VISIBLE);
            }
            if (item3 != null) {
                item3.setText(button1);
            }

            if (item2 != null) {
                item2.setText(button2);
            }

            if (item1 != null) item1.setVisibility(View.GONE);

            if (item2 != null) {
                // These listeners hold only the action listener, not the dialog.
                item2.setOnClickListener(new ButtonBListener(listener));
            }
            if (item3 != null) {
                item3.setOnClickListener(new ButtonAListener(listener));
            }
            dialog.show();
        }
    }

    /**
     * Three-button sheet with a different mapping: the top view shows button1 and calls
     * onSecondAction, the middle shows button2 and calls onFirstAction, and the bottom shows
     * button3 and calls onThirdAction. For example, a tap on the button2 label reaches
     * onFirstAction.
     */
    public final void showThreeButtonSheet(Context context, String button1, String button2, String button3, String title, String subtitle, DialogActionListener listener) {
        if (context != null) {

            final BottomSheetDialog dialog = new BottomSheetDialog(context);
            dialog.setCancelable(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.bottom_sheet_dialog_layout);
            if (dialog.getWindow() != null) {
                Window window = dialog.getWindow();
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            TextView tvTitle = dialog.findViewById(R.id.title);
            TextView tvSubtitle = dialog.findViewById(R.id.subtitle);
            TextView item1 = dialog.findViewById(R.id.button1);
            TextView item2 = dialog.findViewById(R.id.button2);
            TextView item3 = dialog.findViewById(R.id.button3);


            if (tvTitle != null) {
                tvTitle.setText(title);
                tvTitle.setVisibility(View.VISIBLE);
            }
            if (tvSubtitle != null) {
                tvSubtitle.setText(HtmlUtils.instance.fromHtml(subtitle));
                tvSubtitle.setVisibility(View.VISIBLE);
            }
            if (item1 != null) {
                item1.setText(button1);
            }

            if (item2 != null) {
                item2.setText(button2);
            }
            if (item3 != null) {
                item3.setText(button3);
            }


            if (item1 != null) {
                item1.setOnClickListener(new ButtonBOnlyListener(listener));
            }
            if (item2 != null) {
                item2.setOnClickListener(new ButtonAOnlyListener(listener));
            }
            if (item3 != null) {
                item3.setOnClickListener(new ButtonCListener(listener));
            }

            dialog.show();
        }

    }

    /**
     * Shows a CancelDialog with the caller's text and subtitle, using the localized "rimuovi" and
     * "annulla" strings as its two button labels.
     */
    public final void showRemoveDialog(FragmentManager fragmentManager, String text, String subtitle, CancelDialog.Listener positiveClick) {
        CancelDialog.Companion companion = CancelDialog.Companion;
        String string = CieSignApplication.Companion.getContext().getResources().getString(R.string.rimuovi);
        String string2 = CieSignApplication.Companion.getContext().getResources().getString(R.string.annulla);
        CancelDialog newInstances = companion.newInstance(text, subtitle, string, string2);
        newInstances.setListener(positiveClick);
        // The companion's TAG lets the FragmentManager identify the fragment.
        newInstances.show(fragmentManager, companion.getTAG());
    }

    /**
     * Shows a CancelDialog asking the user to turn on NFC, with every label taken from string
     * resources.
     */
    public final void showEnableNfcDialog(FragmentManager fragmentManager, CancelDialog.Listener cancelDialogListener) {
        CancelDialog.Companion companion = CancelDialog.Companion;
        String string = CieSignApplication.Companion.getContext().getString(R.string.abilita_nfc_title);
        String string2 = CieSignApplication.Companion.getContext().getResources().getString(R.string.abilita_nfc_subtitle);
        String string3 = CieSignApplication.Companion.getContext().getResources().getString(R.string.abilita_nfc);
        String string4 = CieSignApplication.Companion.getContext().getResources().getString(R.string.annulla);
        CancelDialog newInstances = companion.newInstance(string, string2, string3, string4);
        newInstances.setListener(cancelDialogListener);
        newInstances.show(fragmentManager, companion.getTAG());
    }

}
