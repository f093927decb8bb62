/*
 * Shows an issue's title and description from the intent extras, then fetches extended info from
 * the urlInfoExtendida resource with the issue's ide appended. When the fetch ends, its
 * "informacionExtendida" field fills a third text view. Any touch closes the screen.
 */
package com.pelriro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.MotionEvent;
import android.widget.TextView;

import es.itbook.panenka.R;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoMagazine extends  Activity {

    public static final String TITULO_INFO = "titulo";
    public static final String DESCRIPCION_INFO = "descripcion";
    public static final String IDE_INFO = "ide_info";
    private String ide = "";
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Lifts StrictMode limits for this thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder ().permitAll ().build ();
        StrictMode.setThreadPolicy (policy);
        Intent intent=getIntent();
        // Appended unchanged to the info URL; a missing extra is null, which the concatenation
        // turns into the text "null".
        ide = intent.getStringExtra(IDE_INFO); //name passed from previous activity
        setContentView(R.layout.info_magazine);

        TextView tituloView=(TextView)findViewById(R.id.titulo_magazine);
        TextView descView=(TextView)findViewById(R.id.descripcion_info_magazine);
        final TextView infoView=(TextView)findViewById(R.id.info_info_magazine);

        tituloView.setText(intent.getStringExtra(TITULO_INFO));
        descView.setText(intent.getStringExtra(DESCRIPCION_INFO));
        // Filled in when the fetch ends, so the screen shows at once.
        getAllData(infoView);


    }

    private void getAllData(final TextView infoView){
        String urlExtendedInfo = getApplicationContext().getResources().getString(R.string.urlInfoExtendida);

        getData task = new getData() {
            // Runs on the UI thread. A failed fetch gives "", and the JSON parse below then yields
            // an empty text.
            @Override
            protected void onPostExecute(String allInfo) {
                String extendedInfo = "";
                try {
                    JSONObject jsonGotData = new JSONObject(allInfo);
                    extendedInfo = jsonGotData.getString("informacionExtendida");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                infoView.setText(extendedInfo);
            }
        };
        task.execute(urlExtendedInfo+ide);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch closes the screen after telling ActivityMain not to refresh; returning false
        // reports the event as not handled.
        ActivityMain.setShouldRefresh(false);
        this.finish();
        return false;
    }

}
