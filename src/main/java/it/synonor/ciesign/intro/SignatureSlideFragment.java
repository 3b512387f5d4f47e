/*
 * Intro slide that greets the holder by the name read from KeystorePinStore and shows the
 * signature image stored in the cache file from CacheFiles. The edit button opens the signature
 * editor. Since onResume reloads both the name and the bitmap, edits made there appear when the
 * user comes back. The signature ImageView is reached through findCachedViewById, whose cache is
 * emptied in onDestroyView so a recreated view is never served stale views. canMoveFurther always
 * returns true.
 */
package it.synonor.ciesign.intro;

import agency.tango.materialintroscreen.SlideFragment;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import it.synonor.ciesign.CacheFiles;
import it.synonor.ciesign.R;
import it.synonor.ciesign.ViewIds;
import it.synonor.ciesign.navigation.HelpNavigator;
import it.synonor.ciesign.util.KeystorePinStore;

import java.io.File;
import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class SignatureSlideFragment extends SlideFragment {
    private Button editSignatureButton;
    /**
     * Boxed view ids mapped to views inside the current root view; filled lazily and cleared
     * whenever the view is destroyed.
     */
    private HashMap viewCache;

    @Override
    public void onResume() {
        super.onResume();

        KeystorePinStore.Companion factory = KeystorePinStore.Companion;
        Activity activity = requireActivity();
        Intrinsics.checkNotNullExpressionValue(activity, "requireActivity()");
        Application application = activity.getApplication();
        Intrinsics.checkNotNullExpressionValue(application, "requireActivity().application");
        // The name is read through the application context and inserted into the greeting as is.
        String userName = factory.readHolderNameOrEmpty(application);
        TextView titleTV = titleTextView;
        titleTV.setText(R.string.titoloSlide5);
        TextView descriptionTV = descriptionTextView;
        Intrinsics.checkNotNullExpressionValue(descriptionTV, "descriptionTextView");
        descriptionTV.setText("Ciao "+userName+"! Abbiamo creato questa firma per te.\nSe vuoi modificarla a mano, clicca qui sotto!"+"\n Altrimenti puoi iniziare ad utilizzare CieSign.");

        androidx.fragment.app.FragmentActivity fragmentActivity = requireActivity();
        Intrinsics.checkNotNullExpressionValue(fragmentActivity, "requireActivity()");
        File file = CacheFiles.getSignatureFile(fragmentActivity);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // ARGB_8888 keeps full colour and alpha. decodeFile returns null when the file is missing
        // or cannot be decoded, and setImageBitmap(null) then leaves the ImageView empty.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // findCachedViewById needs getView, which exists by onResume because onCreateView returned
        // a view.
        ImageView signatureImage = (ImageView)this.findCachedViewById(ViewIds.signatureImage);
        signatureImage.setImageBitmap(bitmap);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public int backgroundColor() {
        return R.color.totalWhiteColor;
    }

    @Override
    public int buttonsColor() {
        return R.color.primaryColor;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View view = inflater.inflate(R.layout.fragment_slide_digital_signature, container, false);
        titleTextView = (TextView)view.findViewById(R.id.txt_title_slide);
        descriptionTextView = (TextView)view.findViewById(R.id.txt_description_slide);
        editSignatureButton = view.findViewById(R.id.activate_nfc);
        // Forced visible here, unlike the NFC and registration slides, which toggle the same id in
        // onResume.
        editSignatureButton.setVisibility(View.VISIBLE);
        editSignatureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                androidx.fragment.app.FragmentActivity hostActivity = getActivity();
                // A detached fragment has no activity, so the tap is ignored.
                if (hostActivity != null) {
                    HelpNavigator.openSignatureEditor(hostActivity);
                }

            }
        });
        return view;
    }

    @Override
    public boolean canMoveFurther() {
        return true;
    }

    public void clearViewCache() {
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing after the view is destroyed keeps a stale ImageView from the old hierarchy from
        // being returned when the view is created again, for example after returning to this page.
        this.clearViewCache();
    }

    // Looks up a view inside the fragment's root view and caches it
    public View findCachedViewById(int id) {
        // Returns null without caching when the fragment has no root view yet or any more. A found
        // view, or a null from findViewById, is stored; a stored null counts as a miss and is
        // searched again.
        if (this.viewCache == null) {
            HashMap cache = new HashMap();
            this.viewCache = cache;
        }

        View view = (View)this.viewCache.get(id);
        if (view == null) {
            View rootView = getView();
            if (rootView == null) {
                return null;
            }

            view = rootView.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }
}
