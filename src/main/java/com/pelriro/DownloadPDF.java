/*
 * Runs one magazine download through the AWS TransferUtility and mirrors its progress on a catalog
 * cell. The constructor takes the TransferUtility from Utils. startDownload must then be given the
 * cell's view: it binds the widgets, checks storage permission, sets the device path and download
 * state, starts the transfer and wires the cancel button. Transfer callbacks update the progress
 * bar and text; on completion they unpack zip files and signal the CoversListener, and on cancel
 * or failure they delete the file and restore the idle look.
 */
package com.pelriro;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;

import es.itbook.panenka.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Downloads one magazine file from the "pelriro.panenka" S3 bucket into external
 * storage/app_name. It drives the progress widgets in the given view and reports completion to the
 * listener.
 */
class DownloadPDF {

    Context context;
    private AmazonS3Client s3;
    private final int INDEX_NOT_CHECKED = -1;
    /**
     * Id of the running transfer, read by the cancel button's click handler.
     */
    private int idDownload;

    Utils util;


    private CoversListener coverListener;
    private Magazine magazine;
    private ImageView spinnerImage;
    private Button botonCancelar;
    private Button botonInfo;

    private TransferUtility transferUtility;
    ArrayList<HashMap<String, Object>> transferRecordMaps;
    List<TransferObserver> observers;
    int checkedIndex;
    private TextView percentage_text;
    private ProgressBar progressBar;


    private int REQUEST_CODE;



    DownloadPDF(Context context, Magazine magazine, CoversListener coversListener){
        this.context = context;
        this.magazine = magazine;

        coverListener = coversListener;

        util = new Utils(this.context);

        transferUtility = util.getTransferUtility(context);


    }

    /**
     * The widgets looked up here are kept in fields because the transfer callbacks update them
     * later; each id must exist in the given view.
     */
    void startDownload(final View view){

        Resources res = context.getResources();

        percentage_text =(TextView) view.findViewById(R.id.text_percentage);
        progressBar=(ProgressBar) view.findViewById(R.id.caja_cat_progress);
        botonCancelar = (Button) view.findViewById(R.id.caja_cat_btn_desc);
        botonInfo = (Button) view.findViewById(R.id.caja_cat_btn_info);
        spinnerImage = (ImageView) view.findViewById(R.id.caja_cat_cortina);

        //Set default values to start download
        progressBar.setProgressDrawable(res.getDrawable(R.drawable.my_progress));
        percentage_text.setText("0 %");
        botonCancelar.setBackgroundResource(R.drawable.custom_button_info);
        botonCancelar.setTextColor(Color.WHITE);
        botonCancelar.setText(R.string.wait);


        //Show download elements
        percentage_text.setVisibility(View.VISIBLE);
        botonInfo.setVisibility(View.INVISIBLE);
        botonCancelar.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        spinnerImage.setVisibility(View.VISIBLE);



        // Without write permission the cell returns to its idle look and permission is requested
        // through the context, which must be an Activity for the cast; no transfer starts in this
        // call.
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //Oops, we don't have permission... let's fix that
            percentage_text.setVisibility(View.INVISIBLE);
            botonInfo.setVisibility(View.VISIBLE);
            botonCancelar.setText("");
            botonCancelar.setBackgroundResource(R.drawable.custom_button_download);
            progressBar.setVisibility(View.INVISIBLE);
            spinnerImage.setVisibility(View.INVISIBLE);

            ActivityCompat.requestPermissions((Activity)context,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_CODE);



        } else {

            // Only "jpg" is swapped for "pdf", so a zip is saved under its own name, e.g.
            // "ed12.zip", while pathOnDevice below points to the "ed12.pdf" it unpacks to.
            final File file = new File(Environment.getExternalStorageDirectory()
                    + "/" + context.getResources().getString(R.string.app_name) + "/" + magazine.getNamePDF().replace("jpg", "pdf"));

            if (magazine.getNamePDF().contains("zip")) {
                magazine.setPathOnDevice(Environment.getExternalStorageDirectory()
                        + "/" + context.getResources().getString(R.string.app_name)
                        + "/" +magazine.getNamePDF().replace("zip","pdf"));

            } else {
                magazine.setPathOnDevice(Environment.getExternalStorageDirectory()
                        + "/" + context.getResources().getString(R.string.app_name)
                        + "/" +magazine.getNamePDF().replace("jpg","pdf"));
            }

            // 1 means downloading. Completion, failure and cancellation set it to 2.
            magazine.setDescarga_completada(1);

            final TransferObserver observer = transferUtility.download(
                    "pelriro.panenka", // The bucket to download from
                    magazine.getNamePDF(), // The key for the object to download
                    file       // The file to download the object to
            );



            // Kept so the cancel click can refer to this transfer after startDownload returns.
            idDownload = observer.getId();
            observer.setTransferListener(new TransferListener() {


                @Override
                public void onError(int id, Exception e) {
                    // The transfer then turns FAILED, which onStateChanged handles like a cancel.
                    Log.e("ContentValues", "onError: " + id, e);
                }

                @Override
                public void onProgressChanged(int id, final long current, final long total) {
                    Log.d("ContentValues", String.format("onProgressChanged: %d, total: %d, current: %d",
                            id, total, current));

//Funcionalidad de ProgressBar
                    if(total!=0) {
                        // Computed in long arithmetic before the cast, e.g. 2,500,000 of
                        // 10,000,000 bytes gives 25; a total of 0 skips the update to avoid
                        // dividing by zero.
                        final int dl_progress = (int) (100 * current / total);
                        // runOnUiThread needs an Activity, so with any other context only the log
                        // line is written.
                        if (context instanceof Activity) {

                            ((Activity) context).runOnUiThread(new Runnable() {
                                public void run() {

                                    progressBar.setProgress(dl_progress);
                                    // Uses 1,000,000 bytes per MB, e.g. "2.5MB de\n10.0MB"; the
                                    // decimal separator follows the default locale.
                                    percentage_text.setText( String.format("%.1f", ((float)current/1000000))+"MB de\n"+String.format("%.1f", ((float)total/1000000))+"MB");

                                    // For a zip that has fully arrived, the text switches to
                                    // "Instalando..." because unpacking still follows.
                                    if(magazine.getNamePDF().contains("zip") && current==  total) percentage_text.setText("Instalando...");

                                    Log.d("Pogress ->", String.valueOf(dl_progress));
                                }
                            });
                        }
                    }
                }

                @Override
                public void onStateChanged(int id, TransferState state) {
                    Log.d("ContentValues", "onStateChanged: " + id + ", " + state);
                    if(state== TransferState.COMPLETED) {

                        if (magazine.getNamePDF().contains("zip")) {

                            // The zip is unpacked into the app folder before the state becomes 2,
                            // and only then is the listener called with "magazine_download" plus
                            // the name, e.g. "magazine_downloaded12.zip".
                            util.unpackZip(Environment.getExternalStorageDirectory()
                                    + "/" + context.getResources().getString(R.string.app_name), magazine.getNamePDF());
                        }


                        //el estado finalizado cambia al numero 2
                        magazine.setDescarga_completada(2);

                        coverListener.callback("magazine_download"+magazine.getNamePDF());
                    } else if(state== TransferState.CANCELED || state== TransferState.FAILED){
                        // A partial file would pass for a downloaded magazine at the next catalog load.
                        file.delete();
                        magazine.setDescarga_completada(2);

                        botonInfo.setVisibility(View.VISIBLE);
                        percentage_text.setVisibility(View.INVISIBLE);
                        spinnerImage.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                        botonCancelar.setBackgroundResource(R.drawable.custom_button_download);
                        botonCancelar.setText("");
                    }


                }
            });

            // Cancelling moves the transfer to CANCELED, which onStateChanged handles by deleting
            // the file and resetting the cell.
            botonCancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    transferUtility.cancel(idDownload);
                }
            });

        }

    }

}
