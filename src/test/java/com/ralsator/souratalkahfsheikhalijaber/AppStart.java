/*
 * Drives every launcher activity of the package in turn, using one ServiceHost and one feed for
 * all of them. State left by one activity's services is therefore still present for the next
 * activity. The feed is stopped in finally, even when building an activity throws.
 */
package com.ralsator.souratalkahfsheikhalijaber;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsator.souratalkahfsheikhalijaber.stubs.FeedServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app as a device would, doing the host's part and no more: the podcast feed comes from
 * the FeedServer stand-in, services run through ServiceHost. For each LAUNCHER activity of the
 * manifest it builds the activity, lets it settle, writes target/start/&lt;Activity&gt;.png and prints
 * the texts on screen. Not part of the default test run: {@code mvn -q test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        FeedServer feed = FeedServer.start();
        try {
            ServiceHost host = new ServiceHost();
            // setPackage limits the query to this app's own launcher entries. Each entry is later
            // started explicitly with a copy of this intent and setClassName.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(launcher, 0);
            for (ResolveInfo entry : entries) {
                // asSubclass throws ClassCastException if a launcher entry does not name an
                // Activity subclass.
                Class<? extends Activity> cls = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(cls, new Intent(launcher).setClassName(
                        entry.activityInfo.packageName, entry.activityInfo.name)).setup().get();
                // Lets the host run before the screen is read, so text and views set by later
                // callbacks are included in the printout and the picture.
                host.settle();
                host.advance(1000);
                View root = activity.getWindow().getDecorView();
                String name = cls.getSimpleName();
                System.out.println("== " + name);
                printTexts(root);
                // The decor view's size comes from the activity's setup. A zero width or height
                // would make createBitmap throw.
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                File png = new File("target/start/" + name + ".png");
                // The relative path resolves against the working directory, and mkdirs creates
                // target/start on first use.
                png.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("-> " + png);
            }
        } finally {
            feed.stop();
        }
    }

    /**
     * Depth-first walk. An invisible view returns before its children are visited, so its whole
     * subtree is skipped.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped so that only visible, non-blank labels are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
