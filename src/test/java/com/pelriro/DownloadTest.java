/*
 * Drives the catalog's download button under Robolectric against the local PublisherServer and
 * checks each way a download can end. A finished transfer writes the served PDF, or the PDF packed
 * in a served zip, to the app's folder on external storage and relabels the button "Leer". A
 * second press or a failed ETag check ends idle with no file. A missing storage permission only
 * asks for it. Read and Biblioteca open the file in a PDF viewer. The local broadcast marks the
 * magazine it names. Every wait goes through Host.runUntil, which delivers started services and
 * drains the main looper.
 */
package com.pelriro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import es.itbook.panenka.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.PublisherServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipFile;

/** Download, read, library and the downloaded broadcast. */
public class DownloadTest extends AppTest {

    /**
     * Started activities and services are recorded on this application, so every
     * shadowOf(application) check below reads from it.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Downloads must land here, and the read and library test puts its file here before launch so
     * the app finds it.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "Panenka");

    /**
     * One button per cell does download, read and buy, and its label tells which: "Leer" once the
     * file exists, "Comprar" for a paid issue.
     */
    private static Button button(View cell) {
        return (Button) cell.findViewById(R.id.caja_cat_btn_desc);
    }

    /**
     * Clicks, then waits for the adapter's magazine at that position to report downloaded; if it
     * never does, runUntil throws after 20 s and the test fails.
     */
    private void download(final int position) throws Exception {
        button(cell(position)).performClick();
        Host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.adapterCatalog.getItem(position).isDownloaded();
            }
        });
    }

    /** Waits until the transfer has ended, and checks that it left the cell idle and not downloaded. */
    private static void assertEndsIdle(final Magazine magazine, View cell) throws Exception {
        // The state is 0 before any press and 1 once a transfer starts (see StoreTest); this
        // helper waits for 2, which ends both the cancelled and the failed transfers here.
        Host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return magazine.getDescarga_completada() == 2;
            }
        });
        assertFalse(magazine.isDownloaded());
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.caja_cat_progress).getVisibility());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.caja_cat_btn_info).getVisibility());
    }

    @Test
    public void pdfAndZipMagazinesDownloadAsTheirPdfAndTurnToRead() throws Exception {
        launchAll();
        // Position 0 is served as a PDF and position 1 as a zip, as the two byte comparisons below
        // show; downloading both checks both paths.
        download(0);
        download(1);
        assertArrayEquals(Files.readAllBytes(new File(PUBLISHER, "pelriro.panenka/panenka50.pdf").toPath()),
                Files.readAllBytes(new File(folder, "panenka50.pdf").toPath()));
        // For a zip, the file on the device must equal the zip entry of the same PDF name byte for
        // byte, so the app extracts that entry rather than keeping the archive.
        ZipFile zip = new ZipFile(new File(PUBLISHER, "pelriro.panenka/panenka49.zip"));
        assertArrayEquals(zip.getInputStream(zip.getEntry("panenka49.pdf")).readAllBytes(),
                Files.readAllBytes(new File(folder, "panenka49.pdf").toPath()));
        zip.close();
        assertEquals("Leer", button(cell(0)).getText().toString());
        assertEquals("Leer", button(cell(1)).getText().toString());
    }

    @Test
    public void aSecondPressDuringATransferCancelsItAndLeavesTheCellIdle() throws Exception {
        // The latch goes to the served response and is counted down only after the cell is checked
        // idle, so the transfer is still open when the second press comes.
        final CountDownLatch release = new CountDownLatch(1);
        serve(holding("%PDF", 10, release));
        launchAll();
        final Magazine magazine = activity.adapterCatalog.getItem(0);
        View cell = cell(0);
        button(cell).performClick();
        // Waiting for the server to log the GET makes sure the second press falls inside a running
        // transfer, not before the request is sent.
        Host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return server.requests.contains("GET /pelriro.panenka/panenka50.pdf");
            }
        });
        // A visible progress bar proves the first press started a transfer before it is cancelled.
        assertEquals(View.VISIBLE, cell.findViewById(R.id.caja_cat_progress).getVisibility());
        button(cell).performClick();
        assertEndsIdle(magazine, cell);
        release.countDown();
    }

    @Test
    public void aBodyThatFailsItsEtagLeavesTheCellIdleAndNoFile() throws Exception {
        // Every response now carries one fixed ETag instead of the MD5 of its body, so the
        // client's check of the downloaded bytes cannot pass.
        serve(new PublisherServer(PUBLISHER) {
            @Override
            protected String etag(byte[] body) {
                return "\"00000000000000000000000000000000\"";
            }
        });
        launchAll();
        final Magazine magazine = activity.adapterCatalog.getItem(0);
        View cell = cell(0);
        button(cell).performClick();
        assertEndsIdle(magazine, cell);
        // A body that fails its check must not be left on storage under the magazine's file name.
        assertFalse(new File(folder, "panenka50.pdf").exists());
    }

    @Test
    public void withoutTheStoragePermissionItAsksAndStartsNothing() throws Exception {
        launch();
        View cell = cell(0);
        button(cell).performClick();
        // The press must ask for write access to external storage and stop there, with no service
        // started, no progress shown and the state still 0.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(application).getNextStartedService());
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.caja_cat_progress).getVisibility());
        assertEquals(0, activity.adapterCatalog.getItem(0).getDescarga_completada());
    }

    /**
     * Each call takes the next recorded activity start and consumes it, so checks must follow the
     * clicks one for one and in order.
     */
    private void assertOpensPdf(File pdf) {
        Intent viewer = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals(Uri.fromFile(pdf), viewer.getData());
    }

    @Test
    public void readAndLibraryOpenTheDownloadedPdf() throws Exception {
        File pdf = new File(folder, "panenka50.pdf");
        folder.mkdirs();
        // A few header bytes are enough, because the app judges a magazine downloaded by finding
        // its file, and the read button then only hands the file to a viewer.
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes("UTF-8"));
        launch();

        Button read = button(cell(0));
        assertEquals("Leer", read.getText().toString());
        read.performClick();
        assertOpensPdf(pdf);

        // Robolectric only records the start of LibraryActivity, so the test builds that activity
        // from the recorded intent to use its list.
        click(activity.getWindow().getDecorView(), "Biblioteca");
        Intent library = shadowOf(application).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), library.getComponent().getClassName());
        LibraryActivity libraryActivity = Robolectric.buildActivity(LibraryActivity.class, library).setup().get();
        ListView list = libraryActivity.getListView();
        // The library lists the folder's single file by its bare name, and clicking it opens the
        // same file as the read button did.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("panenka50.pdf", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        assertOpensPdf(pdf);
    }

    @Test
    public void theDownloadedBroadcastMarksItsMagazine() throws Exception {
        launchAll();
        // The message is "magazine_download" followed by a file name; the app must mark the item
        // with that file (index 3) and leave the others, such as index 2, unmarked.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent(MyIntentService.ACTION).putExtra(MyIntentService.MESSAGE, "magazine_downloadpanenka47.pdf"));
        // The broadcast goes through the main looper, so it reaches the activity only when the
        // looper is idled.
        idle();
        assertTrue(activity.adapterCatalog.getItem(3).isDownloaded());
        assertFalse(activity.adapterCatalog.getItem(2).isDownloaded());
        assertEquals("Leer", button(cell(3)).getText().toString());
    }
}
