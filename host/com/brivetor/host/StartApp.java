// The start command's host part (not a test, no job logic): starts the stand-in servers, points the
// app's settings at them, and in Robolectric creates the application and launches the manifest's
// MAIN/LAUNCHER activity as a device would, following the screens it hands on to. It prints the
// visible texts of the first screen that stays and saves a screenshot of it (native graphics).
// -Dstart.tv=true runs the same with the television UI mode qualifier.
package com.brivetor.host;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import com.brivetor.stubs.StandInServers;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

public final class StartApp {

    public static void main(String[] args) throws Exception {
        // What the JVM does with an uncaught exception when Crashlytics finds a handler to hand it to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        StandInServers servers = StandInServers.start(
                Integer.getInteger("stubs.backend.port", 8701),
                Integer.getInteger("stubs.panel.port", 8702),
                Integer.getInteger("stubs.config.port", 8703));
        servers.pointApp();
        System.out.println("Stand-ins: backend " + servers.backendUrl() + ", panel " + servers.panelUrl()
                + ", config " + servers.configUrl());
        Result result;
        try {
            result = JUnitCore.runClasses(Device.class);
        } finally {
            servers.stop();
        }
        for (Failure f : result.getFailures()) System.out.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The device: Robolectric's runner creates the manifest's application before this runs. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static final class Device {
        @Test
        public void launch() throws Exception {
            boolean tv = Boolean.getBoolean("start.tv");
            RuntimeEnvironment.setQualifiers(tv ? "+w960dp-h540dp-land-television-mdpi" : "+w360dp-h760dp-xhdpi");
            android.app.Application app = RuntimeEnvironment.getApplication();
            if (tv) {  // the qualifier sets the configuration; the UI mode service follows it on a device
                Shadows.shadowOf(app.getSystemService(UiModeManager.class))
                        .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
            }
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = null;
            for (int hops = 0; intent != null && hops < 5; hops++) {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(cls, intent).setup().get();
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                intent = activity.isFinishing() ? Shadows.shadowOf(app).getNextStartedActivity() : null;
            }
            System.out.println("Screen: " + activity.getClass().getName());
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String file = System.getProperty("start.screenshot", tv ? "target/start-tv.png" : "target/start-phone.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file);
        }

        private static void printTexts(View view) {
            if (!view.isShown()) return;
            if (view instanceof TextView) {
                TextView t = (TextView) view;
                CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
                if (s != null && s.length() > 0) System.out.println("  " + s);
            } else if (view instanceof WebView) {
                System.out.println("  [web page] " + Shadows.shadowOf((WebView) view).getLastLoadedUrl());
            }
            if (view instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) view;
                for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
            }
        }
    }
}
