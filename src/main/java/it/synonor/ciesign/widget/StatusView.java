/*
 * A vertical LinearLayout that inflates its status layout into itself and shows one of several
 * states by switching a background colour and an icon. Every show method updates the same two
 * child views. Those views come from a lazily built id-to-view cache, so repeated state changes
 * skip fresh lookups. There is no stored state beyond the views themselves, so the last show call
 * decides what is displayed.
 */
package it.synonor.ciesign.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import it.synonor.ciesign.R;
import it.synonor.ciesign.ViewIds;

import java.util.HashMap;

public final class StatusView extends LinearLayout {
    public StatusView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(attrs, 0);
    }

    private void initView(AttributeSet attrs, int defStyle){
        // With attachToRoot true, this view becomes the parent of the inflated children, so the
        // ids used below resolve inside it.
        LayoutInflater.from(getContext()).inflate(R.layout.cie_status_view, this, true);

        this.setOrientation(VERTICAL);
    }

    /**
     * The grey background marks the fingerprint-off and orange signature-off states;
     * showSignatureOff uses white instead.
     */
    public final void showFingerprintOff() {
        findCachedViewById(ViewIds.statusBackground).setBackgroundResource(R.color.grey);
        ((ImageView) findCachedViewById(ViewIds.statusIcon)).setImageResource(R.drawable.ic_fingerprint_off_or);
    }

    public final void showFingerprintOn() {
        findCachedViewById(ViewIds.statusBackground).setBackgroundResource(R.color.totalWhiteColor);
        ((ImageView) findCachedViewById(ViewIds.statusIcon)).setImageResource(R.drawable.ic_fingerprint_on);
    }

    public final void showCieOn() {
        findCachedViewById(ViewIds.statusBackground).setBackgroundResource(R.color.totalWhiteColor);
        ((ImageView) findCachedViewById(ViewIds.statusIcon)).setImageResource(R.drawable.cie_on_new);
    }

    public final void showSignatureOffOrange() {
        findCachedViewById(ViewIds.statusBackground).setBackgroundResource(R.color.grey);
        ((ImageView) findCachedViewById(ViewIds.statusIcon)).setImageResource(R.drawable.signature_off_orange);
    }

    public final void showSignatureOff() {
        findCachedViewById(ViewIds.statusBackground).setBackgroundResource(R.color.totalWhiteColor);
        ((ImageView) findCachedViewById(ViewIds.statusIcon)).setImageResource(R.drawable.signature_off);
    }

    /**
     * Maps boxed Integer ids to views, and is created on the first lookup.
     */
    private HashMap cachedViews;

    // Looks a view up by id once and caches it
    public View findCachedViewById(int id) {
        if (this.cachedViews == null) {
            this.cachedViews = new HashMap();
        }

        View view = (View) this.cachedViews.get(id);
        // A null result is stored too, but a null is treated as a miss, so that id is looked up
        // again on the next call.
        if (view == null) {
            view = this.findViewById(id);
            // Once cached, the same view is returned even if a child with that id is later
            // replaced.
            this.cachedViews.put(id, view);
        }

        return view;
    }
}
