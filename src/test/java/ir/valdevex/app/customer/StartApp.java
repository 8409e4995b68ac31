package ir.valdevex.app.customer;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

/**
 * Starts the app as a phone would, from the manifest's launcher entry, lets it settle, prints
 * what the screen shows and saves a picture of it to target/start.png. It checks nothing; the
 * test run leaves it out (its name is not a test's), and the README's start command runs it.
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        Class<?> first = Class.forName(info.activityInfo.name);
        Robolectric.buildActivity(first.asSubclass(android.app.Activity.class), launcher).setup();

        String text = settle();
        System.out.println("=== " + G.currentActivity.getClass().getSimpleName() + " shows:\n" + text);

        Dialog dialog = dialog();
        View view = dialog != null ? dialog.getWindow().getDecorView() : G.currentActivity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== picture: target/start.png");
    }
}
