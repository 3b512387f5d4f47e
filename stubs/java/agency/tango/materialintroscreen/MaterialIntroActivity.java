// Stand-in for the intro-screen library (agency.tango.materialintroscreen), not to be had here:
// an activity that shows its slides one at a time under a toolbar, with "back" and "next" buttons.
// "next" will not pass a slide whose canMoveFurther() is false (its message shows as a Toast);
// "next" on the last slide calls onLastSlidePassed().
package agency.tango.materialintroscreen;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import agency.tango.materialintroscreen.animations.ViewTranslationWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * In this stub, slides change only through the two buttons and onSlidePermissionsGranted, each
 * swapping fragments in one FrameLayout; the library's own activity holds its slides in a
 * swipeable ViewPager.
 */
public class MaterialIntroActivity extends AppCompatActivity {
    /** Fixed ids, so that slide fragments restored after a re-creation find their container. */
    private static final int SLIDE_CONTAINER_ID = android.R.id.tabcontent;
    private static final int NEXT_BUTTON_ID = android.R.id.button1;
    private static final int BACK_BUTTON_ID = android.R.id.button2;
    private static final String STATE_POSITION = "materialintroscreen:position";

    private final List<SlideFragment> slides = new ArrayList<>();
    private LinearLayout rootView;
    private Button backButton;
    private Button nextButton;
    private ViewTranslationWrapper backButtonTranslationWrapper;
    private int position;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = new LinearLayout(this);
        rootView.setOrientation(LinearLayout.VERTICAL);

        Toolbar toolbar = new Toolbar(this);
        toolbar.setId(R.id.toolbar);
        rootView.addView(toolbar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout container = new FrameLayout(this);
        container.setId(SLIDE_CONTAINER_ID);
        rootView.addView(container, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        backButton = new Button(this, null, android.R.attr.borderlessButtonStyle);
        backButton.setId(BACK_BUTTON_ID);
        backButton.setText("Indietro");
        backButton.setVisibility(View.INVISIBLE);
        backButton.setOnClickListener(v -> moveBack());
        nextButton = new Button(this, null, android.R.attr.borderlessButtonStyle);
        nextButton.setId(NEXT_BUTTON_ID);
        nextButton.setText("Avanti");
        nextButton.setOnClickListener(v -> moveForward());
        buttons.addView(backButton);
        buttons.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1f));
        buttons.addView(nextButton);
        rootView.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        backButtonTranslationWrapper = new ViewTranslationWrapper(backButton);
        setContentView(rootView);
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt(STATE_POSITION);
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Subclasses add their slides in onCreate, after super.onCreate: show one now.
        if (!slides.isEmpty()) {
            showSlide(Math.min(position, slides.size() - 1));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_POSITION, position);
    }

    public void addSlide(SlideFragment slide) {
        slides.add(slide);
    }

    public ViewTranslationWrapper getBackButtonTranslationWrapper() {
        return backButtonTranslationWrapper;
    }

    /** Called when "next" is pressed on the last slide. */
    public void onLastSlidePassed() {
    }

    /** A slide tells that its permissions are granted: when it is the current one, move on. */
    public void onSlidePermissionsGranted(SlideFragment slide) {
        if (slides.indexOf(slide) == position) {
            moveForward();
        }
    }

    private void moveForward() {
        if (slides.isEmpty()) {
            onLastSlidePassed();
            return;
        }
        SlideFragment slide = slides.get(position);
        if (!slide.canMoveFurther()) {
            slide.askForPermissions();
            Toast.makeText(this, slide.cantMoveFurtherErrorMessage(), Toast.LENGTH_SHORT).show();
        } else if (position == slides.size() - 1) {
            onLastSlidePassed();
        } else {
            showSlide(position + 1);
        }
    }

    private void moveBack() {
        if (position > 0) {
            showSlide(position - 1);
        }
    }

    /** Shows slide index (others hidden, kept with their state) and sets colours and buttons. */
    private void showSlide(int index) {
        position = index;
        SlideFragment slide = slides.get(index);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment.getId() != SLIDE_CONTAINER_ID || fragment == slide) {
                continue;
            }
            if (slides.contains(fragment)) {
                transaction.hide(fragment);
            } else {
                transaction.remove(fragment); // restored from an earlier instance
            }
        }
        if (slide.isAdded()) {
            transaction.show(slide);
        } else {
            transaction.add(SLIDE_CONTAINER_ID, slide);
        }
        transaction.commitNow();

        if (slide.backgroundColor() != 0) {
            rootView.setBackgroundColor(ContextCompat.getColor(this, slide.backgroundColor()));
        }
        if (slide.buttonsColor() != 0) {
            int buttonsColor = ContextCompat.getColor(this, slide.buttonsColor());
            backButton.setTextColor(buttonsColor);
            nextButton.setTextColor(buttonsColor);
        }
        nextButton.setText(index == slides.size() - 1 ? "Fine" : "Avanti");
        if (index == 0) {
            backButton.setVisibility(View.INVISIBLE);
        } else if (backButton.getVisibility() != View.VISIBLE) {
            backButton.setVisibility(View.VISIBLE);
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.addUpdateListener(a -> backButtonTranslationWrapper.enterTranslate((float) a.getAnimatedValue()));
            animator.start();
        }
    }
}
