/*
 * Help screen with three tap actions. The email icon opens a mail app with a mailto: address, the
 * phone icon asks for CALL_PHONE through Dexter and places a call once it is granted, and the PDF
 * label opens PDFBasicActivity. Views are fetched through findCachedViewById, which memoizes
 * lookups in a lazily created map, so setContentView has to run before the first lookup. The
 * action bar shows an up/home affordance.
 */
package it.synonor.ciesign.help;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.single.BasePermissionListener;
import com.karumi.dexter.listener.single.CompositePermissionListener;

import it.synonor.ciesign.R;
import it.synonor.ciesign.ViewIds;
import it.synonor.ciesign.pdf.PDFBasicActivity;
import it.synonor.ciesign.widget.CustomTextView;
import it.synonor.ciesign.widget.SnackbarPermissionListener;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class HelpActivity extends AppCompatActivity {
    /**
     * Maps boxed view ids to views found in the content view; created on the first lookup.
     */
    private HashMap viewCache;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_activity);

        ImageView emailSupportIV = (ImageView) findCachedViewById(ViewIds.emailSupport);
        emailSupportIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // ACTION_SENDTO with a mailto: URI is handled only by apps that can send email;
                // without one the tap does nothing.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

                // The mailto: scheme limits matching to email apps, and the address becomes the
                // recipient.
                emailIntent.setData(Uri.parse("mailto:support@help.example"));

                try {
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });

        ImageView callSupportIV = (ImageView) findCachedViewById(ViewIds.callSupport);
        callSupportIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                SnackbarPermissionListener.Builder.Factory factory = SnackbarPermissionListener.Builder.FACTORY;
                ScrollView container = (ScrollView) findCachedViewById(ViewIds.container);
                Intrinsics.checkNotNullExpressionValue(container, "container");
                // Builds the snackbar listener on the scroll container, with the phone_permission
                // text and an action_settings button label.
                SnackbarPermissionListener.Builder builder = factory.createFromResource(container, R.string.phone_permission);
                builder.setButtonTextResource(R.string.action_settings);
                // No-op snackbar callback
                builder.setCallback(new Snackbar.Callback() {
                });
                SnackbarPermissionListener snackbarListener = builder.build();
                // The composite forwards each permission result to both listeners: the snackbar
                // listener and the one below, which only acts on a grant.
                CompositePermissionListener compositeListener = new CompositePermissionListener(snackbarListener, new BasePermissionListener() {
                    @Override
                    @SuppressLint({"MissingPermission"})
                    public void onPermissionGranted(PermissionGrantedResponse permission) {
                        super.onPermissionGranted(permission);
                        // ACTION_CALL dials at once with no confirmation screen and needs
                        // CALL_PHONE, so it runs only inside the grant callback. The lint
                        // suppression covers a permission check that lint cannot see.
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:800555010"));
                        startActivity(callIntent);
                    }
                });
                // Dexter asks the user at runtime if the permission is not yet held, then reports
                // the result to the composite listener.
                Dexter.withContext(HelpActivity.this).withPermission("android.permission.CALL_PHONE").withListener(compositeListener).check();
            }
        });

        CustomTextView pdfShowTV = (CustomTextView) findCachedViewById(ViewIds.pdfShow);
        pdfShowTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                Intent intent = new Intent(HelpActivity.this, PDFBasicActivity.class);
                startActivity(intent);
            }
        });

        // Both not-null checks require the activity theme to provide a support action bar;
        // otherwise onCreate fails here.
        ActionBar actionBar = getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar = getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        actionBar.setDisplayShowHomeEnabled(true);
    }

    // Looks up a view by id once and caches it
    public View findCachedViewById(int id) {
        // Ids are autoboxed to Integer keys. A missing or null entry triggers a fresh
        // findViewById, and the result is stored even when null, so a view absent from the layout
        // is searched again on every call.
        if (viewCache == null) {
            HashMap cache = new HashMap();
            viewCache = cache;
        }

        HashMap cache = viewCache;
        View view = (View) cache.get(id);

        if (view == null) {
            view = findViewById(id);
            cache.put(id, view);
        }

        return view;
    }
}
