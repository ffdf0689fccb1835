package com.bravivik.presto.stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.bravivik.presto.insta.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start under Robolectric, the Android host here: the web server replacement comes up,
 * the launcher activity starts, and each activity that the app starts is started in turn, as
 * Android would. Every screen reached is printed with the texts and web pages it shows.
 * Run with: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private static final int MAX_SCREENS = 4;
    private static final long WAIT_MS = 20000;

    @Test
    public void start() throws Exception {
        WebServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Android creates the manifest's startup provider (WorkManager's initializer) at launch.
        app.getContentResolver().acquireContentProviderClient(app.getPackageName() + ".androidx-startup").close();

        Intent next = new Intent(app, MainActivity.class);
        // Android has no screen cap; only MAX_SCREENS screens are followed here.
        for (int i = 0; i < MAX_SCREENS && next != null; i++) {
            // An implicit intent has no component and fails here; Android would resolve it.
            Class<? extends Activity> screenClass =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass, next).create();
            System.out.println("== " + screenClass.getSimpleName());
            // the page that its web view opens, before the app sends events to it
            printPages(controller.get().getWindow().getDecorView());
            Activity screen = controller.start().resume().visible().get();
            next = waitForNextActivity(screen);
            printTexts(screen.getWindow().getDecorView());
        }
    }

    private static Intent waitForNextActivity(Activity screen) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            if (screen.isFinishing()) {
                return null;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static void printPages(View view) {
        if (view instanceof WebView) {
            System.out.println("  web page: " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        for (View child : children(view)) {
            printPages(child);
        }
    }

    private static void printTexts(View view) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        for (View child : children(view)) {
            printTexts(child);
        }
    }

    private static List<View> children(View view) {
        List<View> children = new ArrayList<>();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                children.add(((ViewGroup) view).getChildAt(i));
            }
        }
        return children;
    }
}
