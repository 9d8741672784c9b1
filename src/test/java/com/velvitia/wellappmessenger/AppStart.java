/*
 * Opens the app's launcher activity under Robolectric and reports what it shows rather than
 * asserting anything. After preparing the environment it finds the launcher through the package
 * manager, loads the class by name, runs it through setup, then walks the window for visible texts
 * and draws it for the PNG. Each early exit prints a START: line and returns, so the test still
 * passes.
 */
package com.velvitia.wellappmessenger;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvitia.wellappmessenger.testutil.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import stubhost.ContactsProviderStub;

/**
 * The README's start command: the app in its host. Robolectric creates WellApp from the manifest; this starts the
 * manifest's launcher activity with the replacement server running and the host stand-ins registered, prints the
 * texts the first screen shows and saves a screenshot of it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestServer.ensureStarted();
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        // A device has an id; Robolectric's has none until it is set.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f1c0a9e2b7d4c33");
        // setPackage limits the query to this app's activities; the same intent later becomes
        // explicit through setClassName.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        if (launchers.isEmpty()) {
            System.out.println("START: the manifest has no launcher activity");
            return;
        }
        String name = launchers.get(0).activityInfo.name;
        Class<? extends Activity> launcher;
        try {
            // asSubclass throws ClassCastException if the named class is not an Activity; only a
            // class that can't be loaded is handled here.
            launcher = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("START: the launcher " + name + " is missing");
            return;
        }
        // setup takes the activity through create, start, resume and visible before its window is
        // read.
        Activity activity = Robolectric.buildActivity(launcher, main.setClassName(app, name)).setup().get();
        View root = activity.getWindow().getDecorView();
        System.out.println("START: " + name + " shows:");
        printTexts(root);
        // Bitmap.createBitmap rejects a width or height of 0, so this relies on setup having laid
        // out the decor view.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and a target folder that doesn't exist
        // there makes FileOutputStream fail.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("START: screenshot saved to " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field falls back to its hint, so an empty input with hint Phone prints
            // Phone.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
