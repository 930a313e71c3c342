/*
 * Prints show tickets on a network label printer. printBillets walks a JSON array and hands each
 * object to print. print lays out one label from the object's string fields, copies a logo asset
 * to a cache file for drawBitmap, then connects, prints one copy and disconnects. Each ticket
 * opens its own connection, so labels come out in array order. The cacheDir and assetManager set
 * by the constructor are used only for the logo copy.
 */
package com.ixmelin.caisse;

import android.content.res.AssetManager;
import android.util.Log;

import com.norvazo.sdk.labelprint.LabelDesign;
import com.norvazo.sdk.labelprint.LabelPrinter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketPrint {

    private File cacheDir;
    private AssetManager assetManager;

    public TicketPrint(File cacheDir, AssetManager assetManager){
        this.cacheDir = cacheDir;
        this.assetManager = assetManager;
    }

    /**
     * An empty array prints nothing. An element that is not a JSON object makes getJSONObject
     * throw, which ends the loop at that point.
     */
    public void printBillets(JSONArray array) throws Exception {
        for(int i=0;i<array.length();i++)
            this.print(array.getJSONObject(i));
    }

    /**
     * Every key read with getString must be present. A missing key throws before any connection is
     * opened, so nothing is printed for that ticket.
     */
    public void print(JSONObject billet) throws Exception {

        LabelPrinter printerManager = new LabelPrinter();
        LabelDesign labelDesign = new LabelDesign();

        printerManager.setMeasurementUnit(0);
        printerManager.setContinuousMediaLength(800);

        // Long titles are split over two lines at the last space before the limit
        String nomSpectacle = billet.getString("spectacle");
        String nomSpectacle1 = "", nomSpectacle2 = "";
        // A 29-character title stays on one line; only 30 or more are split. For a 35-character
        // title with its last early space at index 20, line one is characters 0 to 19 and line two
        // runs from 21 to the end, with no length limit.
        if (nomSpectacle.length() > 29) {
            String partie1 = nomSpectacle.substring(0, 28);
            int index = partie1.lastIndexOf(' ');
            // With no space in the first 28 characters, the title is cut hard at 28.
            if (index < 0) {
                nomSpectacle1 = partie1;
                nomSpectacle2 = nomSpectacle.substring(28);
            } else {
                nomSpectacle1 = partie1.substring(0, index);
                nomSpectacle2 = nomSpectacle.substring(index + 1);
            }
        } else {
            nomSpectacle1 = nomSpectacle;
        }

        // The logo is drawn from a file path, so the asset is first copied into the cache
        // directory.
        labelDesign.drawBitmap(getAssetFile("logo_3b.png"), 2, 600, 0, 500, 20);
        labelDesign.drawTextPtrFont("1 avenue Imaginaire - 00000 VILLE", 1, 10, 2, 1, 1, 2, 500, 580);

        // A second title line needs a larger filled band behind the title.
        if(nomSpectacle2.equalsIgnoreCase(""))
            labelDesign.fillRect(390, 0, 65, 750, 1);
        else
            labelDesign.fillRect(350, 0, 100, 750, 1);
        labelDesign.drawTextPtrFont(nomSpectacle1, 1, 4,2,  1, 1, 7, 400, 750);
        // offset anchors every line below the title. A second title line lowers it by 30, so the
        // seance line sits at 340 with one title line and at 310 with two.
        int offset = 350;
        if(!nomSpectacle2.equalsIgnoreCase("")) {
            labelDesign.drawTextPtrFont(nomSpectacle2, 1, 4, 2, 1, 1, 7, 350, 750);
            offset = 320;
        }
        labelDesign.drawTextPtrFont(billet.getString("seance"), 1, 10, 2,  1, 1, 3, offset-10, 750);
        labelDesign.drawTextPtrFont(billet.getString("categorie"), 1, 10, 2, 1, 1, 3, offset-60, 750);
        labelDesign.drawTextPtrFont("Tarif : "+billet.getString("prix_billet"), 1, 10, 2, 1, 1, 3, offset-110, 750);

        // An empty optional field is skipped, but the other lines keep their fixed positions
        // relative to offset, so a gap is left instead of the lines moving up.
        if(!billet.getString("nom_reservation").equals(""))
            labelDesign.drawTextPtrFont(billet.getString("nom_reservation"), 1, 10, 2, 1, 1, 3, offset-140, 750);
        if(!billet.getString("num_licence").equals(""))
            labelDesign.drawTextPtrFont("Licence n°"+billet.getString("num_licence"), 1, 10, 2, 1, 1, 3, offset-190, 750);
        if(!billet.getString("nom_compagnie").equals(""))
            labelDesign.drawTextPtrFont(billet.getString("nom_compagnie"), 1, 10, 2, 1, 1, 3, offset-220, 750);
        labelDesign.drawTextPtrFont("Billet n°"+billet.getString("id"), 1, 10, 2, 1, 1, 2, offset-270, 750);
        labelDesign.drawTextPtrFont(billet.getString("message"), 1, 10, 2, 1, 1, 2, offset-300, 750);

        // One connection per ticket, opened only after the label is built. A failure throws and
        // stops printBillets there; earlier tickets are already printed.
        // The connection is closed on every path, a failed connect or print included.
        int connectRet = printerManager.connect(0, System.getProperty("caisse.printer.host", "192.168.1.93"), 9100);
        // connect returns 0 on success. The host comes from the caisse.printer.host system
        // property when it is set.
        if (connectRet != 0) {
            Log.e("Connexion", "Connexion error !");
            printerManager.disconnect();
            throw new Exception("Connexion error.");
        }

        if (999999 == printerManager.getPrintDarkness())
        {
            printerManager.setPrintDarkness(10);
        }

        try {
            printerManager.print(labelDesign, 1);
        } finally {
            printerManager.disconnect();
        }

    }

    /**
     * Copies an asset to cacheDir under the same name and returns the copy's path. Any failure is
     * logged and rethrown as a RuntimeException, so callers get an unchecked exception.
     */
    private String getAssetFile(String fileName) throws Exception{
        File shareFile = new File(cacheDir + "/" + fileName);
        // An existing copy is removed, so each call writes the file fresh from the asset.
        if(shareFile.exists()){
            shareFile.delete();
            Log.v("FILE","Deleted !");
        }
        try {
            Log.v("FILE", "Creation !");
            byte[] buffer;
            try (InputStream is = assetManager.open(fileName)) {
                buffer = new byte[is.available()];
                is.read(buffer);
            }
            try (FileOutputStream fos = new FileOutputStream(shareFile)) {
                fos.write(buffer);
            }
        } catch (Exception e) {
            Log.e("FILE","", e);

            throw new RuntimeException(e);
        }
        return shareFile.getPath();
    }
}
