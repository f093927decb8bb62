/*
 * Runs the app once as a manual check rather than an assertion. It serves the chosen folder,
 * launches ActivityMain through Host, selects the category "Todas" and refreshes the grid. It can
 * then download every magazine whose title equals the download property, and it prints one line
 * per cell. The server is stopped in finally, so the fixed port is free again even when a step
 * throws.
 */
package com.pelriro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import es.itbook.panenka.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.PublisherServer;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * The start: serves the publisher's data (stubs/publisher, or the folder the system property
 * "publisher" names), launches ActivityMain and prints the catalog's cells. With -Ddownload=TITLE
 * it grants the storage permission, as the reader would, and downloads that magazine.
 * Run it with: mvn -B test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        // A relative default, so the run must start from the folder that holds stubs/publisher.
        PublisherServer server = new PublisherServer(new File(System.getProperty("publisher", "stubs/publisher")));
        server.start();
        try {
            ActivityMain activity = Host.launch();
            // The category is set statically before refreshView, so the refresh builds the grid
            // for "Todas".
            ActivityMain.setCategory("Todas");
            activity.refreshView("");
            String download = System.getProperty("download");
            if (download != null) {
                // Granted before the click: without it the button only asks for the permission
                // (see DownloadTest), and runUntil would time out after 20 s.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                for (int i = 0; i < activity.adapterCatalog.getCount(); i++) {
                    final Magazine magazine = activity.adapterCatalog.getItem(i);
                    // Every title that matches is downloaded, not just the first; with no match
                    // the loop does nothing and the listing still prints.
                    if (magazine.getTitle().equals(download)) {
                        // Passing null as the convertView builds a fresh cell for this position,
                        // so the click reaches that magazine's own button.
                        activity.adapterCatalog.getView(i, null, activity.gridView)
                                .findViewById(R.id.caja_cat_btn_desc).performClick();
                        Host.runUntil(new Callable<Boolean>() {
                            public Boolean call() {
                                return magazine.isDownloaded();
                            }
                        });
                        System.out.println("Downloaded " + download + " to " + magazine.getPathOnDevice());
                    }
                }
            }
            for (int i = 0; i < activity.adapterCatalog.getCount(); i++) {
                View cell = activity.adapterCatalog.getView(i, null, activity.gridView);
                Magazine magazine = activity.adapterCatalog.getItem(i);
                Button button = (Button) cell.findViewById(R.id.caja_cat_btn_desc);
                // Example line: "title | number | downloaded: Leer" for a downloaded issue,
                // "download" when the button has no label, otherwise the label itself, such as
                // "Comprar".
                System.out.println(text(cell, R.id.caja_cat_titulo) + " | " + text(cell, R.id.caja_cat_numero) + " | "
                        + (magazine.isDownloaded() ? "downloaded: " + button.getText()
                        : button.getText().length() == 0 ? "download" : button.getText()));
            }
        } finally {
            server.stop();
        }
    }

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }
}
