/*
 * Scans the app's folder on external storage for files ending in .pdf, sorts them and lists their
 * names. A tap passes the path of the matching file to openPDF, which asks the system for a PDF
 * viewer. The catalog grid also calls openPDF for its read button.
 */
package com.pelriro;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import es.itbook.panenka.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

/**
 * Lists the magazines downloaded to external storage/app_name and opens the picked one.
 */
public class LibraryActivity extends ListActivity {

    private File[] pdfs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File folder = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
        pdfs = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".pdf");
            }
        });
        // listFiles returns null when the folder is missing or unreadable, so the list falls back
        // to empty instead of failing.
        if (pdfs == null) {
            pdfs = new File[0];
        }
        // Files sort by path, and names is built in that same order, so a list position indexes
        // pdfs directly in onListItemClick.
        Arrays.sort(pdfs);
        String[] names = new String[pdfs.length];
        for (int i = 0; i < pdfs.length; i++) {
            names[i] = pdfs[i].getName();
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        openPDF(this, pdfs[position].getPath());
    }

    /** Opens the PDF at path in a PDF viewer. */
    static void openPDF(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The file URI together with the PDF MIME type lets the system offer a matching viewer.
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/pdf");
        context.startActivity(intent);
    }
}
