/*
 * Binds each Magazine to a recycled or newly inflated cell and gives the main button one of three
 * roles. A downloaded magazine gets read, a free or purchased one gets download, and any other
 * gets buy through the billing helper. A successful purchase marks the magazine purchased and
 * rebinds the grid, so the same cell then offers the download. Downloads are handed to DownloadPDF
 * together with the cell. A cell whose download is running is returned right after its text, cover
 * and info button are bound.
 */
package com.pelriro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelriro.util.IabHelper;
import com.pelriro.util.IabResult;
import com.pelriro.util.Purchase;

import es.itbook.panenka.R;

import java.util.ArrayList;

/**
 * The catalog grid's cells: cover, title, number, the info button and one button that downloads,
 * reads or buys the magazine.
 */
public class ListAdapterCatalog extends ArrayAdapter<Magazine> {

    private static final int RC_REQUEST = 10001;
    private final int resource;
    /**
     * May be null, and then buy buttons do nothing.
     */
    private final IabHelper mHelper;
    private final CoversListener listener;

    public ListAdapterCatalog(Context context, int resource, ArrayList<Magazine> magazines, Utils utils,
                              IabHelper mHelper, CoversListener listener) {
        super(context, resource, magazines);
        this.resource = resource;
        this.mHelper = mHelper;
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView may be a cell used before for another magazine, so every widget state below
        // has to be set again on each path.
        final View cell = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        // For a namePDF of panenka50.pdf the cover read is files/portadas/panenka50.jpg: the name
        // up to and including its last dot is kept and jpg is appended. A missing cover file
        // decodes to null and leaves the image empty.
        final Magazine magazine = getItem(position);

        ((TextView) cell.findViewById(R.id.caja_cat_titulo)).setText(magazine.getTitle());
        ((TextView) cell.findViewById(R.id.caja_cat_numero)).setText(magazine.getNumberDescription());
        // DownloadMagazines saves the cover as files/portadas/ + the file name with its extension as jpg.
        String name = magazine.getNamePDF();
        ((ImageView) cell.findViewById(R.id.caja_cat_portada)).setImageBitmap(BitmapFactory.decodeFile(
                getContext().getFilesDir() + "/portadas/" + name.substring(0, name.lastIndexOf(".") + 1) + "jpg"));

        // The info button is wired before the early return, so it still works while a download
        // runs.
        cell.findViewById(R.id.caja_cat_btn_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), InfoMagazine.class);
                intent.putExtra(InfoMagazine.TITULO_INFO, magazine.getTitle());
                intent.putExtra(InfoMagazine.DESCRIPCION_INFO, magazine.getNumberDescription());
                intent.putExtra(InfoMagazine.IDE_INFO, magazine.getIde());
                getContext().startActivity(intent);
            }
        });

        // A download in progress keeps the widgets and the cancel button that DownloadPDF set.
        if (magazine.getDescarga_completada() == 1) {
            // Returning here keeps the progress text, the bar and the curtain visible; the resets
            // below would hide a running download.
            return cell;
        }
        // For states 0 and 2 the progress widgets are hidden, since a recycled cell or a finished
        // download may still show them.
        cell.findViewById(R.id.text_percentage).setVisibility(View.INVISIBLE);
        cell.findViewById(R.id.caja_cat_progress).setVisibility(View.INVISIBLE);
        cell.findViewById(R.id.caja_cat_cortina).setVisibility(View.INVISIBLE);
        cell.findViewById(R.id.caja_cat_btn_info).setVisibility(View.VISIBLE);

        // Each branch replaces the background, the text and the listener, so a reused cell never
        // keeps another magazine's action.
        Button boton = (Button) cell.findViewById(R.id.caja_cat_btn_desc);
        if (magazine.isDownloaded()) {
            boton.setBackgroundResource(R.drawable.custom_button_info);
            boton.setText(R.string.leer);
            boton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LibraryActivity.openPDF(getContext(), magazine.getPathOnDevice());
                }
            });
        } else if (magazine.getProductIdentifier().length() == 0 || magazine.isPurchased()) {
            // Free issues (no product identifier) and purchased ones download.
            boton.setBackgroundResource(R.drawable.custom_button_download);
            // The download drawable carries the look, so text left over from a price or a label is
            // cleared.
            boton.setText("");
            boton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cell is handed to the download so it can drive this cell's progress
                    // widgets.
                    new DownloadPDF(getContext(), magazine, listener).startDownload(cell);
                }
            });
        } else {
            boton.setBackgroundResource(R.drawable.custom_button_info);
            // A known store price is shown; an empty price falls back to the generic buy label.
            if (magazine.getPrice().length() != 0) {
                boton.setText(magazine.getPrice());
            } else {
                boton.setText(R.string.comprar);
            }
            boton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mHelper == null) {
                        return;
                    }
                    // The adapter's context is cast to Activity here, so the adapter must be built
                    // with an Activity.
                    mHelper.launchPurchaseFlow((Activity) getContext(), magazine.getProductIdentifier(), RC_REQUEST,
                            new IabHelper.OnIabPurchaseFinishedListener() {
                                @Override
                                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                                    // Only success changes state, so a failed or cancelled
                                    // purchase keeps the buy button. notifyDataSetChanged rebinds
                                    // the cells, and this one then takes the download branch.
                                    if (result.isSuccess()) {
                                        magazine.setPurchased(true);
                                        notifyDataSetChanged();
                                    }
                                }
                            });
                }
            });
        }
        return cell;
    }
}
