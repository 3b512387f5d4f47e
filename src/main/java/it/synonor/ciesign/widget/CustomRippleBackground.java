/*
 * A RelativeLayout that draws a pulsing ripple, made of several centred circle views that grow and
 * fade in staggered loops. init reads colour, stroke, radius, duration, count, scale and style
 * from XML. It then builds the circle views and one AnimatorSet holding three infinite animators
 * per circle. startRipple shows the circles and starts the set, and stopRipple ends it and hides
 * them; the running flag makes each call do nothing when already in that state. Every RippleView
 * reads the shared paint and strokeWidth fields when it draws.
 */
package it.synonor.ciesign.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import it.synonor.ciesign.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ripple.lib.attrs.RippleAttrs;

public final class CustomRippleBackground extends RelativeLayout {
    /**
     * Used both to size each circle's box and to inset the drawn radius; it is forced to 0 for the
     * fill style.
     */
    private float strokeWidth;

    private static final int RIPPLE_COUNT = 6;
    private static final int ANIMATION_DURATION = 3000;
    private static final float MAX_SCALE = 6.0F;
    private static final int STYLE_FILL = 0;

    private Paint paint;
    /**
     * Set only after the set has started or stopped, so repeated start or stop calls do nothing.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private AnimatorSet animatorSet;
    /**
     * RippleView children in creation order, cast back to RippleView when iterated.
     */
    private final ArrayList rippleViews = new ArrayList();

    public final boolean isRunning() {
        return this.running.get();
    }

    public final void startRipple() {
        // Relies on init having built animatorSet, which init does only outside edit mode.
        if (!this.isRunning()) {
            for (RippleView rippleView : (Iterable<? extends RippleView>) this.rippleViews) {
                rippleView.setVisibility(View.VISIBLE);
            }
            animatorSet.start();
            this.running.set(true);
        }
    }

    public final void stopRipple() {
        if (this.isRunning()) {
            // Listeners are removed first so that end() and cancel() notify nobody.
            this.animatorSet.removeAllListeners();
            this.animatorSet.end();
            this.animatorSet.cancel();
            this.clearAnimation();
            for (RippleView rippleView : (Iterable<? extends RippleView>) this.rippleViews) {
                // GONE also takes the circles out of layout; startRipple makes them VISIBLE again.
                rippleView.setVisibility(View.GONE);
            }
            this.running.set(false);
        }
    }

    public CustomRippleBackground(Context context, AttributeSet attrs) {
        super(context,attrs);
        this.init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (this.isInEditMode()) {
            return;
        }

        if (attrs == null) {
            String message = "Attributes should be provided to this view,".toString();
            throw new IllegalArgumentException(message);
        }

        // The indices below are positions within RippleAttrs.rippleBackground, and each one falls
        // back to a resource or constant default.
        TypedArray a = context.obtainStyledAttributes(attrs, RippleAttrs.rippleBackground);

        int rippleColor = a.getColor(0, ContextCompat.getColor(context, R.color.rippelColor));
        strokeWidth = a.getDimension(5, this.getResources().getDimension(R.dimen.rippleStrokeWidth));
        float radius = a.getDimension(2, this.getResources().getDimension(R.dimen.rippleRadius));
        int duration = a.getInt(1, ANIMATION_DURATION);
        int rippleCount = a.getInt(3, RIPPLE_COUNT);
        float scale = a.getFloat(4, MAX_SCALE);
        int type = a.getInt(6, STYLE_FILL);
        a.recycle();
        // Each circle starts this much later than the previous one, which spreads them evenly over
        // one cycle: 3000 ms over 6 ripples gives 500 ms steps. A ripple count of 0 throws
        // ArithmeticException here.
        final int rippleDelay = duration / rippleCount;

        paint = new Paint();
        paint.setAntiAlias(true);
        // The fill style draws solid discs, so no stroke inset is needed; any other type draws
        // outlines.
        if (type == STYLE_FILL) {
            strokeWidth = 0.0F;
            paint.setStyle(Paint.Style.FILL);
        } else {
            paint.setStyle(Paint.Style.STROKE);
        }

        paint.setColor(rippleColor);
        // The box is the diameter plus the stroke on both sides: radius 64 and stroke 2 give a
        // 132-pixel square, and the int cast truncates.
        RelativeLayout.LayoutParams rippleParams = new RelativeLayout.LayoutParams(
                (int) (2 * (radius + strokeWidth)),
                (int) (2 * (radius + strokeWidth))
        );
        // -1 is RelativeLayout.TRUE, so every circle sits at the parent's centre.
        rippleParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

        animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());

        List<Animator> animatorList = new ArrayList<>();

        for(int i = 0; i < rippleCount; ++i) {
            RippleView rippleview = new RippleView(getContext());
            this.addView((View) rippleview, rippleParams);
            this.rippleViews.add(rippleview);
            // "ScaleX", "ScaleY" and "Alpha" resolve to the view's setScaleX, setScaleY and
            // setAlpha.
            ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(rippleview, "ScaleX", new float[]{
                    1.0F,
                    scale});
            scaleXAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            scaleXAnimator.setRepeatMode(ObjectAnimator.RESTART);
            // Circle i waits i * rippleDelay before its first run only; RESTART then loops it back
            // to back, keeping the stagger.
            scaleXAnimator.setStartDelay((long) (i * rippleDelay));
            scaleXAnimator.setDuration((long) duration);
            animatorList.add(scaleXAnimator);
            ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(rippleview, "ScaleY", new float[]{
                    1.0F,
                    scale});
            scaleYAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            scaleYAnimator.setRepeatMode(ObjectAnimator.RESTART);
            scaleYAnimator.setStartDelay((long) (i * rippleDelay));
            scaleYAnimator.setDuration((long) duration);
            animatorList.add(scaleYAnimator);
            // Fading to transparent while scaling up makes each ring vanish as it reaches full
            // size.
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(rippleview, "Alpha", new float[]{
                    1.0F,
                    0.0F});
            alphaAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            alphaAnimator.setRepeatMode(ObjectAnimator.RESTART);
            alphaAnimator.setStartDelay((long) (i * rippleDelay));
            alphaAnimator.setDuration((long) duration);
            animatorList.add(alphaAnimator);
        }

        // All animators live in one set, so start, end and cancel act on every circle at once.
        this.animatorSet.playTogether(animatorList);
    }

    private final class RippleView extends View {
        @Override
        protected void onDraw(Canvas canvas) {
            // The halving is integer division before the cast, so odd sizes round down, and the
            // centre assumes a square box.
            float center = (float) (Math.min(getWidth(), getHeight()) / 2);
            // Pulling the radius in by strokeWidth keeps a stroked outline inside the view's
            // bounds.
            float radius = center - strokeWidth;
            canvas.drawCircle(center, center, radius, paint);
        }

        public RippleView(Context context) {
            super(context);
            // Circles start hidden, so nothing shows until startRipple.
            this.setVisibility(View.INVISIBLE);
        }
    }
}
