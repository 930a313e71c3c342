// Stand-in for the ticketing web service the app calls at BuildConfig.API_BASE_URL. It serves the
// actions of ServerCommunicator over HTTPS from the data file (stubs/ticketing.json), kept in
// memory: sales change it until the stand-in stops, and each start reads the file again.

package stubs;

import com.ixmelin.caisse.BuildConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves HTTPS requests from an in-memory copy of the JSON data on a pool of four threads. Every
 * route runs under the instance lock, so a sale's checks and its updates to seat counts,
 * reservation lines and the unacknowledged-ticket list never interleave with another request. Each
 * request must carry HTTP Basic credentials built from BuildConfig, otherwise it gets 401.
 * Refusals send their status with a plain-text reason, unreadable JSON or numbers give 400, and
 * bodies starting with "[" are labelled application/json.
 */
public class TicketingStub {
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    // Data file content. Each performance also gets "date" (its day), "seance" (date and time text)
    // and "emis" (tickets issued).
    // nonImprimes holds the tickets issued and not yet acknowledged.
    private final JSONArray representations, tarifs, modesReglement, reservations;
    private final List<JSONObject> nonImprimes = new ArrayList<>();
    private int nextBilletId = 1;

    /** A refused request: its status and the reason sent back as the body. */
    private static class Refus extends Exception {
        final int status;
        Refus(int status, String reason) { super(reason); this.status = status; }
    }

    private TicketingStub(InetSocketAddress address, JSONObject data) throws Exception {
        representations = data.getJSONArray("representations");
        tarifs = data.getJSONArray("tarifs");
        modesReglement = data.getJSONArray("modes_reglement");
        reservations = data.getJSONArray("reservations");
        for (int i = 0; i < representations.length(); i++) {
            JSONObject rep = representations.getJSONObject(i);
            LocalDate date = LocalDate.now().plusDays(rep.getInt("jour"));
            rep.put("date", date.toString()).put("emis", 0).put("seance",
                    date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) + " à " + rep.getString("horaire"));
        }
        // The seed's issued tickets are those its reservations already count.
        for (int i = 0; i < reservations.length(); i++) {
            JSONObject rsv = reservations.getJSONObject(i);
            JSONObject rep = find(representations, "id_representation", rsv.getInt("id_representation"));
            JSONArray places = rsv.getJSONArray("places");
            for (int j = 0; j < places.length(); j++)
                rep.put("emis", rep.getInt("emis") + places.getJSONObject(j).getInt("nb_billets"));
        }
        server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static TicketingStub start(InetSocketAddress address) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/ticketing.json")), StandardCharsets.UTF_8));
        TicketingStub stub = new TicketingStub(address, data);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("stub.keystore");
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) { keyStore.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // ── Requests ──────────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) {
        try {
            int status = 200;
            String body;
            try {
                body = answer(ex);
            } catch (Refus r) {
                status = r.status;
                // The app parses this with org.json, whose message stops at a space: no-break
                // spaces keep the whole reason in it.
                body = r.getMessage().replace(' ', '\u00A0');
            } catch (JSONException | NumberFormatException e) {
                status = 400;
                body = "Requête\u00A0illisible";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type",
                    (body.startsWith("[") ? "application/json" : "text/plain") + "; charset=UTF-8");
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private String answer(HttpExchange ex) throws Exception {
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (BuildConfig.API_USERNAME + ":" + BuildConfig.API_PASSWORD).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"billetterie\"");
            throw new Refus(401, "Identifiants refusés");
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] path = ex.getRequestURI().getPath().substring(1).split("/", -1);
        // The route is the method and the action, with "/" when one argument follows it.
        String route = ex.getRequestMethod() + " " + path[0] + (path.length == 2 ? "/" : path.length > 2 ? "//" : "");
        synchronized (this) {
            switch (route) {
                case "GET get-representations-du-jour":
                    return select(representations, "date", LocalDate.now(), "id_representation", "nom", "horaire").toString();
                case "GET get-tarifs": return tarifs.toString();
                case "GET get-modes-reglement": return modesReglement.toString();
                case "GET get-reservations/":
                    int id = representation(path[1]).getInt("id_representation");
                    return select(reservations, "id_representation", id, "id", "nom", "places").toString();
                case "GET get-nb-places-dispo/": return String.valueOf(dispo(representation(path[1])));
                case "POST add-transaction": return addTransaction(new JSONObject(body)).toString();
                case "GET get-not-printed-billets": return new JSONArray(nonImprimes).toString();
                case "POST set-printed-billets": return setPrinted(new JSONArray(body));
                default: throw new Refus(404, "Action inconnue");
            }
        }
    }

    /** Capacity less the tickets issued, the seed's included. */
    private int dispo(JSONObject rep) throws JSONException {
        return rep.getInt("capacite") - rep.getInt("emis");
    }

    /** Checks the whole order first, then issues one ticket per seat. */
    private JSONArray addTransaction(JSONObject data) throws Exception {
        JSONObject rep = find(representations, "id_representation", data.getInt("representation_id"));
        if (rep == null) throw new Refus(404, "Représentation inconnue");
        JSONObject rsv = null;
        if (data.has("reservation_id")) {
            rsv = find(reservations, "id", data.getInt("reservation_id"));
            if (rsv == null || rsv.getInt("id_representation") != rep.getInt("id_representation"))
                throw new Refus(404, "Réservation inconnue pour cette représentation");
        }
        JSONArray places = data.getJSONArray("places");
        int nb = 0;
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 0; i < places.length(); i++) {
            JSONObject ligne = places.getJSONObject(i);
            JSONObject tarif = find(tarifs, "id", ligne.getInt("id_tarif"));
            if (tarif == null) throw new Refus(400, "Tarif inconnu");
            if (ligne.getInt("nb_places") <= 0) throw new Refus(400, "Nombre de places invalide");
            nb += ligne.getInt("nb_places");
            total = total.add(montant(tarif).multiply(BigDecimal.valueOf(ligne.getInt("nb_places"))));
        }
        if (nb == 0) throw new Refus(400, "Aucune place demandée");
        if (nb > dispo(rep)) throw new Refus(400, "Places insuffisantes - il en reste " + dispo(rep));
        JSONArray reglements = data.getJSONArray("reglements");
        BigDecimal paye = BigDecimal.ZERO;
        for (int i = 0; i < reglements.length(); i++) {
            JSONObject reglement = reglements.getJSONObject(i);
            if (find(modesReglement, "id", reglement.getInt("id_mode_reglement")) == null)
                throw new Refus(400, "Mode de règlement inconnu");
            if (montant(reglement).signum() <= 0) throw new Refus(400, "Montant de règlement invalide");
            paye = paye.add(montant(reglement));
        }
        if (paye.compareTo(total) != 0)
            throw new Refus(400, "Les règlements (" + euros(paye) + ") ne font pas le total (" + euros(total) + ")");

        JSONArray nouveaux = new JSONArray();
        for (int i = 0; i < places.length(); i++) {
            JSONObject tarif = find(tarifs, "id", places.getJSONObject(i).getInt("id_tarif"));
            int n = places.getJSONObject(i).getInt("nb_places");
            if (rsv != null) compterSurReservation(rsv, tarif.getInt("id"), n);
            for (int k = 0; k < n; k++) {
                JSONObject billet = new JSONObject().put("id", nextBilletId++)
                        .put("spectacle", rep.getString("nom"))
                        .put("seance", rep.getString("seance"))
                        .put("categorie", tarif.getString("nom"))
                        .put("prix_billet", String.format(Locale.FRANCE, "%.2f €", montant(tarif)))
                        .put("nom_reservation", rsv == null ? "" : rsv.getString("nom"))
                        .put("num_licence", rep.getString("num_licence"))
                        .put("nom_compagnie", rep.getString("nom_compagnie"))
                        .put("message", rep.getString("message"));
                nonImprimes.add(billet);
                nouveaux.put(billet);
            }
        }
        rep.put("emis", rep.getInt("emis") + nb);
        return nouveaux;
    }

    /** Adds n tickets to the reservation's lines of that tarif, up to what each line holds. */
    private void compterSurReservation(JSONObject rsv, int idTarif, int n) throws JSONException {
        JSONArray places = rsv.getJSONArray("places");
        for (int j = 0; j < places.length() && n > 0; j++) {
            JSONObject ligne = places.getJSONObject(j);
            if (ligne.getInt("id_tarif") != idTarif) continue;
            int pris = Math.max(0, Math.min(n, ligne.getInt("nb_places") - ligne.getInt("nb_billets")));
            ligne.put("nb_billets", ligne.getInt("nb_billets") + pris);
            n -= pris;
        }
    }

    private String setPrinted(JSONArray ids) throws JSONException {
        List<Integer> imprimes = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) imprimes.add(ids.getJSONObject(i).getInt("id"));
        nonImprimes.removeIf(billet -> imprimes.contains(billet.optInt("id")));
        return "OK";
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private JSONObject representation(String id) throws Exception {
        JSONObject rep = id.matches("\\d{1,9}") ? find(representations, "id_representation", Integer.parseInt(id)) : null;
        if (rep == null) throw new Refus(404, "Représentation inconnue");
        return rep;
    }

    /** The items of the array whose key holds the value (as text), with only the given fields. */
    private static JSONArray select(JSONArray array, String key, Object value, String... fields) throws JSONException {
        JSONArray res = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            if (!item.get(key).toString().equals(value.toString())) continue;
            JSONObject copy = new JSONObject();
            for (String field : fields) copy.put(field, item.get(field));
            res.put(copy);
        }
        return res;
    }

    private static JSONObject find(JSONArray array, String key, int id) throws JSONException {
        for (int i = 0; i < array.length(); i++)
            if (array.getJSONObject(i).getInt(key) == id) return array.getJSONObject(i);
        return null;
    }

    private static BigDecimal montant(JSONObject o) throws JSONException {
        return new BigDecimal(o.get("montant").toString());
    }

    private static String euros(BigDecimal montant) {
        return montant.stripTrailingZeros().toPlainString() + " €";
    }
}
