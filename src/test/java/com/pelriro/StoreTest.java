/*
 * Checks that, on the catalog as launched, the button of a paid issue (item 2, labelled "Comprar")
 * changes nothing and starts no service. It also checks that the free issue at item 0 moves to
 * state 1 and starts the S3 TransferService at once, before any looper run.
 */
package com.pelriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.Button;

import es.itbook.panenka.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** With the shipped settings (store off), free issues download and paid ones do not. */
public class StoreTest extends AppTest {

    @Test
    public void aFreeIssueStartsItsDownloadAndAPaidOneDoesNot() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        launchAll();

        Magazine paid = activity.adapterCatalog.getItem(2);
        assertEquals("panenka48", paid.getProductIdentifier());
        Button buy = (Button) cell(2).findViewById(R.id.caja_cat_btn_desc);
        assertEquals("Comprar", buy.getText().toString());
        buy.performClick();
        assertEquals(0, paid.getDescarga_completada());
        // Checked before the free click, because getNextStartedService consumes recorded starts;
        // the paid click must not have queued any.
        assertNull(shadowOf(application).getNextStartedService());

        Magazine free = activity.adapterCatalog.getItem(0);
        cell(0).findViewById(R.id.caja_cat_btn_desc).performClick();
        // Read straight after the click, so the state moves to 1 and the service start is recorded
        // synchronously inside the click handler.
        assertEquals(1, free.getDescarga_completada());
        assertEquals("com.amazonaws.mobileconnectors.s3.transferutility.TransferService",
                shadowOf(application).getNextStartedService().getComponent().getClassName());
    }
}
