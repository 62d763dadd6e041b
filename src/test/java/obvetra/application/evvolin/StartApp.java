/*
 * Runs the app end to end under Robolectric against an in-process backend. A class-level setup
 * starts the backend and publishes its URL as a system property before the single test runs. The
 * test works out which activity to open, builds it and waits for its background work. It then
 * follows the activities each one starts, for at most five launches. The last activity's decor
 * view tree is printed as indented text and drawn into a PNG under target.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import obvetra.backend.stub.BackendStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README.md): starts the backend stand-in, points the app at it, starts the
 * launcher activity of the manifest (or -Dactivity=ClassName with -Dextras=key=value,...) through
 * the Application class, follows the activities it starts, prints each visible view and writes
 * target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static BackendStub sBackend;

    @BeforeClass
    public static void startBackend() throws Exception {
        sBackend = new BackendStub();
        sBackend.start();
        // This is set before the test method runs, so it is in place before any activity is built.
        System.setProperty("evvolin.backend.url", sBackend.baseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        sBackend.stop();
    }

    @Test
    public void start() throws Exception {
        Intent intent;
        String name = System.getProperty("activity", "");
        // With no -Dactivity, a MAIN/LAUNCHER intent limited to the app's own package is resolved.
        // If the manifest had no launcher, info would be null and the next line would throw a
        // NullPointerException.
        if (name.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
            intent = main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        } else {
            // A name without a dot is taken as relative to this test's package, so
            // -Dactivity=EvvoLin gives obvetra.application.evvolin.EvvoLin.
            String cls = name.contains(".") ? name : getClass().getPackage().getName() + "." + name;
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication().getPackageName(), cls);
            // Each extra is put as a string. A pair with no '=' or with nothing before it (eq <=
            // 0) is skipped, so an empty -Dextras adds nothing. For example, a=1,b=x=y puts a="1"
            // and b="x=y".
            for (String pair : System.getProperty("extras", "").split(",")) {
                int eq = pair.indexOf('=');
                if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        Activity activity = null;
        // setup() creates, starts and resumes each activity. The next intent that activity started
        // becomes the following hop, which bounds the chain at five.
        for (int hop = 0; intent != null && hop < 5; hop++) {
            ComponentName component = intent.getComponent();
            System.out.println("== start " + component.getClassName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            activity = Robolectric.buildActivity(cls, intent).setup().get();
            settle();
            intent = shadowOf(activity).getNextStartedActivity();
            // An implicit intent names no class to build, so it is only printed, and the chain
            // ends on the current activity.
            if (intent != null && intent.getComponent() == null) {
                System.out.println("== it asked for " + intent);
                intent = null;
            }
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== screen of " + activity.getClass().getName());
        print(root, "");
        File png = new File("target/screenshot.png");
        // Math.max keeps the size at least 1x1 when the view was never laid out, since
        // createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot " + png.getAbsolutePath());
    }

    /** Lets the app's background tasks finish and their results reach the main thread. */
    private static void settle() throws InterruptedException {
        // Twenty rounds of draining the paused main looper and then sleeping 100 ms give worker
        // threads about two seconds to post back. The final idle runs whatever arrived during the
        // last sleep.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(View view, String indent) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        String id = "";
        // Only positive ids are looked up. An id with no resource entry, such as one from
        // View.generateViewId, makes getResourceEntryName throw and is printed as its number.
        if (view.getId() > 0) {
            try {
                id = view.getResources().getResourceEntryName(view.getId());
            } catch (Exception e) {
                id = Integer.toString(view.getId());
            }
        }
        // This covers TextView subclasses too, such as Button and EditText.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getName() + (id.isEmpty() ? "" : " #" + id) + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
