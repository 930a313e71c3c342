package com.ixmelin.caisse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.PrinterStub;
import stubs.TicketingStub;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's jobs 1 to 8, through its activities, against the ticketing service's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CaisseTest {
    /**
     * Loopback address where every test's TicketingStub listens; the last test stops the service
     * and starts a new one here so the activity can reach it again.
     */
    private static final InetSocketAddress SERVICE = new InetSocketAddress("127.0.0.1", 443);
    private TicketingStub service;
    private PrinterStub printer;

    @Before
    public void startService() throws Exception {
        // A fresh service per test, so seat counts and not-printed tickets never carry over from
        // one test to the next.
        service = TicketingStub.start(SERVICE);
    }

    @After
    public void stopStandIns() {
        service.stop();
        // Only the printing tests start a PrinterStub, so the field is null in the others; the
        // last test reassigns service, and this stops whichever instance is current.
        if (printer != null) printer.stop();
    }

    /** Lets the main looper run the app's posted work until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 30 s deadline; the assert inside the loop fails with "timed out" once it passes,
        // instead of letting the test hang.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the callbacks that background work has posted to the main looper; the short
            // sleep gives that work time to reach the next step.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The texts of the view's TextViews, in screen order, each followed by "|". */
    private static String texts(View v) {
        // A Button is a TextView, so button captions such as "✕" show up in the result too, and a
        // TextView's own children are never visited.
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    private static String text(BilletterieActivity a, int id) {
        return texts(a.findViewById(id));
    }

    private static View child(BilletterieActivity a, int layout, int index) {
        return ((ViewGroup) a.findViewById(layout)).getChildAt(index);
    }

    /**
     * Each call builds a new ServerCommunicator and returns its response as a string; the tests
     * compare it with "[]" or parse it as a JSONArray.
     */
    private static String call(String method, String action, String body) {
        ServerCommunicator client = new ServerCommunicator();
        client.setRequestMethod(method);
        client.setRequestBody(body);
        return client.call(action);
    }

    /** Sells seats at the service itself, as another till would; the tickets stay not printed. */
    private static void sellElsewhere(int representation, int seats) {
        // The amount is 15 per seat, the first tariff's price: 7 seats give montant 105.
        call("POST", "add-transaction", "{representation_id:" + representation + ",places:[{id_tarif:1,nb_places:"
                + seats + "}],reglements:[{id_mode_reglement:1,montant:" + 15 * seats + "}]}");
    }

    private static BilletterieActivity open(ActivityController<BilletterieActivity> controller) throws Exception {
        // setup() runs create, start and resume; the seat count only contains "places" once the
        // performance has loaded, so the tests start from a filled screen.
        BilletterieActivity a = controller.setup().get();
        waitFor(() -> text(a, R.id.txtNbPlacesRestantes).contains("places"));
        return a;
    }

    private static ActivityController<BilletterieActivity> ticketOffice(int representation) {
        // The activity reads the show's name and the representation id from these two extras.
        return Robolectric.buildActivity(BilletterieActivity.class, new Intent()
                .putExtra("NOM_SPECTACLE", "Spectacle").putExtra("ID_REPRESENTATION", representation));
    }

    /** Two seats at 15 in the order, fully paid in cash, ready to validate. */
    private static void sellTwoPlein(BilletterieActivity a) throws Exception {
        // Quantity 2, tariff 0 (15.0 €), then the first payment mode; accepting the dialog's
        // proposed amount pays the whole 30.
        a.findViewById(R.id.btn_nb_2).performClick();
        child(a, R.id.layout_tarifs, 0).performClick();
        a.findViewById(R.id.btn_vers_reglement).performClick();
        child(a, R.id.layout_modes_reglement, 0).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.findViewById(R.id.btn_valider).isEnabled());
        // Validating opens a dialog that each caller answers: the positive button prints, the
        // negative one does not, as the later tests show.
        a.findViewById(R.id.btn_valider).performClick();
    }

    /** Presses a button of the latest dialog; the dialog hands the click on through the main looper. */
    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Without this idle the click's handling has not run yet when the next assert reads the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTodaysPerformancesAndOpensOne() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup list = main.findViewById(R.id.spectaclesLayout);
        // The list fills only after the service's answer, so the wait comes before any assert.
        waitFor(() -> list.getChildCount() > 0);
        assertEquals("Les Aventures extraordinaires du baron de Crac\n15h00|Le Songe d'une nuit d'été\n20h30|", texts(list));

        // The view with id 101 leads to the evening performance; the intent it starts is reused to
        // build the ticket office.
        list.findViewById(101).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        BilletterieActivity a = open(Robolectric.buildActivity(BilletterieActivity.class, intent));
        assertEquals("Le Songe d'une nuit d'été\n20h30", a.getTitle().toString());
        assertEquals("15.0 €|10.0 €|7.5 €|0.0 €|", text(a, R.id.layout_tarifs));
        assertEquals("Espèces|Carte|Chèque|Prépayé|", text(a, R.id.layout_modes_reglement));
        assertTrue(text(a, R.id.layout_reservations).startsWith("+ Nouvelle vente|Dupont|"));
        assertEquals("47 places disponibles|", text(a, R.id.txtNbPlacesRestantes));

        // The action bar shows the up arrow, and its parent intent goes back to MainActivity.
        assertTrue((a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(MainActivity.class.getName(), a.getParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void buildsAnOrderFromLines() throws Exception {
        BilletterieActivity a = open(ticketOffice(102));
        a.findViewById(R.id.btn_nb_2).performClick();
        // Adding a line stays disabled until a tariff is chosen.
        assertFalse(a.findViewById(R.id.btn_ajouter).isEnabled());
        child(a, R.id.layout_tarifs, 0).performClick();
        a.findViewById(R.id.btn_ajouter).performClick();
        // 2 × 15.0 = 30.0 for the first line.
        assertEquals("TOTAL : 2 places   30.0 €|", text(a, R.id.txtTotal));

        a.findViewById(R.id.btn_nb_1).performClick();
        child(a, R.id.layout_tarifs, 2).performClick();
        // Going to payment with a tariff chosen (index 2, 7.5 €) adds that line as well: 30 + 7.5
        // = 37.5 due.
        a.findViewById(R.id.btn_vers_reglement).performClick();
        assertEquals("2 × Plein (15.0 €)|✕|1 × Enfant (7.5 €)|✕|", text(a, R.id.layout_lignes));
        assertEquals(View.VISIBLE, a.findViewById(R.id.panel_reglement).getVisibility());
        assertEquals("Restant dû : 37.5 €|", text(a, R.id.txt_restant_du));

        ((ViewGroup) child(a, R.id.layout_lignes, 0)).getChildAt(1).performClick();
        // The line's second child, its "✕", removed the 2 × 15 line, leaving 1 × 7.5 and the
        // singular "place".
        assertEquals("TOTAL : 1 place   7.5 €|", text(a, R.id.txtTotal));
    }

    @Test
    public void takesPaymentsUpToWhatIsDue() throws Exception {
        BilletterieActivity a = open(ticketOffice(102));
        a.findViewById(R.id.btn_nb_2).performClick();
        child(a, R.id.layout_tarifs, 0).performClick();
        a.findViewById(R.id.btn_vers_reglement).performClick();
        child(a, R.id.layout_modes_reglement, 1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        // The amount proposed is what is still due, 30.
        assertEquals("30", input.getText().toString());
        for (String refused : new String[] {"31", "0", ""}) {
            input.setText(refused);
            // Above the amount due, zero and empty all keep the positive button disabled.
            assertFalse(refused, dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        }
        input.setText("12.5");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Carte|12.5 €|✕|", text(a, R.id.layout_reglements));
        // 30 − 12.5 = 17.5 still due, so validating stays disabled.
        assertEquals("Restant dû : 17.5 €|", text(a, R.id.txt_restant_du));
        assertFalse(a.findViewById(R.id.btn_valider).isEnabled());

        child(a, R.id.layout_modes_reglement, 0).performClick();
        // The cash dialog proposes the remaining 17.5; accepting it brings the due amount to 0 and
        // hides the block for adding payments.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Restant dû : 0 €|", text(a, R.id.txt_restant_du));
        assertEquals(View.GONE, a.findViewById(R.id.bloc_ajout_reglement).getVisibility());
        assertTrue(a.findViewById(R.id.btn_valider).isEnabled());

        ((ViewGroup) child(a, R.id.layout_reglements, 0)).getChildAt(2).performClick();
        // Removing the 12.5 card payment with its "✕" leaves only the 17.5 in cash: 30 − 17.5 =
        // 12.5 due again.
        assertEquals("Restant dû : 12.5 €|", text(a, R.id.txt_restant_du));
        assertFalse(a.findViewById(R.id.btn_valider).isEnabled());
    }

    @Test
    public void sellsAReservationAndStartsANewSale() throws Exception {
        BilletterieActivity a = open(ticketOffice(101));
        assertEquals("+ Nouvelle vente|Dupont|4 places (sur 5)|50 €|Martin|Bernard|3 places (sur 3)|prépayé|"
                + "Leroy|2 places (sur 2)|invitation|Moreau|3 places (sur 3)|20 €|", text(a, R.id.layout_reservations));
        View complete = child(a, R.id.layout_reservations, 2);
        // Child 2, the entry shown by its name alone, is disabled, and clicking it adds no lines.
        assertFalse(complete.isEnabled());
        complete.performClick();
        assertEquals("", text(a, R.id.layout_lignes));

        child(a, R.id.layout_reservations, 5).performClick();
        // Child 5 loads its reservation: 1 × 15 + 2 × 10 = 35, minus the 15 already prepaid,
        // leaves 20 due.
        assertEquals("1 × Plein (15.0 €)|✕|2 × Réduit (10.0 €)|✕|", text(a, R.id.layout_lignes));
        assertEquals("Prépayé|15 €|✕|", text(a, R.id.layout_reglements));
        assertEquals("Restant dû : 20 €|", text(a, R.id.txt_restant_du));

        sellElsewhere(101, 7);
        child(a, R.id.layout_reservations, 0).performClick();
        assertEquals("", text(a, R.id.layout_lignes) + text(a, R.id.layout_reglements));
        assertEquals("TOTAL : 0 place   0 €|", text(a, R.id.txtTotal));
        assertEquals(View.VISIBLE, a.findViewById(R.id.panel_places).getVisibility());
        // Seven seats sold elsewhere bring the count from 47 to 40; the new sale cleared the order
        // and showed the seats panel again.
        waitFor(() -> text(a, R.id.txtNbPlacesRestantes).equals("40 places disponibles|"));
    }

    @Test
    public void paysAnAllPrepaidReservationWithModeFour() throws Exception {
        BilletterieActivity a = open(ticketOffice(101));
        child(a, R.id.layout_reservations, 3).performClick();
        // The prepaid reservation (child 3) is paid in full with the fourth mode, so it can be
        // validated at once.
        assertEquals("Prépayé|37.5 €|✕|", text(a, R.id.layout_reglements));
        assertTrue(a.findViewById(R.id.btn_valider).isEnabled());
    }

    @Test
    public void validatesWithoutPrinting() throws Exception {
        BilletterieActivity a = open(ticketOffice(102));
        sellTwoPlein(a);
        answer(AlertDialog.BUTTON_NEGATIVE);
        // 24 left confirms the sale went through; the empty not-printed list shows that declining
        // to print still leaves no tickets waiting.
        waitFor(() -> text(a, R.id.txtNbPlacesRestantes).equals("24 places disponibles|"));
        assertEquals("[]", call("GET", "get-not-printed-billets", null));
        assertEquals("TOTAL : 0 place   0 €|", text(a, R.id.txtTotal));
    }

    @Test
    public void validatesAndPrintsEachTicket() throws Exception {
        printer = PrinterStub.start(new InetSocketAddress("127.0.0.1", 9100));
        BilletterieActivity a = open(ticketOffice(102));
        sellTwoPlein(a);
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> text(a, R.id.txtNbPlacesRestantes).equals("24 places disponibles|"));
        // One print job per ticket; representation 102 is the afternoon show, whose title appears
        // in the second job.
        assertEquals(2, printer.jobs().size());
        assertTrue(printer.jobs().get(1).contains("extraordinaires du baron de Crac"));
        assertEquals("[]", call("GET", "get-not-printed-billets", null));
    }

    @Test
    public void printErrorAsksToRetryOrClose() throws Exception {
        BilletterieActivity a = open(ticketOffice(102));
        sellTwoPlein(a);
        answer(AlertDialog.BUTTON_POSITIVE);
        for (int ticket = 1; ticket <= 2; ticket++) {
            String title = "Billet " + ticket + " / 2";
            // No printer is listening at first, so each ticket's print fails and its dialog
            // message starts with "Billet n / 2".
            waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(title));
            if (ticket == 2) printer = PrinterStub.start(new InetSocketAddress("127.0.0.1", 9100));
            // Ticket 1 is given up with the negative button; ticket 2 is answered positively after
            // the printer starts, so only it gets printed.
            answer(ticket == 1 ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE);
        }
        waitFor(() -> text(a, R.id.txtNbPlacesRestantes).equals("24 places disponibles|"));
        assertEquals(1, printer.jobs().size());
        // The ticket that was given up stays not printed at the service.
        assertEquals(1, new JSONArray(call("GET", "get-not-printed-billets", null)).length());
    }

    @Test
    public void refusedTransactionShowsTheReason() throws Exception {
        BilletterieActivity a = open(ticketOffice(102));
        // With 24 left after selling two in the other tests, 25 sold here leave fewer than two, so
        // the service refuses the sale.
        sellElsewhere(102, 25);
        sellTwoPlein(a);
        answer(AlertDialog.BUTTON_NEGATIVE);
        waitFor(() -> "Erreur".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("insuffisantes"));
    }

    @Test
    public void openingReprintsWhatWasNotPrinted() throws Exception {
        // Tickets sold elsewhere stay not printed; opening the ticket office with a printer
        // present prints both and empties the list.
        sellElsewhere(101, 2);
        printer = PrinterStub.start(new InetSocketAddress("127.0.0.1", 9100));
        open(ticketOffice(101));
        waitFor(() -> "[]".equals(call("GET", "get-not-printed-billets", null)));
        assertEquals(2, printer.jobs().size());
    }

    @Test
    public void pendingAcknowledgementsSurviveUntilTheServiceTakesThem() throws Exception {
        service.stop();
        Bundle saved = new Bundle();
        // Ids 8 and 9 waiting to be acknowledged, under the "ACK" key the activity restores from.
        saved.putIntegerArrayList("ACK", new ArrayList<>(Arrays.asList(8, 9)));
        ActivityController<BilletterieActivity> controller = ticketOffice(101);
        controller.setup(saved);
        Thread.sleep(1000);
        Bundle out = new Bundle();
        controller.saveInstanceState(out);
        // After a second with the service down, the same ids are still saved, so nothing was
        // dropped while the calls failed.
        assertEquals(Arrays.asList(8, 9), out.getIntegerArrayList("ACK"));

        service = TicketingStub.start(SERVICE);
        sellElsewhere(101, 2);
        printer = PrinterStub.start(new InetSocketAddress("127.0.0.1", 9100));
        // Recreating restores the saved state again, now with the service and the printer
        // reachable.
        controller.recreate();
        waitFor(() -> "[]".equals(call("GET", "get-not-printed-billets", null)));
        // The re-created activity reprints them once.
        Thread.sleep(1000);
        // Exactly two jobs, one per ticket sold elsewhere; the extra second of waiting gives any
        // duplicate job time to show up.
        assertEquals(2, printer.jobs().size());
    }
}
