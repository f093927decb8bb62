/*
 * Drives ActivityMain through its toolbar buttons, found by their text, and checks the results
 * through the adapter's count and freshly bound cells. The search helper opens the search dialog
 * and types into it, and each test confirms with OK, Enter or cancel. The info tests press a
 * cell's info button and rebuild InfoMagazine from the intent it started. With a held server they
 * check that screen before and after the extended info arrives.
 */
package com.pelriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import es.itbook.panenka.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.util.concurrent.CountDownLatch;

/** Search, categories, web link and magazine info. */
public class BrowseTest extends AppTest {

    private AlertDialog search(String text) {
        // Takes the newest dialog, so it relies on the Buscar click having opened one.
        click(activity.getWindow().getDecorView(), "Buscar");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        return dialog;
    }

    @Test
    public void searchFiltersTheWholeCatalogByTitleOrNumber() throws Exception {
        launch();
        // Upper-case LEYENDAS still finds two issues, so the match ignores case. Canastas lacks
        // the word in its title, so it must match through its number text.
        search("LEYENDAS").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle lets the main looper run what the button click posted before the count is read.
        idle();
        assertEquals(2, activity.adapterCatalog.getCount());
        assertEquals("Leyendas del balón", title(0));
        assertEquals("Canastas", title(1));

        AlertDialog dialog = search("barrio");
        // Enter in the field confirms as well, and no idle is needed before the count is read.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(1, activity.adapterCatalog.getCount());
        assertEquals("Baloncesto de barrio", title(0));

        // Cancel drops the filter, and all four issues return, not only the two shown at launch.
        search("barrio").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(4, activity.adapterCatalog.getCount());

        // A search with no hits empties the grid and opens a dialog titled no_items.
        search("tenis").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, activity.adapterCatalog.getCount());
        assertEquals(activity.getString(R.string.no_items),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void categoryPickFiltersTheGridAndTodasShowsAll() throws Exception {
        launch();
        click(activity.getWindow().getDecorView(), "Categorías");
        // In the category list Todas, Novedades, Futbol, Baloncesto, item 3 is Baloncesto, which
        // holds two issues.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals(2, activity.adapterCatalog.getCount());
        assertEquals("Baloncesto de barrio", title(0));

        click(activity.getWindow().getDecorView(), "Categorías");
        // Item 0 is Todas.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(4, activity.adapterCatalog.getCount());
    }

    @Test
    public void webLinkOpensInAnAppThatTakesItElseInTheBrowser() throws Exception {
        launch();
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        String url = activity.getString(R.string.url_web);

        // With nothing registered for the URL, openApp finds no app and a browser intent is
        // started without NEW_TASK.
        click(activity.getWindow().getDecorView(), "Web");
        Intent browser = application.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(url), browser.getData());
        assertEquals(0, browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // Registering a resolver for the same intent lets openApp find an app, so the second click
        // starts the NEW_TASK intent.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "es.lector";
        app.activityInfo.name = "es.lector.Web";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), app);
        click(activity.getWindow().getDecorView(), "Web");
        Intent opened = application.getNextStartedActivity();
        assertEquals(Uri.parse(url), opened.getData());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // Each click starts exactly one activity; once an app is found, the browser fallback does
        // not also start.
        assertNull(application.getNextStartedActivity());
    }

    private InfoMagazine info(int position) {
        cell(position).findViewById(R.id.caja_cat_btn_info).performClick();
        // The info button's intent is captured here, and buildActivity replays it so InfoMagazine
        // receives its extras.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(InfoMagazine.class, intent).setup().get();
    }

    private static String text(InfoMagazine info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    @Test
    public void infoShowsAtOnceThenTheExtendedInfoAndATouchClosesIt() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        // None of the body that starts with {"informacionExtendida" is sent until release, so
        // InfoMagazine first shows only what its intent carried.
        serve(holding("{\"informacionExtendida\"", 0, release));
        launch();
        final InfoMagazine info = info(0);
        assertEquals("World Cup Special", text(info, R.id.titulo_magazine));
        assertEquals("Número 50", text(info, R.id.descripcion_info_magazine));
        assertEquals("", text(info, R.id.info_info_magazine));
        // Once released, the body arrives and the test waits for the field to fill.
        release.countDown();
        Host.runUntil(() -> !text(info, R.id.info_info_magazine).isEmpty());
        assertEquals("Todo sobre los mundiales, de Uruguay 1930 a hoy.", text(info, R.id.info_info_magazine));
        // A single ACTION_DOWN touch is enough to finish the info screen.
        info.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(info.isFinishing());

        // The publisher has no extended info for Canastas (ide 104).
        ActivityMain.setCategory("Todas");
        // Todas with a blank search puts all four issues in the grid, which makes position 3
        // Canastas.
        activity.refreshView("");
        InfoMagazine none = info(3);
        // drainTasks waits for the extended-info request and idle delivers its result; the field
        // must stay empty even then.
        drainTasks();
        idle();
        assertEquals("", text(none, R.id.info_info_magazine));
    }
}
