/*
 * main installs AndroidHttp, runs the single test with JUnit, prints each failure's trace and
 * exits with 0 on success or 1 otherwise. The test starts the server on the data file itself; copy
 * is false, so closing leaves the file in place. It resolves the launcher activity from the
 * package manager, draws its decor view into a 480 × 800 bitmap and writes it as PNG. It then
 * prints the visible non-empty texts of the screen and of each dialog still showing.
 */
package org.norrenex.muu.tubetter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app as a user would, under Robolectric as its host, with the stand-in
 * server up on stubs/server/data.json. It opens the manifest's launcher activity through the real
 * MyApplication, writes target/screen.png and prints the texts on the screen. Not a test: the
 * README's start command runs its main.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        // Runs before JUnit, so it is in place for the whole run.
        AndroidHttp.install();
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // try-with-resources stops the server process once show returns or throws.
        try (StandIn server = StandIn.start(Paths.get("stubs", "server", "data.json"), false)) {
            show();
        }
    }

    private void show() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        // The first resolved activity is taken as the launcher.
        Class<? extends Activity> activityClass = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);

        // The launcher intent is given the activity's class name explicitly, so the built activity
        // receives that same intent.
        Activity activity = Robolectric.buildActivity(activityClass, launcher.setClassName(
                RuntimeEnvironment.getApplication(), activityClass.getName())).setup().get();
        // Idling the looper lets posted start-up work, such as dialogs, run before the screen is
        // drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // The decor view is measured and laid out at exactly the bitmap's size before drawing, so
        // it fills the 480 × 800 canvas.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + activityClass.getSimpleName() + " written to target/screen.png");
        printTexts(root);
        // Only dialogs still showing are printed; dismissed ones are skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("Dialog on top:");
                printTexts(dialog.getWindow().getDecorView());
            }
        }
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
