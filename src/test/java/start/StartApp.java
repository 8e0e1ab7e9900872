/*
 * Not a regular test: a single method, run on its own, that starts the server and sets it as the
 * app's server. It finds the app's launcher activity by label and builds it through Robolectric
 * with native graphics. It then prints the visible texts to stdout and renders the window into a
 * PNG. The server is shut down in finally even when a step throws.
 */
package start;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import keystore.FakeAndroidKeyStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import server.ReplacementServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the app in Robolectric against the replacement server, opens
 * the app's launcher entry (MAIN/LAUNCHER with the app's label), prints the texts on the screen and writes
 * target/start-screen.png. Left out of plain test runs; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        FakeAndroidKeyStore.install();
        ReplacementServer server = ReplacementServer.start().useAsAppServer();
        Context app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // The launcher lists two entries (the admin screen has its own); the app's one carries the app's label.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String appLabel = app.getApplicationInfo().loadLabel(pm).toString();
        // Stays null when no entry carries the app label, and the lookup on the next lines then
        // throws. When several entries match, the last one wins.
        ActivityInfo entry = null;
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.loadLabel(pm).toString().equals(appLabel)) entry = info.activityInfo;
        }
        // Gives the intent an explicit component, so the activity receives it as a launcher start
        // would deliver it.
        launcher.setClassName(entry.packageName, entry.name);
        // Loaded by the manifest name; asSubclass throws unless the class is an Activity.
        Class<?> activityClass = Class.forName(entry.name);
        try (ActivityController<?> controller =
                Robolectric.buildActivity(activityClass.asSubclass(android.app.Activity.class), launcher).setup()) {
            // Runs work that startup posted, so the screen is complete before it is printed and
            // drawn.
            shadowOf(Looper.getMainLooper()).idle();
            View decor = controller.get().getWindow().getDecorView();
            System.out.println("server: " + server.url() + "  activity: " + activityClass.getName());
            printTexts(decor);
            // The bitmap takes the decor's laid-out size. Native graphics mode makes draw produce
            // real pixels.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // A path relative to the working directory. FileOutputStream does not create the
            // target directory, so it must already exist.
            File png = new File("target/start-screen.png");
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        } finally {
            server.shutdown();
        }
    }

    /**
     * Walks the tree depth-first. It stops at any view that is not shown, which covers hidden
     * children of shown parents. A TextView with empty text prints its hint in brackets, for
     * example "[null]" when it has no hint.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
