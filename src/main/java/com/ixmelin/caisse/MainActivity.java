/*
 * Shows today's performances as a column of buttons and opens the ticketing screen for the one
 * tapped. onCreate sets the layout and then starts the fetch. The request and the JSON parsing run
 * on one background thread, and the buttons are built back on the main thread through
 * runOnUiThread. Each button carries the performance id as its view id and the title plus time as
 * its text. onClick forwards both to BilletterieActivity as intent extras.
 */
package com.ixmelin.caisse;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * There is one worker thread, so fetches queue in submission order. It is shut down in
     * onDestroy.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private JSONArray getListeSpectacles() throws Exception {
        ServerCommunicator server = new ServerCommunicator();
        // Any failure of the request or of the parsing propagates to the catch in
        // initListeSpectacles.
        String jsonString = server.call(ServerCommunicator.GET_REPRESENTATIONS_DU_JOUR);
        return new JSONArray(jsonString);
    }

    private void initListeSpectacles() {

        executor.submit(() -> {
            JSONArray listeSpectacles;
            try {
                listeSpectacles = getListeSpectacles();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            this.runOnUiThread(() -> {
                try {
                    LinearLayout spectaclesLayout = findViewById(R.id.spectaclesLayout);
                    // Clears the old buttons first, so a second load does not stack duplicates.
                    spectaclesLayout.removeAllViews();
                    for (int i = 0; i < listeSpectacles.length(); i++) {
                        JSONObject representation = listeSpectacles.getJSONObject(i);
                        String titre = representation.getString("nom");
                        int id_representation = representation.getInt("id_representation");
                        // Example: nom "Hamlet" and horaire "20:30" give the two-line label
                        // "Hamlet\n20:30". onClick later sends this label whole as NOM_SPECTACLE.
                        String btnString = titre + "\n" + representation.getString("horaire");
                        this.addButton(id_representation,btnString);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        });

    }

    private void addButton(int id,String text)
    {
        LinearLayout spectaclesLayout = findViewById(R.id.spectaclesLayout);
        Button button = new Button(this);
        button.setText(text);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp.setMargins(10,10,10,10);
        button.setPadding(40,40,40,40);
        button.setLayoutParams(lp);
        // The view id is the representation id from the server. onClick reads it back as
        // ID_REPRESENTATION, so it must not be overwritten.
        button.setId(id);
        spectaclesLayout.addView(button);

        button.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.liste_spectacles);
        this.initListeSpectacles();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    @Override
    public void onClick(View component) {
        Log.d("CLIC", "clic");
        Intent billetterie = new Intent(this, BilletterieActivity.class);
        Button btn=(Button)component;
        String nom_spectacle=btn.getText().toString();
        int id_representation=btn.getId();
        billetterie.putExtra("NOM_SPECTACLE",nom_spectacle);
        billetterie.putExtra("ID_REPRESENTATION",id_representation);

        startActivity(billetterie);
    }
}
