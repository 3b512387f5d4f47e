// Stand-in for the PDF view library (com.github.barteksc.pdfviewer), whose renderer needs
// Android-only native code: opens the document with pdfbox-android and shows each page as a
// white sheet with the page's text (or "Pagina N" when it has none), one under the other in a
// scrolling column. Loading runs on the calling thread; listeners hear of it as with the library.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDDocumentInformation;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.io.IOException;
import java.io.InputStream;

/**
 * A configurator from fromBytes or fromAsset collects the options, and its load() first clears any
 * earlier document with recycle(), then parses the PDF with pdfbox and passes it to open(). open()
 * stacks one text view per page, attaches the scroll handle, reports the page count and jumps to
 * the default page. After that, scrolling picks the last page whose top lies at or above the
 * middle of the viewport. showPage keeps currentPage, the handle label and the page listener in
 * step. Detaching from the window closes the document.
 */
public class PDFView extends FrameLayout {
    private static final String TAG = "PDFView";
    private static final float TEXT_SIZE_SP = 12;

    private final ScrollView scrollView;
    private final LinearLayout pagesLayout;
    private Configurator configurator;
    private DefaultScrollHandle scrollHandle;
    private PDDocument document;
    private int pageCount;
    private int currentPage;
    private boolean zoomed;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
        scrollView = new ScrollView(context);
        pagesLayout = new LinearLayout(context);
        pagesLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(pagesLayout);
        addView(scrollView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        scrollView.getViewTreeObserver().addOnScrollChangedListener(this::onScrolled);
        GestureDetector gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (configurator != null && configurator.enableDoubletap) {
                    toggleZoom();
                }
                return true;
            }
        });
        scrollView.setOnTouchListener((v, event) -> {
            gestures.onTouchEvent(event);
            return configurator != null && !configurator.enableSwipe;
        });
    }

    public Configurator fromBytes(byte[] bytes) {
        return new Configurator(bytes, null);
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(null, assetName);
    }

    /** The page shown (0-based). */
    public int getCurrentPage() {
        return currentPage;
    }

    /** The open document's information dictionary (title, author, dates...), or null. */
    public PDDocumentInformation getDocumentMeta() {
        // This gives pdfbox's information dictionary, whereas the library's getDocumentMeta
        // returns its own metadata type.
        return document != null ? document.getDocumentInformation() : null;
    }

    /** Shows page (0-based), scrolling to it. */
    private void jumpTo(int page) {
        if (pageCount == 0) {
            return;
        }
        int target = Math.max(0, Math.min(page, pageCount - 1));
        scrollView.post(() -> {
            if (target < pagesLayout.getChildCount()) {
                scrollView.scrollTo(0, pagesLayout.getChildAt(target).getTop());
            }
        });
        showPage(target);
    }

    /** Closes the document and empties the view. */
    private void recycle() {
        if (document != null) {
            try {
                document.close();
            } catch (IOException e) {
                Log.w(TAG, "cannot close document", e);
            }
            document = null;
        }
        pagesLayout.removeAllViews();
        if (scrollHandle != null) {
            scrollHandle.destroyLayout(this);
            scrollHandle = null;
        }
        pageCount = 0;
        currentPage = 0;
    }

    @Override
    protected void onDetachedFromWindow() {
        recycle();
        super.onDetachedFromWindow();
    }

    private void open(Configurator config, PDDocument loaded) {
        configurator = config;
        document = loaded;
        pageCount = loaded.getNumberOfPages();
        float density = getResources().getDisplayMetrics().density;
        int padding = Math.round(16 * density);
        for (int i = 0; i < pageCount; i++) {
            TextView page = new TextView(getContext());
            page.setBackgroundColor(Color.WHITE);
            page.setTextColor(Color.BLACK);
            page.setTextSize(TypedValue.COMPLEX_UNIT_SP, zoomed ? 2 * TEXT_SIZE_SP : TEXT_SIZE_SP);
            page.getPaint().setAntiAlias(config.enableAntialiasing);
            page.setPadding(padding, padding, padding, padding);
            page.setMinHeight(Math.round(160 * density));
            page.setText(pageText(i));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = i > 0 ? Math.round(config.spacing * density) : 0;
            pagesLayout.addView(page, params);
        }
        if (config.scrollHandle != null) {
            scrollHandle = config.scrollHandle;
            scrollHandle.setupLayout(this);
        }
        if (config.onLoadCompleteListener != null) {
            config.onLoadCompleteListener.loadComplete(pageCount);
        }
        jumpTo(config.defaultPage);
    }

    private CharSequence pageText(int index) {
        StringBuilder text = new StringBuilder();
        try {
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setStartPage(index + 1);
            stripper.setEndPage(index + 1);
            text.append(stripper.getText(document).trim());
            if (configurator.annotationRendering) {
                for (PDAnnotation annotation : document.getPage(index).getAnnotations()) {
                    if (annotation.getContents() != null) {
                        text.append('\n').append(annotation.getContents());
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            text.setLength(0);
            if (configurator.onPageErrorListener != null) {
                configurator.onPageErrorListener.onPageError(index, e);
            }
        }
        return text.length() > 0 ? text : "Pagina " + (index + 1);
    }

    private void onScrolled() {
        int middle = scrollView.getScrollY() + scrollView.getHeight() / 2;
        int page = 0;
        for (int i = 0; i < pagesLayout.getChildCount(); i++) {
            if (pagesLayout.getChildAt(i).getTop() <= middle) {
                page = i;
            }
        }
        if (pageCount > 0 && page != currentPage) {
            showPage(page);
        }
    }

    private void showPage(int page) {
        currentPage = page;
        if (scrollHandle != null) {
            scrollHandle.setPageNum(page + 1);
        }
        if (configurator.onPageChangeListener != null) {
            configurator.onPageChangeListener.onPageChanged(page, pageCount);
        }
    }

    /**
     * A double tap only doubles or restores the text size of every page, where the library zooms
     * the rendered page itself.
     */
    private void toggleZoom() {
        zoomed = !zoomed;
        for (int i = 0; i < pagesLayout.getChildCount(); i++) {
            ((TextView) pagesLayout.getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    zoomed ? 2 * TEXT_SIZE_SP : TEXT_SIZE_SP);
        }
    }

    /** What to show and how; load() opens it. */
    public class Configurator {
        private final byte[] bytes;
        private final String assetName;
        private int defaultPage;
        private OnPageChangeListener onPageChangeListener;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnErrorListener onErrorListener;
        private OnPageErrorListener onPageErrorListener;
        private DefaultScrollHandle scrollHandle;
        private int spacing;
        private boolean annotationRendering;
        private boolean enableSwipe = true;
        private boolean enableDoubletap = true;
        private boolean enableAntialiasing = true;

        private Configurator(byte[] bytes, String assetName) {
            this.bytes = bytes;
            this.assetName = assetName;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            this.onPageChangeListener = listener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            this.onLoadCompleteListener = listener;
            return this;
        }

        public Configurator onError(OnErrorListener listener) {
            this.onErrorListener = listener;
            return this;
        }

        public Configurator onPageError(OnPageErrorListener listener) {
            this.onPageErrorListener = listener;
            return this;
        }

        /** Adds the annotations' texts to their pages. */
        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            this.annotationRendering = annotationRendering;
            return this;
        }

        public Configurator scrollHandle(DefaultScrollHandle scrollHandle) {
            this.scrollHandle = scrollHandle;
            return this;
        }

        /** Space between pages, in dp. */
        public Configurator spacing(int spacing) {
            this.spacing = spacing;
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            this.enableSwipe = enableSwipe;
            return this;
        }

        /** A double tap doubles the text size, another one restores it. */
        public Configurator enableDoubletap(boolean enableDoubletap) {
            this.enableDoubletap = enableDoubletap;
            return this;
        }

        public Configurator enableAntialiasing(boolean enableAntialiasing) {
            this.enableAntialiasing = enableAntialiasing;
            return this;
        }

        public void load() {
            recycle();
            PDDocument loaded;
            try {
                if (bytes != null) {
                    loaded = PDDocument.load(bytes);
                } else {
                    try (InputStream in = getContext().getAssets().open(assetName)) {
                        loaded = PDDocument.load(in);
                    }
                }
            } catch (IOException | RuntimeException e) {
                if (onErrorListener != null) {
                    onErrorListener.onError(e);
                } else {
                    Log.e(TAG, "cannot load document", e);
                }
                return;
            }
            open(this, loaded);
        }
    }
}
