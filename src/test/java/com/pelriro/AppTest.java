/*
 * Base for the Robolectric tests. Before each test it clears static state that outlives an
 * application, resets Host and starts a PublisherServer for the files under stubs/publisher. After
 * each test it waits for the queued AsyncTasks and stops the server. Tests launch ActivityMain
 * through Host, bind grid cells on demand and press views found by their text. holding builds a
 * server that pauses one chosen body part way through, so a test can inspect the app before that
 * response completes.
 */
package com.pelriro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.itbook.panenka.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import server.PublisherServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Each test gets the publisher stand-in on stubs/publisher and a fresh start of the app's state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Root of the served files. Tests that need other feeds copy parts of it into a temporary
     * folder.
     */
    static final File PUBLISHER = new File("stubs/publisher");
    PublisherServer server;
    ActivityMain activity;

    @Before
    public void serve() throws Exception {
        // DownloadMagazines' feeds and LocalBroadcastManager's receivers stay in static fields,
        // which outlive a test's application.
        forget(DownloadMagazines.class, "readCategories");
        forget(DownloadMagazines.class, "readCatalogInfo");
        forget(LocalBroadcastManager.class, "mInstance");
        Host.reset();
        serve(new PublisherServer(PUBLISHER));
    }

    /**
     * Passing null as the instance works only because every field cleared this way is static.
     */
    private static void forget(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    void serve(PublisherServer publisher) throws Exception {
        // Stopping the current server first lets a test switch feeds between two launches.
        if (server != null) {
            server.stop();
        }
        server = publisher;
        server.start();
    }

    /**
     * The publisher on a slow network: a body that starts with start stops after its first sent
     * bytes until release is counted down (20 s at most).
     */
    static PublisherServer holding(final String start, final int sent, final CountDownLatch release) {
        // For example, holding("{\"informacionExtendida\"", 0, release) sends none of the
        // extended-info body until release, so that request stays open.
        return new PublisherServer(PUBLISHER) {
            @Override
            protected void writeBody(OutputStream out, byte[] body) throws IOException {
                // The body is decoded only to test how it starts; it is still sent as raw bytes.
                if (new String(body, "UTF-8").startsWith(start)) {
                    out.write(body, 0, sent);
                    out.flush();
                    try {
                        // After 20 seconds the rest is sent anyway, so a test that never releases
                        // still ends.
                        release.await(20, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // If interrupted, the body stays cut short.
                        return;
                    }
                    out.write(body, sent, body.length - sent);
                    return;
                }
                out.write(body);
            }
        };
    }

    @After
    public void stop() throws Exception {
        // A catalog task still running would fill the next test's feeds.
        drainTasks();
        server.stop();
    }

    /** Waits for the AsyncTasks queued so far: they run one after another. */
    static void drainTasks() throws InterruptedException {
        // SERIAL_EXECUTOR runs one task at a time, so this marker runs only after every task
        // queued before it. Tasks queued later, or on other executors, are not waited for.
        final CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        done.await();
    }

    ActivityMain launch() throws Exception {
        activity = Host.launch();
        return activity;
    }

    /** Launches the app with the storage permission and every magazine in the grid. */
    void launchAll() throws Exception {
        // Granted before launch, because the activity is created inside launch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        ActivityMain.setCategory("Todas");
        activity.refreshView("");
    }

    /** Runs what the main looper has queued, such as a dialog button's click. */
    static void idle() {
        // Runs only the tasks that are already due. Delayed work, such as the splash timer, needs
        // idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A freshly bound grid cell. */
    View cell(int position) {
        // A null convertView forces a new inflation, so each call returns the cell exactly as
        // getView binds it now.
        return activity.adapterCatalog.getView(position, null, activity.gridView);
    }

    String title(int position) {
        return ((TextView) cell(position).findViewById(R.id.caja_cat_titulo)).getText().toString();
    }

    /** Clicks the view under root that shows text, as the reader would. */
    static boolean click(View root, String text) {
        // Searches depth first and presses the first match in child order. The result is
        // performClick's, which is true when a click listener ran.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root.performClick();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (click(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
