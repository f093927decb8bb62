/*
 * Builds the magazine catalog and then fetches each issue's cover. startCatalogDownload marks the
 * manager's catalog as unfinished and runs DescargarCatalogo. On a worker thread it fetches the
 * category and issue JSON, turns each issue into a Magazine appended to the catalog list, and
 * sorts that list. On the UI thread it hands the catalog back to the manager, tells the
 * CoversListener "catalog_download" and starts one DescargarPortada per issue. Each cover task
 * reads a saved cover from the app's files dir or downloads it, then saves and reports only the
 * new ones.
 */
package com.pelriro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;

import com.pelriro.util.IabHelper;

import es.itbook.panenka.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadMagazines {
    private final String TAG = "Download Magazines";
    private final static int WITHOUT_CATALOG = 1;
    private final static int ALERT = 2;
    private final static int SALIR = 3;

    /**
     * Obtained from the manager and filled in place by crearEdicionCatalogo, then handed back
     * through setCatalog in onPostExecute.
     */
    private ArrayList<Magazine> catalog;
    private String urlInfo = null;


    private Utils pelriroGlobal = null;

    /**
     * Category labels in display order, highest priority first, passed to the manager as an array.
     */
    private List<String> categories = new ArrayList<String>();
    CoversListener coversListener;

    private Context context = null;
    View llMagazine;

    private static final int RC_REQUEST = 10001;
    private static IabHelper mHelper;

    private static String readCategories;
    private static String readCatalogInfo;
    private SharedPreferences preferencias = null;
    private SharedPreferences.Editor editor = null;
    private static Activity activity;
    private ManagerMagazines manager;
    private int magazineToDownload;

    public static final String PREF_DESACARGANDO = "descargando";
    public static final String PREF_DOWNLOADING = "downloading";

    public DownloadMagazines(Context context, ManagerMagazines manager, CoversListener coversListener){

        // Permits every operation on the calling thread, including network and disk access on the
        // main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder ().permitAll ().build ();
        StrictMode.setThreadPolicy (policy);
        this.context=context;
        this.manager = manager;
        this.coversListener=coversListener;
        pelriroGlobal=new Utils(this.context);
        catalog = this.manager.getCatalog();

        // The backPressId resource is appended straight after the urlInfo resource, with no
        // separator added.
        urlInfo=this.context.getResources().getString(R.string.urlInfo)+ this.context.getResources().getString(R.string.backPressId);

    }

    public void startCatalogDownload(){
        // Set back to true only in DescargarCatalogo.onPostExecute, so the manager can see a run
        // is still in progress.
        manager.setCatalogFinished(false);
        // doInBackground reads only the URL at index 0; the enclosing context field is used for
        // everything else.
        new DescargarCatalogo().execute(urlInfo, context);
    }


    /**
     * Takes a Magazine at index 0 and a Context at index 1, loads the cover as a Bitmap on a
     * worker thread, and saves it as JPEG on the UI thread when it was not on disk before.
     */
    private class DescargarPortada extends   AsyncTask<Object, Void, Void>   {   //se realiza el progreso de descarga
        private final String TAG = "DescargaPortada";
        private Context contexto=null;
        private Bitmap portada = null;
        private String fname="";
        private File archivoPortada = null;
        @Override
        protected Void doInBackground(Object... magazineEvaluate) {
            Magazine magazine=(Magazine) magazineEvaluate[0];
            String urlPortada=magazine.getImageUrl();
            contexto=(Context) magazineEvaluate[1];

            // Takes the URL's last path segment up to its final dot, e.g. ".../ed12.pdf" gives
            // "ed12", which becomes "ed12.jpg"; ".../ed12.pdf.zip" gives "ed12.pdf", which the
            // replace below turns into "ed12.jpg".
            fname = magazine.getUrl().substring(magazine.getUrl().lastIndexOf("/") + 1, magazine.getUrl().lastIndexOf("."));
            //get the name of the cover
            fname=fname.replace(".pdf", ".jpg");
            fname=fname.replace(".zip", ".jpg");
            if(!fname.endsWith(".jpg"))
                fname+=".jpg";
            try {
                descargaFichero(urlPortada);
            } catch (Exception e) {
                Log.w("doInBackground", e.getMessage());

                e.printStackTrace();
            }
            return null;
        }
        private void descargaFichero(String urlPortada){
            String directorio = contexto.getFilesDir() + "/portadas/";
            String fullPath = directorio + fname;
            try {
                archivoPortada = new File(fullPath);
                // A cover already on disk is only decoded; onPostExecute then sees the file and
                // neither rewrites it nor reports progress.
                if (archivoPortada.exists() ) {
                    portada = BitmapFactory.decodeFile(fullPath);
                } else {
                    URL url = new URL(urlPortada);
                    HttpURLConnection conexion = (HttpURLConnection) url.openConnection();
                    conexion.connect();
                    // Decoded directly from the HTTP stream; nothing is written here, so saving
                    // happens later on the UI thread.
                    portada = BitmapFactory.decodeStream(conexion.getInputStream());
                }
            } catch (Exception e) {

                Log.w(TAG+".descargaFichero", e.getMessage());

                e.printStackTrace();
            }
        }
        @Override
        protected void onPostExecute(Void aVoid) {   //se setea la imagen descargada
            try {
                // Only a cover fetched in this run is written and reported with "progreso", so the
                // listener hears once per new cover; exceptions thrown by graba end up in the
                // catch below.
                if (!archivoPortada.exists()) {
                    graba(portada);

                    coversListener.callback("progreso");
                }
            } catch (Exception e) {
                Log.w(TAG+".onPostExecute",  "No ha sido posible cargar la portada");

                e.printStackTrace();
            }
        }
        public void graba(Bitmap bitmap) {
            String directorio = contexto.getFilesDir() + "/portadas";
            final File dirFichero = new File(directorio);
            try {
                if (!dirFichero.exists()) {
                    // mkdir creates only the "portadas" level, inside the files dir.
                    dirFichero.mkdir();
                }
                File fichero = new File(dirFichero, fname);
                FileOutputStream streamEscritura = new FileOutputStream(fichero);
                // Quality 100 is the highest JPEG quality, so the saved cover is as close to the
                // decoded bitmap as JPEG allows.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, streamEscritura);
                streamEscritura.flush();
                streamEscritura.close();
            } catch (FileNotFoundException e) {
                Log.w(TAG+".graba", e.getMessage());

                e.printStackTrace();
            } catch (IOException e) {
                Log.w(TAG+".graba", e.getMessage());

                e.printStackTrace();
            }
        }
    }
    /**
     * Errors on the worker thread are only logged, so onPostExecute still runs, perhaps with an
     * empty catalog, which brings up the not-found dialog.
     */
    private class DescargarCatalogo extends AsyncTask<Object, Integer, Void> {

        private static final String TAG = "DescargarCatalogo";

        /** worker thread (not main thread) */
        @Override
        protected Void doInBackground(Object... catalogEvaluate) {

            String urlCatalogue = (String ) catalogEvaluate[0];

            try {
                crearEdicionCatalogo(urlCatalogue);

            } catch (Exception e) {
                Log.w("DescargarCatalogo", "Error en doInBackground");
                e.printStackTrace();
            }

            return null;
        }

        /** UI thread */
        @Override
        protected void onPostExecute(Void aVoid) {

            // The finished flag and the catalog reach the manager before the listener callback, so
            // the code handling "catalog_download" sees both.
            manager.setCatalogFinished(true);

            manager.setCatalog(catalog);

            coversListener.callback("catalog_download");

            if(catalog.isEmpty()){
                showDialogCatalogNotFound();
            }
            // Cover tasks start only after the catalog callback, one per issue, each independent
            // of the others.
            for (Magazine magazine : catalog) {
                new DescargarPortada().execute(magazine, context);
            }
        }

        @SuppressLint("NewApi")
        public void crearEdicionCatalogo(String urlCatalogue) {

            // Built the same way as urlInfo, from the urlCategories and backPressId resources.
            String urlCategories = context.getResources().getString(R.string.urlCategories)+ context.getResources().getString(R.string.backPressId);

            String url2 = context.getResources().getString(R.string.urlInfoExtendida);
            try {

                // Both responses are cached in static fields, so later runs in the same process
                // reparse the first text and skip the network. A failed fetch gives "", which is
                // fetched again on the next run.
                if(readCategories==null || readCategories.isEmpty()) readCategories = leerJSON(urlCategories);
                if(readCatalogInfo==null || readCatalogInfo.isEmpty()) readCatalogInfo = leerJSON(urlCatalogue);

                JSONArray ja = new JSONArray(readCatalogInfo);
                // Categories that fail to parse are skipped, and the issues are still built.
                JSONArray ja_categories = null;
                try {
                    ja_categories = new JSONArray(readCategories);
                } catch (JSONException e) {
                    Log.w(TAG, "Categorias no validas: " + e.getMessage());
                }
                if (ja_categories != null) {

                    pelriroGlobal.splitCategories(ja_categories);

                    final int len_categories = ja_categories.length();
                    // Reverse order makes keys iterate from the highest priority down, e.g.
                    // priorities 3, 1 and 5 give the labels in the order 5, 3, 1; two categories
                    // with the same priority keep only the later label.
                    TreeMap<Integer, String> map = new TreeMap<Integer, String>(Collections.reverseOrder());

                    for (int i = 0; i < len_categories; i++) {
                        JSONObject jo_categories = ja_categories.getJSONObject(i);
                        map.put(jo_categories.getInt("Prioridad"), jo_categories.getString("Categoria"));
                    }

                    // Key 1000 puts the "todas" label first unless a priority exceeds 1000, and it
                    // replaces any category whose priority is exactly 1000.
                    map.put(1000, context.getResources().getString(R.string.todas));

                    for (String value : map.values()) {
                        categories.add(value);
                    }
                }

                // With no valid categories this passes whatever the list holds, which is empty on
                // a first run.
                manager.setCategories(categories.toArray(new String[categories.size()]));


                // Counts every entry in the issue array, set before any issue is parsed.
                manager.total_portadas = ja.length();

                for (int i = 0; i < ja.length(); i++) {

                    ArrayList<String> listdata = new ArrayList<String>();

                    final JSONObject jo = ja.getJSONObject(i);
                    final Magazine magazine = new Magazine();
                    // A missing or mistyped key throws JSONException, which is logged here; if
                    // namePDF was already set, the issue is still added with the fields read so
                    // far.
                    try {
                        magazine.setIde(jo.getString("ide"));
                        // selectLenguaje keeps the part of the title that matches the device
                        // language.
                        magazine.setTitle(selectLenguaje(jo.getString("title")));
                        magazine.setUrl(jo.getString("url"));
                        magazine.setImageUrl(jo.getString("imageUrl"));
                        JSONArray jArray = jo.getJSONArray("categorie");
                        for (int c = 0; c < jArray.length(); c++) {
                            listdata.add(jArray.getString(c));
                        }
                        magazine.setCategorie(listdata);
                        magazine.setNumberDescription(jo.getString("numberDescription"));
                        if(jo.getString("productIdentifier")!=null){
                            // The product identifier is stored in lower case, so later comparisons
                            // with it depend on the other side being lower case too.
                            magazine.setProductIdentifier(jo.getString("productIdentifier").toLowerCase());
                            Log.d("crearEdicionCatalogo", "productIdentifier " + magazine.getProductIdentifier());
                        } else magazine.setProductIdentifier("");
                        magazine.setEditionDate(jo.getString("editionDate"));
                        magazine.setExtendedInfo(jo.getBoolean("isExtendedInfo"));
                        magazine.setDownloadPortada(jo.getString("downloadPortada"));
                        magazine.setFichaPais(jo.getString("fichaPais"));
                        magazine.setTag(jo.getString("tag"));
                        magazine.setNode(jo.getString("tag"));
                        magazine.setState(jo.getString("tag"));
                        magazine.setIde(jo.getString("ide"));
                        // Last path segment of the URL with its extension, e.g. ".../ed12.zip"
                        // gives "ed12.zip"; DownloadPDF uses it as the object key.
                        magazine.setNamePDF(magazine.getUrl().substring(magazine.getUrl().lastIndexOf("/") + 1));
                        if(jo.getString("androidID")!=null){
                            String file = pelriroGlobal.obtenerFile(magazine.getUrl());
                            // Drops the last four characters of what obtenerFile returns, e.g.
                            // "ed12.pdf" becomes "ed12", and the androidID password is stored
                            // under that key in "MisPreferencias".
                            String key = file.substring(0, file.length() -4);
                            magazine.setPassword(jo.getString("androidID"));
                            preferencias = context.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
                            editor = preferencias.edit();
                            editor.putString(key, magazine.getPassword());
                            // commit writes synchronously, which is acceptable here because this
                            // runs on the worker thread.
                            editor.commit();
                        }
                    }catch (Exception e){
                        Log.w(TAG, "Error en ejecucion al obtener ID: "+e.getMessage());
                        e.printStackTrace();
                    }



                    // A zip issue points to the PDF it unpacks to, e.g. "ed12.zip" gives
                    // app_name/"ed12.pdf"; replace changes every occurrence of "zip" or "jpg" in
                    // the name, not only the extension.
                    if (magazine.getNamePDF().contains("zip")) {
                        magazine.setPathOnDevice(Environment.getExternalStorageDirectory()
                                + "/" + context.getResources().getString(R.string.app_name)
                                + "/" +magazine.getNamePDF().replace("zip","pdf"));
                    } else {
                        magazine.setPathOnDevice(Environment.getExternalStorageDirectory()
                                + "/" + context.getResources().getString(R.string.app_name)
                                + "/" +magazine.getNamePDF().replace("jpg","pdf"));
                    }

                    // This is the same path DownloadPDF writes to, so any file there marks the
                    // issue as downloaded; for a zip issue it is the zip name itself.
                    File f1 = new File(Environment.getExternalStorageDirectory()
                            + "/" + context.getResources().getString(R.string.app_name), magazine.getNamePDF().replace("jpg","pdf"));

                    if (f1.exists())
                        magazine.setDownloaded(true);
                    catalog.add(magazine);
                }

                if (catalog != null) {
                    // The second is compared with the first, so the newest editionDate comes
                    // first. The dates are compared as strings, which matches chronological order
                    // only for formats like yyyy-MM-dd.
                    Collections.sort(catalog, new Comparator<Magazine>() {
                        @Override
                        public int compare(Magazine first, Magazine second) { //orden inverso por fecha de edicion, la mas reciente primero

                            return second.getEditionDate().compareTo(first.getEditionDate());
                        }

                    });
                }
            }catch (Exception e){
                Log.w(TAG, "Error en ejecucion de crearEdicionCatalogo: "+e.getMessage());
                e.printStackTrace();
            }

        }

        /**
         * setCancelable(false) means only the OK button dismisses the dialog; its message is the
         * catNotFound_Title string.
         */
        private void showDialogCatalogNotFound() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.catNotFound_Title)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {

                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }

        /**
         * Returns the response body with its lines joined, or "" when the status is not 200; after
         * an I/O error it returns whatever was read before the failure.
         */
        public String leerJSON(String urlJSON){

            StringBuilder stringBuilder = new StringBuilder();

            HttpClient client = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(urlJSON);

            try
            {
                HttpResponse response = client.execute(httpGet);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode == 200)
                {
                    HttpEntity entity = response.getEntity();
                    InputStream inputStream = entity.getContent();
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(inputStream));
                    String line;
                    // readLine strips line terminators, so a line break inside a JSON string value
                    // is lost when the lines are joined.
                    while ((line = reader.readLine()) != null)
                    {
                        stringBuilder.append(line);
                    }

                }
            }catch (ClientProtocolException p){
                Log.w(TAG, "Error en ejecucion de obtenerInfoCatalogos (Conexion): "+p.getMessage());
                p.printStackTrace();
            }catch (IOException e){
                Log.w(TAG, "Error en ejecucion de obtenerInfoCatalogos (Fichero): "+e.getMessage());
                e.printStackTrace();
            }finally {
                // Closes the response's connection too.
                client.getConnectionManager().shutdown();
            }

            return stringBuilder.toString();

        }

    }
    /**
     * Splits a title at ";PME:", e.g. "Hola;PME:Hello" gives "Hola" when the display language is
     * "español" or "català" and "Hello" otherwise; a title without the marker is returned
     * unchanged.
     */
    static String selectLenguaje(String title){
        //Cambiamos el titulo al seleccionado.

        String titulo;

        if (title.contains(";PME:")){
            // getDisplayLanguage names the language in the default locale, so Spanish and Catalan
            // appear under their own names, which is what the comparison below expects.
            String lenguaje = Locale.getDefault().getDisplayLanguage();
//agarro el string con el lenguaje que interesa.
            int pos = title.indexOf(";PME:");
//ahora extraigo los substrings
            if (lenguaje.equals("español") || (lenguaje.equals("català"))){
                titulo =  title.substring(0, pos);
            } else{
                titulo = title.substring(pos+";PME:".length(), title.length());
            }
        } else{
            titulo = title;
        }
        return titulo;

    }

}
