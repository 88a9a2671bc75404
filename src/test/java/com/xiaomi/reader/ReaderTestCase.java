/*
 * Gives every test a fresh device: before each test it empties the storage card at target/sdcard
 * and mounts it, and after each test it stops any server the test started. Subclasses drive
 * activities only through start, which creates each activity from the manifest's answer to an
 * intent and records its Robolectric controller in controllers. pause, comeBack and leave look up
 * that controller, so they work only on activities that start returned. idleUntil connects the
 * main looper to the app's background threads: it idles the looper and polls a condition until it
 * holds or fifteen seconds pass. writeFile and addBook put books on the card and in the provider
 * before a screen is opened.
 */
package com.xiaomi.reader;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import com.xiaomi.reader.provider.ReaderProviderAdapter;
import com.xiaomi.xshare.common.reader.FictionInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.StubServer;

/**
 * The device the tests run on: a mounted storage card at target/sdcard, emptied before each test,
 * and activities started from intents as the manifest resolves them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderTestCase {
    /**
     * The Robolectric application for the current test; every provider, preference and
     * package-manager call goes through it.
     */
    protected Application app;
    /**
     * Made absolute so that paths built from it, such as the book paths written into intent
     * extras, stay the same whatever the working directory.
     */
    protected File sdcard;
    /**
     * Null until startServer runs, which is how stopServer knows whether there is a server to
     * stop.
     */
    protected StubServer server;
    /**
     * Filled only by start and never emptied; JUnit makes a new instance for each test, so the map
     * holds one test's activities.
     */
    private final Map<Activity, ActivityController<?>> controllers =
            new HashMap<Activity, ActivityController<?>>();

    @Before
    public void mountStorage() {
        app = RuntimeEnvironment.getApplication();
        sdcard = new File("target/sdcard").getAbsoluteFile();
        // Removes whatever an earlier test left on the card, so a book or chapter file found by a
        // test was written by that test.
        delete(sdcard);
        sdcard.mkdirs();
        // Set before any app class reads the storage root, which it keeps for the process.
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Starts the stand-in server on the data in stubs/data. */
    protected StubServer startServer() throws IOException {
        return startServer(new File("stubs/data"));
    }

    /**
     * Keeps the server in the field so stopServer can stop it after the test and subclasses can
     * read the requests it received.
     */
    protected StubServer startServer(File data) throws IOException {
        server = new StubServer(data);
        server.start();
        return server;
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Deletes depth first, because a directory can be deleted only once it is empty. listFiles
     * gives null for a plain file or a missing path, so a missing path does nothing, and a failed
     * delete is ignored.
     */
    protected static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Runs the main looper and lets background tasks work until the condition holds. */
    protected static void idleUntil(String what, BooleanSupplier condition) {
        // Wall-clock deadline. The app's background threads run in real time while this thread
        // idles the main looper between checks.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked right after each idle, so a condition that is already true
            // returns on the first pass without sleeping.
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after one more idle and check, so work that ends just
            // at the limit still counts.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of letting it go on with the condition
                // unmet.
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the activity that the manifest resolves for the intent, and shows it. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T start(Intent intent) {
        // MATCH_DEFAULT_ONLY resolves the intent as startActivity would, so an activity whose
        // filter lacks the default category is not found here either.
        ResolveInfo info = app.getPackageManager().resolveActivity(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        assertNotNull("no activity for " + intent, info);
        try {
            // The cast is unchecked; a caller that asks for the wrong T gets a ClassCastException
            // where it uses the result.
            Class<T> type = (Class<T>) Class.forName(info.activityInfo.name);
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
            // As on a device, an activity that finishes in onCreate is never resumed.
            if (controller.get().isFinishing()) {
                controller.destroy();
            } else {
                // visible() attaches the window and lays out the views, which gives them the size
                // that draw needs.
                controller.start().postCreate(null).resume().visible();
            }
            // Recorded even when the activity was destroyed, so the caller can still read
            // isFinishing and the intent it started.
            controllers.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The user goes elsewhere and comes back to the activity. */
    protected void pauseAndResume(Activity activity) {
        pause(activity);
        comeBack(activity);
    }

    protected void pause(Activity activity) {
        // Pause and stop in the order Android uses when another screen covers this one.
        controllers.get(activity).pause().stop();
    }

    protected void comeBack(Activity activity) {
        // restart, start, resume is the order of a stopped activity coming back; the idle runs
        // work the activity posted while resuming, such as reloading its list.
        controllers.get(activity).restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses back on the activity and runs it to its end. */
    protected void leave(Activity activity) {
        // Down and up are both sent, so an activity that reacts on either key event sees a full
        // back press; the controller then runs the remaining lifecycle steps.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        controllers.get(activity).pause().stop().destroy();
    }

    /** Draws a frame of the view and returns the lines of text it drew. */
    protected static List<String> draw(View view) {
        // The bitmap takes the view's laid-out size; Bitmap.createBitmap throws for a width or
        // height of zero, so the view must already be shown, as start does.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        List<String> lines = new ArrayList<String>();
        // The shadow canvas records only drawText calls, in the order they were made, so the first
        // entry is the first line the view drew.
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            lines.add(shadowOf(canvas).getDrawnTextEvent(i).text);
        }
        return lines;
    }

    /** Starts the app from its launcher entry. */
    protected Activity launch() {
        // getLaunchIntentForPackage returns the main launcher intent of the app's own package.
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    protected void waitForImport() {
        // Waits until the import preference equals FICTION_IMPORTED; before the first import it is
        // absent and reads as 0.
        idleUntil("the first-start import", () -> prefs().getInt(
                ReaderBrowserActivity.FICTION_IMPORT, 0) == ReaderBrowserActivity.FICTION_IMPORTED);
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Starts the next activity the app asked for. */
    protected <T extends Activity> T startNext() {
        // getNextStartedActivity takes the intent off the application's queue, so each call
        // returns the next one and null once the queue is empty.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        return start(intent);
    }

    protected File writeFile(String path, String text, String charset) throws IOException {
        File file = new File(sdcard, path);
        // Creates the parent directories under the card, so a path such as Books/x.txt works on
        // the freshly emptied card.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The text is encoded in the named charset, so a test can put a book in any encoding
            // on the card.
            out.write(text.getBytes(Charset.forName(charset)));
        }
        return file;
    }

    /**
     * Only id, name, resourceType and path are set; every other field of the book keeps its
     * default before it is stored through ReaderProviderAdapter.
     */
    protected FictionInfo addBook(long id, String name, int type, String path) {
        FictionInfo info = new FictionInfo();
        info.id = id;
        info.name = name;
        info.resourceType = type;
        info.path = path;
        ReaderProviderAdapter.addBook(app, info);
        return info;
    }
}
