/*
 * Runs a sale through to the receipt screen and checks what it leaves behind: the new Cycle from
 * Kiosk.lastCycle, the mail caught by an embedded GreenMail SMTP server, and the confirmation
 * screen's countdown back to main. The SMTP server is started once for the class, and the kiosk's
 * SMTP port is pointed at it. sell() is the shared route to the receipt screen.
 */
package cz.jalsanex.damePradlo.scenes;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import cz.jalsanex.damePradlo.Kiosk;
import cz.jalsanex.damePradlo.models.statistics.Cycle;

import jakarta.mail.internet.MimeMessage;

import java.util.List;

import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static cz.jalsanex.damePradlo.Kiosk.DEVICES;
import static cz.jalsanex.damePradlo.Kiosk.click;
import static cz.jalsanex.damePradlo.Kiosk.config;
import static cz.jalsanex.damePradlo.Kiosk.robot;
import static cz.jalsanex.damePradlo.Kiosk.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * After a sale: the statistics record, the e-mailed receipt and the confirmation screen.
 */
class ReceiptTest {
    /**
     * Listens on 3025, the same port written into the kiosk's SMTP properties in start.
     */
    private static final GreenMail SMTP = new GreenMail(new ServerSetup(3025, "127.0.0.1", "smtp"));

    @BeforeAll
    static void start() throws Exception {
        Kiosk.start();
        SMTP.start();
        config.getEmailingConfig().getSMTPProperties().put("mail.smtp.port", "3025");
    }

    @AfterAll
    static void stop() throws Exception {
        SMTP.stop();
        // Returns to main so the next class does not begin on this class's last screen.
        Kiosk.toMain();
    }

    /** A drying paid with a coin and the rest by card, up to the receipt screen. */
    private static void sell() throws Exception {
        Kiosk.toDryingPayment();
        Kiosk.payCash();
        DEVICES.command("coin 4");
        waitFor(10, () -> robot.lookup("#alreadyInsertedValue_label").queryLabeled().getText().equals("10,00 Kč"));
        DEVICES.command("card approve");
        click("#payRestWithCardButton", "receipt_gridPane");
    }

    @Test
    void theSaleIsRecordedAndTheInsertedMoneyCleared() throws Exception {
        // Takes the last cycle id only when the statistics file exists, and 0 otherwise, so the
        // sale must get the previous id plus one.
        int before = new java.io.File(config.getStatisticsFileLocation()).exists() ? Integer.parseInt(Kiosk.lastCycle().id) : 0;
        sell();
        Cycle cycle = Kiosk.lastCycle();
        assertEquals(String.valueOf(before + 1), cycle.id);
        assertEquals("DRYING", cycle.Type);
        assertEquals("LOW", cycle.Description);
        assertEquals(10, cycle.Detail.text);
        assertEquals("min", cycle.Detail.Unit);
        // 10 Kč in coins plus 10 Kč by card makes the 20 Kč total.
        assertEquals(20, cycle.TotalPrice);
        assertEquals("Successful", cycle.ExitStatus);
        assertEquals(List.of("Coin 10.0", "CreditCard 10.0"), Kiosk.lastInserts());
        // After the sale is recorded, the inserted funds are cleared.
        assertTrue(config.getInsertedFunds().isEmpty());
        // Dismisses the confirmation screen so it does not stay up for the next test.
        click("#noButton", "confirmationView_gridPane");
    }

    @Test
    void theReceiptIsMailedWithTheSaleValues() throws Exception {
        sell();
        robot.clickOn("#email_textField").write("customer@example.com");
        click("#sendButton", "confirmationView_gridPane");
        assertTrue(SMTP.waitForIncomingEmail(10_000, 1));
        // Takes the newest received message.
        MimeMessage mail = SMTP.getReceivedMessages()[SMTP.getReceivedMessages().length - 1];
        assertEquals("Účtenka / Receipt", mail.getSubject());
        assertEquals("customer@example.com", mail.getAllRecipients()[0].toString());
        String text = (String) mail.getContent();
        assertTrue(text.contains("Číslo účtenky: " + Kiosk.lastCycle().id), text);
        assertTrue(text.contains("Kiosk: KIOSK01CZ"), text);
        assertTrue(text.contains("Způsob platby: COMBINED"), text);
        assertTrue(text.contains("Celkem: 20,00 Kč"), text);
        // 20 / 1.21 = 16.53 is the base, and the remaining 3.47 of the 20.00 is the VAT.
        assertTrue(text.contains("Základ daně: 16,53 Kč"), text);
        assertTrue(text.contains("DPH: 3,47 Kč"), text);
        // The cash part is the 10 Kč coin; the card paid the rest.
        assertTrue(text.contains("Z toho v hotovosti: 10,00 Kč"), text);
    }

    @Test
    void theConfirmationScreenReturnsToMainAfterItsResetTime() throws Exception {
        // The confirmation view's reset time drops to 3, which also shows up as the trailing 3 in
        // the subtitle below.
        config.getResetTimes().setConfirmationView(3);
        Kiosk.toDryingPayment();
        robot.press(KeyCode.CONTROL, KeyCode.F1).release(KeyCode.F1, KeyCode.CONTROL);
        waitFor(20, () -> "receipt_gridPane".equals(Kiosk.rootId()));
        click("#noButton", "confirmationView_gridPane");
        assertEquals("Hotovo", robot.lookup("#title_label").queryLabeled().getText());
        assertEquals("Vložte prádlo a zavřete dvířka sušičky 3", robot.lookup("#subtitle_label").queryLabeled().getText());
        waitFor(15, () -> "mainScene_gridPane".equals(Kiosk.rootId()));
        // Restores the confirmation reset time to 15.
        config.getResetTimes().setConfirmationView(15);
    }
}
