/*
 * Checks start-up and catalog loading against the served feeds. Layout and column count depend on
 * screen size, a service starts at launch and the splash hides after two seconds. Then the
 * catalog's order, categories and localised titles are checked. Feed variants are built in a
 * TemporaryFolder from copies of the publisher files and served by a new PublisherServer. The
 * cover test counts the server's requests to show that each cover is downloaded once and then read
 * from disk.
 */
package com.pelriro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import es.itbook.panenka.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import server.PublisherServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Start, catalog and covers. */
public class CatalogTest extends AppTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static String layout(ActivityMain activity) {
        // The first child of the content view carries a tag naming the layout that was inflated,
        // movil or tablet.
        return (String) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).getTag();
    }

    private Bitmap cover(int position) {
        // Reads back the bitmap of a freshly bound cell; a non-null result means the cover file
        // was decoded.
        return ((BitmapDrawable) ((ImageView) cell(position).findViewById(R.id.caja_cat_portada)).getDrawable()).getBitmap();
    }

    @Test
    public void phoneStartShowsOneColumnHidesSplashAndBackKeepsTheApp() throws Exception {
        // setup runs create through resume, so the layout has been chosen and the service started
        // by the time the checks run.
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertEquals("movil", layout(activity));
        assertEquals(1, activity.gridView.getNumColumns());
        assertEquals(BroadcastService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        View splash = activity.findViewById(R.id.splash);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // Moving the clock on two seconds runs the delayed task that hides the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, splash.getVisibility());

        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void bigTabletShowsTwoColumns() throws Exception {
        // An xlarge screen gets the tablet layout and two columns.
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertEquals("tablet", layout(activity));
        assertEquals(2, activity.gridView.getNumColumns());
    }

    @Test
    public void catalogIsNewestFirstShowsNovedadesAndListsCategoriesTodasFirst() throws Exception {
        launch();
        // The catalog holds all four issues, newest first, while at launch the grid shows only the
        // two in Novedades.
        List<String> catalog = new ArrayList<String>();
        for (Magazine magazine : activity.managerMagazines.getCatalog()) {
            catalog.add(magazine.getTitle());
        }
        assertEquals("[World Cup Special, Leyendas del balón, Baloncesto de barrio, Canastas]", catalog.toString());
        assertEquals(2, activity.adapterCatalog.getCount());
        assertEquals("World Cup Special", title(0));
        assertEquals("Leyendas del balón", title(1));
        assertArrayEquals(new String[] {"Todas", "Novedades", "Futbol", "Baloncesto"},
                activity.managerMagazines.getCategories());
    }

    @Test
    @Config(qualifiers = "es")
    public void spanishReaderGetsTheNativeTitle() throws Exception {
        launch();
        assertEquals("Especial Mundial", title(0));
    }

    @Test
    public void emptyIssuesFeedShowsCatalogNotFound() throws Exception {
        File root = folder.newFolder();
        // Copying a directory only creates it empty, so the feed file inside is copied on the next
        // line.
        Files.copy(new File(PUBLISHER, "categorias").toPath(), new File(root, "categorias").toPath());
        Files.copy(new File(PUBLISHER, "categorias/panenka").toPath(), new File(root, "categorias/panenka").toPath());
        new File(root, "revistas").mkdir();
        Files.write(new File(root, "revistas/panenka").toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        serve(new PublisherServer(root));

        launch();
        // An empty issues feed opens a dialog with the not-found message and leaves the grid
        // empty.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.catNotFound_Title), shadowOf(dialog).getMessage());
        assertEquals(0, activity.adapterCatalog.getCount());
    }

    @Test
    public void aMissingCategoriesFeedKeepsTheIssuesAndIsFetchedAgainOnTheNextLoad() throws Exception {
        File root = folder.newFolder();
        // Only the issues feed is served, so the categories request fails while the catalog still
        // loads.
        new File(root, "revistas").mkdir();
        Files.copy(new File(PUBLISHER, "revistas/panenka").toPath(), new File(root, "revistas/panenka").toPath());
        serve(new PublisherServer(root));
        launch();
        assertEquals(4, activity.managerMagazines.getCatalog().size());
        assertEquals(0, activity.managerMagazines.getCategories().length);

        // With every feed served again, a second launch gets the categories, so the failed feed
        // was not kept and is requested once more.
        serve(new PublisherServer(PUBLISHER));
        launch();
        assertArrayEquals(new String[] {"Todas", "Novedades", "Futbol", "Baloncesto"},
                activity.managerMagazines.getCategories());
    }

    @Test
    public void coversAreSavedShownAndThenReused() throws Exception {
        launch();
        // panenka50 is the first issue's PDF name, and its cover lives under portadas with a jpg
        // extension.
        final File cover = new File(activity.getFilesDir(), "portadas/panenka50.jpg");
        // Covers are saved off the main thread, so the test waits until all four files exist.
        Host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return new File(activity.getFilesDir(), "portadas").list().length == 4;
            }
        });
        assertTrue(cover.isFile());
        assertNotNull(cover(0));

        // The second launch finds the saved covers. drainTasks lets anything that launch queued
        // finish before the request log is counted.
        launch();
        drainTasks();
        // A single request for the cover across both launches shows that the second launch read it
        // from disk.
        assertEquals(1, server.requests.stream().filter(r -> r.equals("GET /portadas/panenka50.jpg")).count());
        assertNotNull(cover(0));
    }
}
