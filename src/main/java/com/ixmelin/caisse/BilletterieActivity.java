/*
 * Runs a box-office screen for one representation: it loads tariffs, payment modes, open
 * reservations and the free-seat count from the server, lets the operator build an order from
 * seat-count and tariff buttons or from a reservation card, and collects payments until the amount
 * left due is exactly zero. It then posts the transaction and, if asked, prints the tickets the
 * server returns. Most network calls run on a single-thread executor and hand results back through
 * runOnUiThread. updateTotal recomputes mtTotal and always ends in refreshReglements, which
 * recomputes mtDu and enables or disables the final Valider button. Ticket ids go into
 * ticketsToAck, shared by the UI thread, the executor and a startup thread, and leave it only
 * after sendAck gets an "OK" reply; the list is saved across activity re-creation.
 */
package com.ixmelin.caisse;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixmelin.caisse.beans.ModeReglement;
import com.ixmelin.caisse.beans.Reglement;
import com.ixmelin.caisse.beans.Tarif;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class BilletterieActivity extends AppCompatActivity {
	/**
	 * Read from the ID_REPRESENTATION extra, 0 when absent; appended to the reservation and
	 * free-seat URLs and sent as representation_id.
	 */
	private int				idRepresentation;
	/**
	 * Id of the reservation loaded by applyReservation; 0 means a plain sale, and
	 * buildTransactionJSON sends reservation_id only when it is above 0.
	 */
	private int				idReservation;
	/**
	 * Ticket ids printed, or issued with printing declined, but not yet acknowledged to the
	 * server. After onCreate sets it up, each access locks on the list itself because several
	 * threads touch it.
	 */
	private ArrayList<Integer> ticketsToAck;

	// Cache statique : persiste entre les re-créations d'activité
	private static JSONArray tarifsCache			= null;
	/**
	 * Set by the build methods. Once both are non-null, onCreate rebuilds the tariff and
	 * payment-mode buttons from them without a request and only refetches reservations and free
	 * seats.
	 */
	private static JSONArray modesReglementCache	= null;

	/**
	 * Order lines in entry order; the same tariff can appear on several lines, which
	 * buildTransactionJSON merges before sending.
	 */
	private ArrayList<LigneCommande>		lignesCommande	= new ArrayList<>();
	/**
	 * Tariffs keyed by id and replaced by buildTarifsUI; buildReservationsUI and applyReservation
	 * look ids up here, so it must be filled before either runs.
	 */
	private HashMap<Integer, Tarif>			tarifs;
	/**
	 * Payments for the current order; each delete button removes by position and then rebuilds the
	 * whole list.
	 */
	private Vector<Reglement>				reglements		= new Vector<>();
	private HashMap<Integer, ModeReglement>	modesReglement;

	// BigDecimal pour tous les montants.
	private BigDecimal		mtTotal			= BigDecimal.ZERO;
	/**
	 * Apart from this initial value, only refreshReglements sets it, as mtTotal minus every
	 * payment.
	 */
	private BigDecimal		mtDu			= BigDecimal.ZERO;   // montant reste a regler
	/**
	 * 0 means no seat count chosen; together with selectedTarif it enables the Ajouter button.
	 */
	private int				selectedNbPlaces = 0;
	private Tarif			selectedTarif	 = null;

	// Executor mono-thread pour les appels reseau
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	// ── Appels reseau (s'exécutent sur le thread de l'executor) ──────────────

	private JSONArray fetchTarifs() throws Exception {
		// Each fetch builds a new ServerCommunicator and blocks until the reply arrives, so these
		// run on executor tasks; a reply that is not a JSON array, or for the seat count not an
		// integer, throws to the caller's catch.
		return new JSONArray(new ServerCommunicator().call(ServerCommunicator.GET_TARIFS));
	}
	private JSONArray fetchModesReglement() throws Exception {
		return new JSONArray(new ServerCommunicator().call(ServerCommunicator.GET_MODE_REGLEMENT));
	}
	private JSONArray fetchReservations() throws Exception {
		return new JSONArray(new ServerCommunicator().call(ServerCommunicator.GET_RESERVATIONS + "/" + idRepresentation));
	}
	private int fetchNbPlacesDispo() throws Exception {
		return Integer.parseInt(new ServerCommunicator().call(ServerCommunicator.GET_NB_PLACES_DISPO + "/" + idRepresentation));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored bundle brings back the ids saved by onSaveInstanceState; without one, or
		// without the key, an empty list is created, so ticketsToAck is never null afterwards.
		if (savedInstanceState != null) {
			ticketsToAck = savedInstanceState.getIntegerArrayList("ACK");
			Log.d("ACK", "Restore list.");
		}
		if (ticketsToAck == null) {
			ticketsToAck = new ArrayList<>();
			Log.d("ACK", "Create new empty list.");
		}
		setContentView(R.layout.billetterie);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		String nomSpectacle = intent.getStringExtra("NOM_SPECTACLE");
		idRepresentation	= intent.getIntExtra("ID_REPRESENTATION", 0);
		setTitle(nomSpectacle);

		// Runs outside the executor: sendAck first pushes any restored ids, then
		// printMisingTickets reprints what the server lists and acknowledges those too. This
		// thread is not ordered against executor tasks, hence the locking on ticketsToAck.
		new Thread(() -> {
			sendAck();
			printMisingTickets();
		}).start();

		// Both caches set means an earlier instance already loaded them. The builds run
		// synchronously here, so tarifs is filled before the queued task calls
		// buildReservationsUI.
		if (tarifsCache != null && modesReglementCache != null) {
			// Re-création d'activité : reconstruire l'UI depuis le cache
			try {
				buildTarifsUI(tarifsCache);
				buildModesReglementUI(modesReglementCache);
			} catch (Exception ex) { ex.printStackTrace(); }
			updateTotal(); // met a jour le total et l'etat de "Regler"
			executor.submit(() -> {
				try {
					JSONArray rsv = fetchReservations();
					int dispo = fetchNbPlacesDispo();
					runOnUiThread(() -> {
						buildReservationsUI(rsv);
						setNbPlacesDispo(dispo);
					});
				} catch (Exception ex) { ex.printStackTrace(); }
			});
		} else {
			// Premier lancement : chargement complet depuis le serveur
			executor.submit(() -> {
				try {
					// The four requests run one after another on the executor thread; if any
					// throws, nothing is built and the loading view stays shown.
					JSONArray tarifs	= fetchTarifs();
					JSONArray modes		= fetchModesReglement();
					JSONArray reservations = fetchReservations();
					int nbPlacesDispo	= fetchNbPlacesDispo();
					runOnUiThread(() -> {
						try {
							// Tariffs come first because buildReservationsUI prices remaining
							// places through the tarifs map; an exception here skips the later
							// builds, but the seat count and total are still updated.
							buildTarifsUI(tarifs);
							buildModesReglementUI(modes);
							buildReservationsUI(reservations);
						} catch (Exception e) { e.printStackTrace(); }
						setNbPlacesDispo(nbPlacesDispo);
						updateTotal(); // met a jour le total et l'etat de "Regler"
					});
				} catch (Exception e) { e.printStackTrace(); }
			});
		}
	}

	// ── Construction de l'UI a partir des donnees ────────────────────────────

	private void buildTarifsUI(JSONArray tarifArray) throws Exception {
		tarifsCache = tarifArray; // mise en cache statique
		tarifs = new HashMap<>();
		LinearLayout layout = findViewById(R.id.layout_tarifs);
		// Clearing first keeps a rebuild after re-creation from stacking a second set of buttons.
		layout.removeAllViews();
		for (int i = 0; i < tarifArray.length(); i++) {
			JSONObject obj = tarifArray.getJSONObject(i);
			Tarif t = new Tarif();
			t.setId(obj.getInt("id"));
			t.setNom(obj.getString("nom"));
			// The amount passes through double, so it takes the shortest double text, e.g. 12.5
			// rather than 12.50; a missing key throws and stops the loop.
			t.setMontant(BigDecimal.valueOf(obj.getDouble("montant")));
			tarifs.put(t.getId(), t);
			addBoutonTarif(t);
		}
	}

	private void addBoutonTarif(Tarif t) {
		LinearLayout layout = findViewById(R.id.layout_tarifs);
		Button btn = new Button(this);
		// Width 0 with weight 1 shares the row equally between all tariff buttons.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		lp.setMargins(6, 6, 6, 6);
		btn.setLayoutParams(lp);
		// The view id is the tariff id, which selectTarif compares to find the button to
		// highlight.
		btn.setId(t.getId());
		btn.setText(t.getMontant() + " €");
		btn.setTextSize(26);
		btn.setOnClickListener(view -> selectTarif(t));
		layout.addView(btn);
	}

	private void selectTarif(Tarif t) {
		selectedTarif = t;
		LinearLayout layout = findViewById(R.id.layout_tarifs);
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			if (child instanceof Button) {
				// Only the button whose id equals the tariff id gets the highlight colours; every
				// other button in the row is reset to neutral.
				boolean sel = child.getId() == t.getId();
				child.setBackgroundColor(sel ? 0xFF1565C0 : 0xFFBDBDBD);
				((Button) child).setTextColor(sel ? 0xFFFFFFFF : 0xFF000000);
			}
		}
		updateAjouterButton();
	}

	private void buildModesReglementUI(JSONArray modesArray) throws Exception {
		modesReglementCache = modesArray; // mise en cache statique
		modesReglement = new HashMap<>();
		LinearLayout layout = findViewById(R.id.layout_modes_reglement);
		layout.removeAllViews();
		for (int i = 0; i < modesArray.length(); i++) {
			JSONObject obj = modesArray.getJSONObject(i);
			ModeReglement m = new ModeReglement();
			m.setId(obj.getInt("id"));
			m.setNom(obj.getString("nom"));
			modesReglement.put(m.getId(), m);
			Button btn = new Button(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			lp.setMargins(6, 6, 6, 6);
			btn.setLayoutParams(lp);
			// Same scheme as the tariffs: the view id equals the payment-mode id.
			btn.setId(m.getId());
			btn.setText(m.getNom());
			btn.setTextSize(26);
			btn.setOnClickListener(view -> selectModeReglement(m));
			layout.addView(btn);
		}
	}

	// ── Selection mode de reglement ──────────────────────────────────────────

	private void selectModeReglement(ModeReglement m) {
		// Prefilled with the amount still due when positive and fully selected, so typing replaces
		// it; e.g. mtDu 25.50 shows "25.5".
		EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		input.setTextSize(26);
		input.setPadding(16, 16, 16, 16);
		if (mtDu.compareTo(BigDecimal.ZERO) > 0) {
			input.setText(formatMontant(mtDu));
			input.selectAll();
		}

		AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle(m.getNom())
			.setView(input)
			.setCancelable(false)
			.setPositiveButton("Valider", (di, i) -> {
				// Empty or unparsable text leaves montant at zero, and zero falls back to the
				// whole mtDu, so validating an empty field pays the rest. Only a positive amount
				// creates a payment.
				BigDecimal montant = BigDecimal.ZERO;
				try {
					String s = input.getText().toString().trim();
					if (!s.isEmpty()) montant = new BigDecimal(s);
				} catch (Exception e) { e.printStackTrace(); }
				if (montant.compareTo(BigDecimal.ZERO) == 0) montant = mtDu;
				if (montant.compareTo(BigDecimal.ZERO) > 0) {
					Reglement r = new Reglement();
					r.setMontant(montant);
					r.setModeReglement(m);
					reglements.add(r);
					refreshReglements();
				}
			})
			.setNegativeButton("Annuler", null)
			.create();

		dialog.show();

		// The dialog buttons exist only after show(), so their sizing and the watcher that toggles
		// Valider come after it.
		Button btnValider = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		btnValider.setTextSize(20);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(20);

		// Desactive "Valider" si le champ est vide, a zero ou depasse mtDu.
		input.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
			@Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Valid means 0 < value <= mtDu; e.g. with 25.50 due, 30 or 0 disable Valider
				// while 25.5 enables it. Text that BigDecimal cannot parse also disables it.
				boolean valid = false;
				try {
					String str = s.toString().trim();
					if (!str.isEmpty()) {
						BigDecimal val = new BigDecimal(str);
						valid = val.compareTo(BigDecimal.ZERO) > 0
								&& val.compareTo(mtDu) <= 0;
					}
				} catch (Exception ignored) {}
				btnValider.setEnabled(valid);
			}
		});

		// Declenche l'etat initial (champ non vide -> bouton actif)
		input.setText(input.getText());
	}

	// ── Affichage des reservations disponibles ────────────────────────────────

	private void buildReservationsUI(JSONArray arr) {
		// The indicator is hidden even for an empty array; the list is rebuilt from scratch on
		// each call, with the new-sale button first.
		View loading = findViewById(R.id.loading_reservations);
		loading.setVisibility(View.GONE);

		LinearLayout layout = findViewById(R.id.layout_reservations);
		layout.removeAllViews();

		// Bouton "Nouvelle vente" toujours en tête
		Button btnNouvelle = new Button(this);
		LinearLayout.LayoutParams lpBtn = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lpBtn.setMargins(4, 4, 4, 4);
		btnNouvelle.setLayoutParams(lpBtn);
		btnNouvelle.setText("+ Nouvelle vente");
		btnNouvelle.setOnClickListener(v -> nouvelleVente());
		layout.addView(btnNouvelle);

		try {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject reservation = arr.getJSONObject(i);
				// A missing key or malformed entry throws to the catch at the end and stops
				// building the remaining cards.
				int rsvId = reservation.getInt("id");
				JSONArray places = reservation.getJSONArray("places");

				// Calcul places restantes + montant du + statut prépayé
				int nbTotal = 0, nbDejaFaits = 0;
				// Example: lines {4 places, 1 issued} and {2 places, 0 issued} give nbTotal 6,
				// nbDejaFaits 1, nbRestant 5.
				for (int j = 0; j < places.length(); j++) {
					JSONObject ligne = places.getJSONObject(j);
					nbTotal     += ligne.getInt("nb_places");
					nbDejaFaits += ligne.getInt("nb_billets");
				}
				int nbRestant = nbTotal - nbDejaFaits;
				boolean complete = nbRestant <= 0;

				BigDecimal mtDuRsv   = BigDecimal.ZERO;
				BigDecimal mtPrepaye = BigDecimal.ZERO;
				// Only lines with places left are priced, at the local tariff; a line with an
				// unknown tariff adds nothing. Continuing the example at 10 and 8 with the second
				// line prepaid: 3 × 10 + 2 × 8 = 46 due, 16 prepaid, so the card shows "30 €".
				for (int j = 0; j < places.length(); j++) {
					JSONObject ligne = places.getJSONObject(j);
					int restant = ligne.getInt("nb_places") - ligne.getInt("nb_billets");
					if (restant <= 0) continue;
					Tarif t = tarifs.get(ligne.getInt("id_tarif"));
					if (t == null) continue;
					BigDecimal mt = t.getMontant().multiply(BigDecimal.valueOf(restant));
					mtDuRsv = mtDuRsv.add(mt);
					if (ligne.getBoolean("prepaye")) mtPrepaye = mtPrepaye.add(mt);
				}
				BigDecimal mtDuReel = mtDuRsv.subtract(mtPrepaye);
				String montantLabel;
				// Nothing left to pay with something prepaid shows "prépayé"; nothing left with
				// nothing prepaid, such as free or unknown tariffs, shows "invitation".
				if (mtDuReel.compareTo(BigDecimal.ZERO) == 0 &&
						mtPrepaye.compareTo(BigDecimal.ZERO) > 0) {
					montantLabel = "prépayé";
				} else if (mtDuReel.compareTo(BigDecimal.ZERO) == 0) {
					montantLabel = "invitation";
				} else {
					montantLabel = formatMontant(mtDuReel) + " €";
				}

				// Carte de la reservation (grisée et inactive si complete)
				LinearLayout card = new LinearLayout(this);
				card.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams lpCard = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lpCard.setMargins(4, 4, 4, 4);
				card.setLayoutParams(lpCard);
				card.setPadding(20, 14, 20, 14);
				card.setBackgroundResource(android.R.drawable.list_selector_background);
				// A complete reservation stays listed, faded, with no click handler and no bottom
				// line.
				card.setEnabled(!complete);
				card.setAlpha(complete ? 0.4f : 1.0f);
				// The click passes the raw places array; applyReservation recomputes the remaining
				// counts from it.
				if (!complete) card.setOnClickListener(v -> applyReservation(rsvId, places));

				// Nom de la reservation
				TextView tvNom = new TextView(this);
				tvNom.setText(reservation.getString("nom"));
				tvNom.setTextSize(26);
				tvNom.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				card.addView(tvNom);

				// Ligne du bas : places restantes (gauche) + montant du (droite)
				LinearLayout ligneBas = new LinearLayout(this);
				ligneBas.setOrientation(LinearLayout.HORIZONTAL);
				ligneBas.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

				TextView tvPlaces = new TextView(this);
				// Example: "5 places (sur 6)", or "1 place (sur 2)" in the singular.
				tvPlaces.setText(nbRestant + " place" + (nbRestant > 1 ? "s" : "")
					+ " (sur " + nbTotal + ")");
				tvPlaces.setTextSize(20);
				tvPlaces.setLayoutParams(new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
				ligneBas.addView(tvPlaces);

				TextView tvMontant = new TextView(this);
				tvMontant.setText(montantLabel);
				tvMontant.setTextSize(20);
				tvMontant.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
				tvMontant.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				ligneBas.addView(tvMontant);

				if (!complete) card.addView(ligneBas);
				layout.addView(card);
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	private void setNbPlacesDispo(int nb) {
		((TextView) findViewById(R.id.txtNbPlacesRestantes)).setText(nb + " places disponibles");
	}

	// ── Navigation entre panneaux ─────────────────────────────────────────────

	private void showPlacesPanel() {
		findViewById(R.id.panel_places).setVisibility(View.VISIBLE);
		findViewById(R.id.panel_reglement).setVisibility(View.GONE);
	}

	private void showReglementPanel() {
		findViewById(R.id.panel_places).setVisibility(View.GONE);
		findViewById(R.id.panel_reglement).setVisibility(View.VISIBLE);
		// Recomputes mtDu each time the panel opens so it matches the current total.
		refreshReglements();
	}

	public void retourPlaces(View v)   { showPlacesPanel(); }
	public void versReglement(View v)  {
		// A seat count and tariff chosen but not yet added become a line first, so a single choice
		// can go straight to payment.
		if (selectedNbPlaces > 0 && selectedTarif != null) ajouterLigne(null);
		showReglementPanel();
	}

	// ── Selection nombre de places & tarif ────────────────────────────────────

	public void selectNbPlaces(View v) {
		Button btn = (Button) v;
		// The button label is the count; a non-numeric label leaves the selection unchanged.
		try { selectedNbPlaces = Integer.parseInt(btn.getText().toString()); }
		catch (NumberFormatException e) { return; }
		LinearLayout layout = findViewById(R.id.layout_nb_places);
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			if (child instanceof Button) {
				// Highlights the tapped button by view id and resets the others in the row.
				boolean sel = child.getId() == btn.getId();
				child.setBackgroundColor(sel ? 0xFF1565C0 : 0xFFBDBDBD);
				((Button) child).setTextColor(sel ? 0xFFFFFFFF : 0xFF000000);
			}
		}
		updateAjouterButton();
	}

	private void updateAjouterButton() {
		boolean ok = selectedNbPlaces > 0 && selectedTarif != null;
		findViewById(R.id.btn_ajouter).setEnabled(ok);
		// "Regler" est actif si le bouton Ajouter est actif, OU si des lignes
		// ont deja ete ajoutees.
		int dejaTotal = 0;
		// Sums the places already in the order, so Régler stays enabled after the selection is
		// cleared.
		for (LigneCommande l : lignesCommande) dejaTotal += l.nb;
		findViewById(R.id.btn_vers_reglement).setEnabled(ok || dejaTotal > 0);
	}

	// ── Lignes de commande ────────────────────────────────────────────────────

	public void ajouterLigne(View v) {
		// Does nothing unless both choices are set; afterwards both are cleared and both button
		// rows reset, so the next line needs a fresh choice.
		if (selectedNbPlaces <= 0 || selectedTarif == null) return;
		// A new line is appended even for a tariff already present; e.g. 2 then 3 at the same
		// tariff stay two lines and become 5 only when sent.
		lignesCommande.add(new LigneCommande(selectedNbPlaces, selectedTarif));
		selectedNbPlaces = 0; selectedTarif = null;
		LinearLayout layoutPlaces = findViewById(R.id.layout_nb_places);
		for (int i = 0; i < layoutPlaces.getChildCount(); i++) {
			View child = layoutPlaces.getChildAt(i);
			if (child instanceof Button) { child.setBackgroundColor(0xFFBDBDBD); ((Button)child).setTextColor(0xFF000000); }
		}
		LinearLayout layoutTarifs = findViewById(R.id.layout_tarifs);
		for (int i = 0; i < layoutTarifs.getChildCount(); i++) {
			View child = layoutTarifs.getChildAt(i);
			if (child instanceof Button) { child.setBackgroundColor(0xFFBDBDBD); ((Button)child).setTextColor(0xFF000000); }
		}
		updateAjouterButton();
		updateTotal();
	}

	private void applyReservation(int rsvId, JSONArray places) {
		// Replaces the whole current order and its payments with the reservation's remaining
		// places.
		idReservation = rsvId;
		lignesCommande.clear();
		reglements.removeAllElements();
		try {
			BigDecimal total = BigDecimal.ZERO;
			for (int i = 0; i < places.length(); i++) {
				JSONObject ligne = places.getJSONObject(i);
				// Lines already fully issued are skipped, and lines whose tariff is unknown are
				// dropped.
				int restant = ligne.getInt("nb_places") - ligne.getInt("nb_billets");
				if (restant <= 0) continue;
				int idTarif = ligne.getInt("id_tarif");
				Tarif t = tarifs.get(idTarif);
				if (t != null) {
					lignesCommande.add(new LigneCommande(restant, t));
					// Prepaid lines add their value to one combined payment; e.g. 2 places at 8
					// and 1 at 10, all prepaid, give a single payment of 26.
					if (ligne.getBoolean("prepaye")) {
						Log.d("applyReservation", "Prépayé détecté");
						total = total.add(t.getMontant().multiply(BigDecimal.valueOf(restant)));
					}
				}
			}
			if (total.compareTo(BigDecimal.ZERO) > 0) {
				Log.d("applyReservation", "Applique prépayé : " + total);
				// Looked up by the fixed id. The payment is added before updateTotal, so
				// refreshReglements already subtracts it.
				ModeReglement prepaye = modesReglement.get(4); // mode fixe, id=4
				Reglement r = new Reglement();
				r.setMontant(total);
				r.setModeReglement(prepaye);
				reglements.add(r);
			}
			updateTotal();
			showReglementPanel();
		} catch (Exception e) { e.printStackTrace(); }
	}

	// ── Calcul mtDu et rendu du panneau de règlement ──────────────────────────
	//
	// mtDu est le reste à saisir : on repart de mtTotal et on soustrait
	// chaque règlement ajouté.
	// Résultat : mtDu == 0 ⇔ le total est exactement couvert, calculé
	// via BigDecimal (pas de dérive de précision flottante).

	private String formatMontant(BigDecimal v) {
		// Drops trailing zeros without scientific notation: 25.50 gives "25.5", 20.00 gives "20",
		// and 100 stays "100" rather than 1E+2.
		return v.stripTrailingZeros().toPlainString();
	}

	private void refreshReglements() {
		// Starts from mtTotal, so it must run after mtTotal is updated; updateTotal calls it last.
		mtDu = mtTotal;

		LinearLayout layout = findViewById(R.id.layout_reglements);
		layout.removeAllViews();

		for (int i = 0; i < reglements.size(); i++) {
			Reglement r = reglements.elementAt(i);
			// Example: total 45.50 with payments 20 and 25.50 leaves 25.50 after the first and 0
			// after the second.
			mtDu = mtDu.subtract(r.getMontant());

			LinearLayout ligne = new LinearLayout(this);
			ligne.setOrientation(LinearLayout.HORIZONTAL);
			ligne.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			TextView tvMode = new TextView(this);
			tvMode.setText(r.getModeReglement().getNom());
			tvMode.setTextSize(20);
			tvMode.setLayoutParams(new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
			ligne.addView(tvMode);

			TextView tvMontant = new TextView(this);
			tvMontant.setText(formatMontant(r.getMontant()) + " €");
			tvMontant.setTextSize(20);
			tvMontant.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
			tvMontant.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			ligne.addView(tvMontant);

			// idx is the position when the row is built; each removal rebuilds all rows, so
			// positions stay matched.
			final int idx = i;
			Button btnX = new Button(this);
			btnX.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			btnX.setText("✕");
			btnX.setTextSize(14);
			btnX.setOnClickListener(v -> { reglements.removeElementAt(idx); refreshReglements(); });
			ligne.addView(btnX);

			layout.addView(ligne);
		}

		// Reste a regler
		TextView txtDu = findViewById(R.id.txt_restant_du);
		txtDu.setText("Restant dû : " + formatMontant(mtDu) + " €");
		// Red while money is still due, green at zero or below.
		txtDu.setTextColor(mtDu.compareTo(BigDecimal.ZERO) > 0
				? 0xFFFF0000 : 0xFF2E7D32);

		// Le bloc d'ajout de règlement disparaît dès que le reste dû est nul.
		// "Valider" ne s'active qu'une fois mtDu à 0 ET au moins une place commandée.
		boolean soldeZero = mtDu.compareTo(BigDecimal.ZERO) == 0;
		findViewById(R.id.bloc_ajout_reglement).setVisibility(
				soldeZero ? View.GONE : View.VISIBLE);

		int totalNb = 0;
		for (LigneCommande l : lignesCommande) totalNb += l.nb;
		findViewById(R.id.btn_valider).setEnabled(soldeZero && totalNb > 0);

		Log.d("refreshReglements", "mtTotal=" + mtTotal + " mtDu=" + mtDu);
	}

	private void updateTotal() {
		BigDecimal total = BigDecimal.ZERO;
		int		   nbPlaces = 0;
		for (LigneCommande l : lignesCommande) {
			total = total.add(l.tarif.getMontant().multiply(BigDecimal.valueOf(l.nb)));
			nbPlaces += l.nb;
		}
		mtTotal = total;

		// Affiche les lignes de commande individuellement
		LinearLayout layoutLignes = findViewById(R.id.layout_lignes);
		layoutLignes.removeAllViews();
		for (int i = 0; i < lignesCommande.size(); i++) {
			LigneCommande l = lignesCommande.get(i);

			LinearLayout ligne = new LinearLayout(this);
			ligne.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams lpLigne = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lpLigne.setMargins(0, 4, 0, 4);
			ligne.setLayoutParams(lpLigne);

			TextView tv = new TextView(this);
			tv.setText(l.nb + " × " + l.tarif.getNom() + " (" + l.tarif.getMontant() + " €)");
			tv.setTextSize(20);
			tv.setLayoutParams(new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
			ligne.addView(tv);

			final int idx = i;
			Button btnX = new Button(this);
			btnX.setText("✕");
			btnX.setTextSize(14);
			btnX.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			// Removing a line recomputes the total and, through refreshReglements, the amount due;
			// payments already entered are kept.
			btnX.setOnClickListener(v -> { lignesCommande.remove(idx); updateTotal(); });
			ligne.addView(btnX);

			layoutLignes.addView(ligne);
		}

		((TextView) findViewById(R.id.txtTotal)).setText(
			"TOTAL : " + nbPlaces + " place" + (nbPlaces > 1 ? "s" : "") +
			"   " + mtTotal + " €"
		);
		// "Regler" actif dès qu'une ligne est présente (en plus du bouton Ajouter).
		findViewById(R.id.btn_vers_reglement).setEnabled(
			nbPlaces > 0 || (selectedNbPlaces > 0 && selectedTarif != null));
		// Always last, so mtDu and the Valider state follow the new total.
		refreshReglements();
	}

	// ── Nouvelle vente ────────────────────────────────────────────────────────

	private void nouvelleVente() {
		// Resets order, payments, selection and reservation link, returns to the places panel,
		// then refreshes the free-seat count on the executor.
		idReservation = 0;
		lignesCommande.clear();
		reglements.removeAllElements();
		selectedNbPlaces = 0; selectedTarif = null;
		LinearLayout layoutPlaces = findViewById(R.id.layout_nb_places);
		for (int i = 0; i < layoutPlaces.getChildCount(); i++) {
			View child = layoutPlaces.getChildAt(i);
			if (child instanceof Button) { child.setBackgroundColor(0xFFBDBDBD); ((Button)child).setTextColor(0xFF000000); }
		}
		LinearLayout layoutTarifs = findViewById(R.id.layout_tarifs);
		for (int i = 0; i < layoutTarifs.getChildCount(); i++) {
			View child = layoutTarifs.getChildAt(i);
			if (child instanceof Button) { child.setBackgroundColor(0xFFBDBDBD); ((Button)child).setTextColor(0xFF000000); }
		}
		updateTotal();
		showPlacesPanel();
		// Rafraîchit le compteur de places en arrière-plan (reseau requis)
		executor.submit(() -> {
			try {
				int dispo = fetchNbPlacesDispo();
				runOnUiThread(() -> setNbPlacesDispo(dispo));
			} catch (Exception ex) { ex.printStackTrace(); }
		});
	}

	// ── Impression & validation transaction ───────────────────────────────────

	public void demanderImpression(View v) {
		// Both answers lead to validerTransaction; the dialog cannot be dismissed without
		// choosing.
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setMessage("Voulez-vous imprimer les billets ?")
			.setCancelable(false)
			.setPositiveButton("Oui",  (di, i) -> validerTransaction(true))
			.setNegativeButton("Non",  (di, i) -> validerTransaction(false))
			.create();
		dialog.show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(26);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setPadding(40, 24, 40, 24);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(26);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setPadding(40, 24, 40, 24);
	}

	private void validerTransaction(boolean true_imprimer) {
		try {
			// The JSON is built on the UI thread before the task is queued, so edits made while
			// the task waits do not change what is sent.
			JSONObject data = buildTransactionJSON();

			AlertDialog progress = new AlertDialog.Builder(this)
				.setMessage("Validation de la transaction…")
				.setCancelable(false)
				.create();
			progress.show();

			executor.submit(() -> {
				try {
					ServerCommunicator client = new ServerCommunicator();
					client.setRequestMethod("POST");
					client.setRequestBody(data.toString());
					String response = client.call(ServerCommunicator.ADD_TRANSACTION);
					Log.d("validerTransaction", "reponse : " + response);

					// The reply must be a JSON array of tickets, each with an id; anything else
					// throws, and the error dialog shows the message.
					JSONArray billets = new JSONArray(response);

					if (true_imprimer) {
						TicketPrint impr = new TicketPrint(getCacheDir(), getAssets());
						for (int i = 0; i < billets.length(); i++) {
							JSONObject billet = billets.getJSONObject(i);
							int billetId = billet.getInt("id");
							final int n = i + 1, tot = billets.length();
							runOnUiThread(() -> progress.setMessage("Impression " + n + " / " + tot + "…"));
							boolean ok = false;
							// Each ticket is retried until it prints or the operator chooses
							// Fermer; a ticket given up that way is not added to ticketsToAck, and
							// the loop goes on to the next one.
							while (!ok) {
								try {
									impr.print(billet);
									ok = true;
									synchronized (ticketsToAck) { ticketsToAck.add(Integer.valueOf(billetId)); }
									Log.d("ACK", "Nouveau billet à ACK " + billetId);
								} catch (Exception ex) {
									boolean retry = showPrintErrorAndWait(ex.getMessage(), n, tot);
									if (retry) runOnUiThread(() -> progress.setMessage("Impression " + n + " / " + tot + "…"));
									else break;
								}
							}
						}
						// One acknowledgement call for the whole batch once the loop ends.
						sendAck();
					} else {
						// Without printing, every returned id is still queued and acknowledged.
						for (int i = 0; i < billets.length(); i++) {
							int billetId = billets.getJSONObject(i).getInt("id");
							synchronized (ticketsToAck) { ticketsToAck.add(Integer.valueOf(billetId)); }
							Log.d("ACK", "Billet simulé (sans impression) à ACK " + billetId);
						}
						sendAck();
					}

					// Rafraichit les reservations et le compteur
					JSONArray rsv = fetchReservations();
					int dispo = fetchNbPlacesDispo();

					runOnUiThread(() -> {
						progress.dismiss();
						idReservation = 0;
						nouvelleVente();
						buildReservationsUI(rsv);
						setNbPlacesDispo(dispo);
					});

				} catch (Exception e) {
					e.printStackTrace();
					// Some exceptions carry no message, so the class name is shown instead.
					String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
					runOnUiThread(() -> {
						progress.dismiss();
						new AlertDialog.Builder(BilletterieActivity.this)
							.setTitle("Erreur").setMessage(msg).setCancelable(false)
							.setPositiveButton("Fermer", null).show();
					});
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Blocks the calling thread until the operator answers, so it must run off the UI thread:
	 * called there, the await would block the very thread that has to handle the button tap.
	 */
	private boolean showPrintErrorAndWait(String message, int current, int total) {
		final CountDownLatch latch = new CountDownLatch(1);
		final AtomicBoolean retry  = new AtomicBoolean(false);
		runOnUiThread(() -> {
			new AlertDialog.Builder(this)
				.setTitle("Erreur d'impression")
				.setMessage("Billet " + current + " / " + total + " : " + message)
				.setCancelable(false)
				.setPositiveButton("Réessayer", (d, w) -> { retry.set(true);  latch.countDown(); })
				.setNegativeButton("Fermer",    (d, w) -> { retry.set(false); latch.countDown(); })
				.show();
		});
		// If the wait is interrupted, the interrupt flag is restored and the result is false
		// unless Réessayer was already tapped.
		try { latch.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		return retry.get();
	}

	private JSONObject buildTransactionJSON() throws Exception {
		JSONObject data = new JSONObject();

		// Agrege les lignes par id_tarif
		HashMap<Integer, Integer> agregat = new HashMap<>();
		for (LigneCommande l : lignesCommande) {
			int id = l.tarif.getId();
			agregat.put(id, (agregat.containsKey(id) ? agregat.get(id) : 0) + l.nb);
		}
		JSONArray places = new JSONArray();
		// HashMap order, so the places array does not follow the order of entry.
		for (java.util.Map.Entry<Integer, Integer> e : agregat.entrySet()) {
			JSONObject ligne = new JSONObject();
			ligne.put("id_tarif",   e.getKey());
			ligne.put("nb_places",  e.getValue());
			places.put(ligne);
		}

		JSONArray regArr = new JSONArray();
		for (int i = 0; i < reglements.size(); i++) {
			Reglement r = reglements.elementAt(i);
			JSONObject reg = new JSONObject();
			reg.put("id_mode_reglement", r.getModeReglement().getId());
			reg.put("montant",           r.getMontant());
			regArr.put(reg);
		}

		data.put("representation_id", idRepresentation);
		Log.d("validerTransaction", "Id reservation : "+idReservation);
		// A plain sale omits reservation_id entirely.
		if (idReservation > 0) data.put("reservation_id", idReservation);
		data.put("places", places);
		data.put("reglements", regArr);

		Log.d("validerTransaction", "message : "+data.toString());
		return data;
	}

	// ── ACK billets ───────────────────────────────────────────────────────────

	private void sendAck() {
		try {
			JSONArray data = new JSONArray();
			ArrayList<Integer> envoyes;
			// The copy is taken under the lock so the blocking network call does not hold it.
			synchronized (ticketsToAck) { envoyes = new ArrayList<>(ticketsToAck); }
			for (Integer id : envoyes) {
				Log.d("ACK", "ACK à envoyer : " + id);
				JSONObject ligne = new JSONObject();
				ligne.put("id", id);
				data.put(ligne);
			}
			ServerCommunicator client = new ServerCommunicator();
			client.setRequestMethod("POST");
			client.setRequestBody(data.toString());
			// The ids sent leave the pending list only when the reply is exactly "OK"; ids added
			// meanwhile by another thread stay. Any other reply or an exception keeps the ids for
			// the next call. An empty list is still posted, as "[]".
			if ("OK".equals(client.call(ServerCommunicator.SET_PRINTED_BILLETS))) {
				synchronized (ticketsToAck) { ticketsToAck.removeAll(envoyes); }
				Log.d("ACK", "ACK purgés");
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	private void printMisingTickets() {
		try {
			// The reply is read as a JSON array of tickets. printBillets prints them all before
			// any id is queued, so if it throws, none of them is queued.
			String response = new ServerCommunicator().call(ServerCommunicator.GET_NOT_PRINTED_BILLETS);
			Log.d("ACK", "Tickets to print again : " + response);
			JSONArray billets = new JSONArray(response);
			new TicketPrint(getCacheDir(), getAssets()).printBillets(billets);
			for (int i = 0; i < billets.length(); i++) {
				int billetId = billets.getJSONObject(i).getInt("id");
				synchronized (ticketsToAck) { ticketsToAck.add(Integer.valueOf(billetId)); }
				Log.d("ACK", "Nouveau billet à ACK " + billetId);
			}
			sendAck();
		} catch (Exception e) { e.printStackTrace(); }
	}

	// ── Cycle de vie ──────────────────────────────────────────────────────────

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Ids not yet acknowledged survive re-creation of the activity and are sent again by
		// onCreate.
		synchronized (ticketsToAck) { outState.putIntegerArrayList("ACK", new ArrayList<>(ticketsToAck)); }
		Log.d("ACK", "Saving list.");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// shutdown lets already submitted tasks run but accepts no new ones.
		executor.shutdown();
	}

	// ── Classe interne : ligne de commande ────────────────────────────────────

	private static class LigneCommande {
		/**
		 * Immutable pair of a place count and the tariff it is sold at; the amount is always
		 * derived from the tariff.
		 */
		final int	 nb;
		final Tarif tarif;
		LigneCommande(int nb, Tarif tarif) { this.nb = nb; this.tarif = tarif; }
	}
}
