/*
 * Runs the app under Robolectric and reports what a person would see. launch resolves and builds
 * the launcher activity, then each activity started in turn. visibleTexts walks the view tree
 * depth first, collecting shown texts, and print pairs the activity's class name with them. The
 * start test calls these in that order and, if asked, clicks through the intro. Last, it draws the
 * decor view into a PNG, but only when native graphics are in use.
 */
package it.synonor.ciesign;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;


import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as the launcher does (the manifest's MAIN/LAUNCHER activity), follows what it
 * starts, and prints the screen that opened: `mvn test -Dtest=AppStart` (see README). With
 * -Dstart.walk=true it then goes through the intro as a user would (ticks the policy box, grants
 * storage, presses next) and prints each screen up to the one the intro opens at its end.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Starts the launcher activity and returns the activity it opened (itself if none). */
    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // Limiting the intent to the app's own package makes resolveActivity answer with this
        // app's launcher activity rather than another installed one.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
        // setup() takes the activity through create, start and resume. The class name is set on
        // the intent so the activity receives the same explicit intent the launcher would send.
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class),
                intent.setClassName(app, launcher.activityInfo.name)).setup().get();
        Intent next;
        // Each call takes the next queued start. The loop keeps building the started activity
        // until one starts nothing, so a chain such as a splash that opens another screen ends on
        // the last one.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        // Runs the tasks already queued on the main thread, so texts set by posted work are in
        // place before they are read.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The texts of the visible text views, in layout order. */
    public static StringBuilder visibleTexts(View view, StringBuilder out) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped as a whole.
        if (!view.isShown()) return out;
        // Empty texts are left out; each kept text goes on its own line, indented by two spaces.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) visibleTexts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static void print(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getName() + "\n"
                + visibleTexts(activity.getWindow().getDecorView(), new StringBuilder()));
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        print(activity);
        // Boolean.getBoolean is true only when the system property start.walk is "true", case
        // ignored; when it is unset, the test prints just the first screen.
        if (Boolean.getBoolean("start.walk")) {
            // The storage permission is granted before walking, so a screen that asks for it finds
            // it already given.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // At most 20 presses of next, stopping earlier once the intro finishes itself.
            for (int step = 0; step < 20 && !activity.isFinishing(); step++) {
                for (View box : activity.getWindow().getDecorView().getTouchables()) {
                    // Every shown, unticked check box is clicked on each step, so a screen whose
                    // next needs its box ticked does not stop the walk.
                    if (box instanceof CheckBox && box.isShown() && !((CheckBox) box).isChecked()) box.performClick();
                }
                activity.findViewById(android.R.id.button1).performClick();
                ShadowLooper.idleMainLooper();
                if (!activity.isFinishing()) print(activity);
            }
            // Only the first activity the intro queued is opened and printed.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                ShadowLooper.idleMainLooper();
                if (!activity.isFinishing()) print(activity);
            }
        }
        View root = activity.getWindow().getDecorView();
        // Only Robolectric's native graphics mode draws real pixels, so in other modes the
        // screenshot is skipped.
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
            System.out.println("No screenshot: run with -Drobolectric.graphicsMode=NATIVE (x86_64) for one.");
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; mkdirs creates the target folder if it is
        // missing.
        File file = new File("target/screen.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
