/*
 * Drives the main catalogue screen: it starts Flurry analytics and OneSignal, picks a tablet or
 * phone layout, starts the catalogue download and a background service, and hides a splash view
 * after two seconds. When the download reports back through callback with "catalog_download",
 * inicializaCompras sets up the in-app store or skips it when the store flag is off, and then
 * refreshView rebuilds the grid adapter from filterByCategory. The static category, set by the
 * category dialog or the search dialog, and the search text decide which magazines are shown. A
 * local broadcast receiver, registered only between onResume and onPause, gets this activity as
 * its listener.
 */
package com.pelriro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.onesignal.OneSignal;
import com.pelriro.util.IabException;
import com.pelriro.util.IabHelper;
import com.pelriro.util.IabResult;
import com.pelriro.util.Inventory;
import com.pelriro.util.SkuDetails;

import es.itbook.panenka.R;

import java.util.ArrayList;

public class ActivityMain extends FragmentActivity implements CoversListener {

    public ListAdapterCatalog adapterCatalog;
    public ManagerMagazines managerMagazines;
    public GridView gridView;
    Utils utils;
    /**
     * Reused by every filterByCategory call: it is cleared and refilled in place, so each adapter
     * built in refreshView receives this same list object.
     */
    ArrayList<Magazine> array_to_show = null;
    public String empty_search = "";
    /**
     * Static, so it outlives this instance and is reached through the static accessors;
     * filterByCategory reads it on every refresh and calls equals on it, so it must be non-null by
     * then.
     */
    private static String category;
    /**
     * Read in onResume to decide whether to rebuild the grid; this class never sets it, so only
     * outside callers of the setter change it.
     */
    private static boolean shouldRefresh;

    public static final String ACTION_PASA_DATOS = "es.itbook.pmclone2.PASA_DATOS";

    //Constantes para los Preferences
    public static final String PREF_DESACARGANDO = "downloading";
    public static final String NUEVA_DESCARGA = "revistaNueva";
    public static final String DIFUSION_NOMBRE_ZIP = "nombreZipRevistaDifusion";
    public static final String DIFUSION_REFERENCIA = "referenciaRevistaDifusion";
    public static final String RELOAD = "recargaObjetosRevistas";
    public static final String DIFUSION_FIN = "finServicio";

    public static void setCategory(String cat) {
        category = cat;
    }

    public static String getCategory() {
        return category;
    }

    public static boolean isShouldRefresh() {
        return shouldRefresh;
    }

    public static void setShouldRefresh(boolean shouldRefresh) {
        ActivityMain.shouldRefresh = shouldRefresh;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        FlurryAgent.setLogEnabled(false);
        // The key comes from resources; sessions are opened in onResume and closed in onPause with
        // the same key.
        FlurryAgent.init(this, this.getResources().getString(R.string.flurryKey));

        //OneSignal
        OneSignal.startInit(this).init();

        utils = new Utils(this);
        //Queremos una vista diferente en funcion de si tenemos un dispositivo grande o pequeño
        if (utils.isTablet())
            setContentView(R.layout.activity_main_tablet);
        else
            setContentView(R.layout.activity_main_movil);


        //obtenemos el Gridview
        gridView = (GridView) findViewById(R.id.gridviewcatalog);

        // Created before the download starts so the download has a manager to fill; its completion
        // arrives later through callback.
        managerMagazines = new ManagerMagazines(this);
        //Conectamos para obtener las revistas y vemos si se necesita actualizar el catalogo
        new DownloadMagazines(getApplicationContext(), managerMagazines, this).startCatalogDownload();

        // Must exist before any refreshView, because filterByCategory clears it rather than
        // creating a new list.
        array_to_show = new ArrayList<Magazine>();
        setNumColumns();

        setCategory("Novedades");

        startService(new Intent(this, BroadcastService.class));

        final RelativeLayout splash = (RelativeLayout) findViewById(R.id.splash);
        // The Handler is made on the main thread, so the runnable runs there after 2000 ms;
        // INVISIBLE hides the splash but keeps its layout space.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                splash.setVisibility(View.INVISIBLE);
            }
        }, 2000);//Tiempo de espera para mostrar el Splash Screen
    }

    //REVISTAS DESCARGADAS
    PDFBroadcastReceiver pdfBroadcastReceiver;

    @Override
    protected void onResume() {
        super.onResume();
        FlurryAgent.onStartSession(this, this.getResources().getString(R.string.flurryKey));
        //Receive the broadcast if you in the activity
        pdfBroadcastReceiver = new PDFBroadcastReceiver();
        pdfBroadcastReceiver.setListener(this);
        IntentFilter localIntentFilter = new IntentFilter(MyIntentService.ACTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(pdfBroadcastReceiver, localIntentFilter);
        //Vemos si tenemos que actualizar la lista con los ficheros descargados.
        if (isShouldRefresh()) {
            // Passes the empty search so the grid shows the whole current category.
            refreshView(empty_search);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        FlurryAgent.onEndSession(ActivityMain.this);
        // Unregister the broadcast when onpause
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pdfBroadcastReceiver);
    }

    /**
     * Landscape or a big screen gives two columns, otherwise one: a portrait phone gets 1, a
     * landscape phone gets 2, and a big device gets 2 in either orientation.
     */
    private void setNumColumns() {
        int numColumns = 1;
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            numColumns = 2;
        }
        if (utils.isBig())
            numColumns = 2;

        gridView.setNumColumns(numColumns);

    }


    public void inputCode(View v) {

        // Searches span every category; the category stays "All" after the search until another
        // one is picked from the category dialog.
        setCategory("All");
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.txt_button_busqueda));
        alert.setIcon(android.R.drawable.ic_menu_search);


        final EditText input = new EditText(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        input.setFocusableInTouchMode(true);
        input.requestFocus();
        alert.setView(input);

        // Enter submits the typed text and closes the dialog, and returning true consumes the key;
        // any other key returns false so the dialog handles it normally.
        alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    refreshView(input.getText().toString());
                    dialog.cancel();
                    return true;
                } else {
                    return false;
                }
            }
        });

        alert.setPositiveButton(R.string.busqueda, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                refreshView(input.getText().toString());

            }
        });

        alert.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancelling clears the search, and since the category is now "All", the whole
                // catalogue is shown.
                refreshView(empty_search);
            }
        });

        alert.setCancelable(true);
        alert.show();

    }

    public void noItems() {

        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.no_items));
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        // OK refreshes with the empty search; an empty filter never calls noItems, so this cannot
        // reopen the dialog.
        alert.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                refreshView(empty_search);
            }
        });
        alert.show();

    }

    public void inputLink(View v) {

        String url = getResources().getString(R.string.url_web);
        // When openApp returns false, the same URL is opened with a plain ACTION_VIEW intent
        // instead.
        boolean opened = Utils.openApp(getBaseContext(), url);

        if (!opened) {
            Uri uri = Uri.parse(url);
            Intent in = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(in);
        }

    }


    public void refreshView(String string_for_filter) {

        // The adapter receives mHelper, which stays null unless inicializaCompras has created it
        // with the store flag on.
        gridView = (GridView) findViewById(R.id.gridviewcatalog);
        adapterCatalog = new ListAdapterCatalog(this, R.layout.row_grid,
                filterByCategory(string_for_filter), utils, mHelper, this);
        gridView.setAdapter(adapterCatalog);

    }


    /**
     * Keeps a magazine when its category passes and the filter is empty or appears,
     * case-insensitively, in its title or number description; for example, filter "PAN" keeps a
     * title "Panenka 12".
     */
    private ArrayList<Magazine> filterByCategory(String filter) {

        array_to_show.clear();
        for (final Magazine magazine : managerMagazines.getCatalog()) {
            String cat = ActivityMain.getCategory();
            // "All" and "Todas" both lift the category restriction, leaving only the text filter.
            if (cat.equals("All") || cat.equals("Todas")) {
                if (magazine.getTitle().toLowerCase().contains(filter.toLowerCase())
                        || filter.equals("")
                        || magazine.getNumberDescription().toLowerCase().contains(filter.toLowerCase())) {
                    array_to_show.add(magazine);
                }
            } else {
                // Category matching is a case-insensitive substring test, so a selected "motor"
                // also keeps a magazine whose category text is "Deportes, Motor".
                if (magazine.getCategorie().toString().toLowerCase().contains(cat.toLowerCase())) {
                    if (magazine.getTitle().toLowerCase().contains(filter.toLowerCase())
                            || filter.equals("")
                            || magazine.getNumberDescription().toLowerCase().contains(filter.toLowerCase())) {
                        array_to_show.add(magazine);
                    }
                }
            }
        }
        // The dialog appears only when a non-empty search finds nothing; an empty category with no
        // search just shows an empty grid.
        if (array_to_show.size() == 0 && !filter.equals("")) {
            // Make a dialog with error
            noItems();
        }

        return array_to_show;

    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        setNumColumns();
    }

    @Override
    public void callback(String msg) {
        // Messages are told apart by content: an exact "catalog_download" starts store setup, any
        // text containing "magazine_download" marks a finished file, and "progreso" only redraws.
        if (msg.equals("catalog_download")) {
            inicializaCompras();

        } else if (msg.contains("magazine_download")) {
            for (Magazine magazine : managerMagazines.getCatalog()) {
                // The PDF name has "jpg" stripped and is then searched for in the message; for
                // "rev01.jpg" that is "rev01.", so any message containing "rev01." marks that
                // magazine downloaded.
                if (msg.contains(magazine.getNamePDF().replace("jpg", ""))) {
                    magazine.setDownloaded(true);
                    adapterCatalog.notifyDataSetChanged();
                }
            }
        } else if (msg.equals("progreso")) {
            adapterCatalog.notifyDataSetChanged();
        }
    }



    @Override
    public void onBackPressed() {
        // With false, moveTaskToBack moves the task to the background only when this activity is
        // the root of its task.
        moveTaskToBack(false);//para que si se pulsa atras, pase a segundo plano y no salga de la app
    }

    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.library_button:
                Intent intent = new Intent(this, LibraryActivity.class);
                // Request code 1; the result comes back through onActivityResult.
                startActivityForResult(intent, 1);
                break;

            case R.id.categorias:
                final String[] cat_to_show = managerMagazines.getCategories();
                showCategories(cat_to_show);
                break;


        }
    }

    private void showCategories(final String[] cat_to_show) {

        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(this.getResources().getString(
                R.string.edition_title_categorias));
        alert.setItems(cat_to_show, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The clicked index maps straight into the array that built the list, so the two
                // stay in step.
                ActivityMain.setCategory(cat_to_show[which]);
                refreshView(empty_search);

            }
        });

        alert.create().show();

    }


	/*
     * TIENDA
	 */

    private static final String TAG = "CatalogoActivity";
    private IabHelper mHelper;

    public void inicializaCompras() {
        // With the store off, no helper is created and the grid is built straight away with no
        // search.
        if (this.getResources().getBoolean(R.bool.tiendaActiva) == false) {
            Log.d("inicializaCompras", "Crea crearCatalogo si la tienda NO esta activa");
            refreshView("");
        } else {

            try {

                String base64EncodedPublicKey = this.getResources().getString(R.string.base64EncodedPublicKey);

                // compute your public key and store it in base64EncodedPublicKey
                if (base64EncodedPublicKey.contains("CONSTRUCT_YOUR")) {
                    throw new RuntimeException(
                            "Please put your app's public key in MainActivity.java. See README.");
                }
                if (getPackageName().startsWith("com.example")) {
                    throw new RuntimeException("Please change the sample's package name! See README.");
                }
                Log.d(TAG, "Creating IAB helper.");
                mHelper = new IabHelper(this, base64EncodedPublicKey);

                // Debug logging for the helper follows a resource flag.
                Boolean debug = getResources().getBoolean(R.bool.debugLogging);
                mHelper.enableDebugLogging(debug);

                Log.d("inicializaCompras", "Starting setup.");

                // Hook up to the Google Play billing service.
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        Log.d("inicializaCompras", "Setup finished.");

                        Log.d(TAG, "Setup successful. Querying inventory.");

                        // Only magazines with a non-empty product identifier are asked about in
                        // the inventory query.
                        ArrayList<String> additionalProductIdentifiers = new ArrayList<String>();

                        try {
                            for (final Magazine magazine : managerMagazines.getCatalog()) {
                                if (magazine != null) {
                                    if (magazine.getProductIdentifier().length() != 0) {
                                        additionalProductIdentifiers.add(magazine.getProductIdentifier());
                                    }
                                }
                            }
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                        Inventory inv;
                        SkuDetails skuInfo = null;
                        try {
                            // The true argument asks for SKU details as well as purchases, which
                            // the price lookup below needs.
                            inv = mHelper.queryInventory(true, additionalProductIdentifiers);

                            for (final Magazine magazine : managerMagazines.getCatalog()) {
                                if (magazine != null) {
                                    if (magazine.getProductIdentifier().length() != 0) {

                                        // SKU details are looked up by the lowercased identifier,
                                        // while the purchase check below uses the identifier as
                                        // given.
                                        skuInfo = inv.getSkuDetails(magazine.getProductIdentifier().toLowerCase());
                                        if (skuInfo != null) {
                                            magazine.setPrice(skuInfo.getPrice());
                                            // A magazine with SKU details counts as purchased only
                                            // when the inventory holds a purchase for it; with no
                                            // details, its price and purchased flag are left
                                            // untouched.
                                            if (inv.getPurchase(magazine.getProductIdentifier()) == null) {
                                                magazine.setPurchased(false);
                                            } else {
                                                magazine.setPurchased(true);
                                            }

                                        }

                                    } else {
                                        // Magazines without a product identifier are treated as
                                        // free: purchased, with price "0".
                                        magazine.setPurchased(true);
                                        magazine.setPrice("0");
                                        Log.d("inicializaCompras", "Entra al haspurchase GRATUITA");
                                    }

                                }

                            }

                        } catch (IabException e) {
                            e.printStackTrace();

                        } catch (NullPointerException e) {
                            Log.w("inicializaCompras", "Excepcion capturada: " + e.getMessage());
                        }
                        // Runs after either exception too, so the grid is rebuilt even when the
                        // inventory query fails.
                        refreshView("");

                    }// END onIabSetupFinished


                });


            } catch (Exception e) {
                Log.w("inicializaCompras", "Error en descargaFichero: " + e.getMessage());
                e.printStackTrace();
            }
        }

    }// END inicializaCompras

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With the store flag off, the method does nothing, so no result reaches the superclass
        // either.
        if (this.getResources().getBoolean(R.bool.tiendaActiva)) {
            Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
            // The helper gets the result first; only results it does not handle go to the
            // superclass.
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
            }
        }
    }


}
