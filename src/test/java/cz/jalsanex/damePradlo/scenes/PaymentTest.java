/*
 * Walks each payment path on the running kiosk. Each test navigates to a payment screen and
 * scripts the card terminal, bill validator and coin acceptor through DEVICES.command. It then
 * checks the device log, the credited inserts from Kiosk.lastInserts, the relays in usbrelay.log
 * and the running threads. After every test the kiosk returns to main. The tests that switch coin
 * channels or coins off switch them back on in a finally block, because the config is shared with
 * later tests.
 */
package cz.jalsanex.damePradlo.scenes;

import cz.jalsanex.damePradlo.Kiosk;
import cz.jalsanex.damePradlo.models.EnabledChannels;

import java.util.Arrays;
import java.util.List;

import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.AfterEach;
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
 * Card, bill and coin payments against the stand-in devices, and the machine start they lead to.
 */
class PaymentTest {

    @BeforeAll
    static void start() throws Exception {
        Kiosk.start();
    }

    /**
     * With no BeforeEach in this class, this is what leaves the next test starting from main.
     */
    @AfterEach
    void backToMain() throws Exception {
        Kiosk.toMain();
    }

    @Test
    void anApprovedCardReleasesTheWasherWithItsProgramNumber() throws Exception {
        // This test reaches the service screen from main itself, so it first moves there.
        Kiosk.toMain();
        click("#mainScene_startButton", "gridPane");
        click("#serviceWashing_button", "gridPane");
        robot.clickOn("#largeWasher_button");
        waitFor(10, () -> robot.lookup("#parameter_0_temperature_40").tryQuery().isPresent());
        robot.clickOn("#parameter_0_temperature_40");
        waitFor(10, () -> robot.lookup("#parameter_0_softener_yes").tryQuery().isPresent());
        click("#parameter_0_softener_yes", "outerGridPane");
        click("#sendSMSNo_button", "gridPane");
        // The card button is enabled only after the payment screen is ready, so the test waits for
        // that before queuing the terminal's answer.
        waitFor(20, () -> !robot.lookup("#cardButton").queryButton().isDisabled());
        // Large washer 120 Kč, softener 15 Kč, in hundredths for the terminal.
        DEVICES.command("card approve");
        // The approval was queued before the click, so the terminal answers the first request with
        // success.
        click("#cardButton", "receipt_gridPane");
        // The insert is credited in crowns (135.0), while the terminal request carries 13500
        // hundredths.
        assertEquals(List.of("CreditCard 135.0"), Kiosk.lastInserts());
        assertTrue(DEVICES.log().contains("CSLS1VNDREQ(13500,1)"));
        assertTrue(DEVICES.log().contains("CSLS1VNDSUCC(1)"));
        // Program 1 of the large washer (address 11).
        waitFor(10, () -> DEVICES.log().contains("\\x01B\\x02C3:01\\x03"));
        // The machine start must also show up as a relay line in usbrelay.log.
        waitFor(10, () -> Kiosk.file("usbrelay.log").contains("M-V_2=1"));
        Kiosk.freeWashers();
    }

    @Test
    void aDeniedCardOffersToChangeThePaymentMethod() throws Exception {
        Kiosk.toDryingPayment();
        DEVICES.command("card deny");
        robot.clickOn("#cardButton");
        // The kiosk has to receive the denial before the screen can switch to the rejected state
        // checked next.
        waitFor(20, () -> DEVICES.log().contains("sends CSLS1VNDDEN"));
        waitFor(10, () -> robot.lookup("#changePaymentButton").queryButton().isVisible()
                && "Platba zamítnuta".equals(robot.lookup("#paymentInstructions_label").queryLabeled().getText()));
        click("#changePaymentButton", null);
        waitFor(15, () -> robot.lookup("#cardButton").queryButton().isVisible() && robot.lookup("#cashButton").queryButton().isVisible());
        // A denied card credits nothing.
        assertTrue(config.getInsertedFunds().isEmpty());
    }

    @Test
    void billsAreTakenOnlyInEnabledDenominations() throws Exception {
        Kiosk.toDryingPayment();
        Kiosk.payCash();
        // 1000 is not an enabled denomination, so the validator returns the bill and no funds are
        // recorded.
        DEVICES.command("bill 1000");
        waitFor(10, () -> DEVICES.log().contains("bill 1000 returned"));
        assertTrue(config.getInsertedFunds().isEmpty());
        // The 100 bill is enabled, so it is stacked and the payment completes straight away.
        DEVICES.command("bill 100");
        waitFor(20, () -> "receipt_gridPane".equals(Kiosk.rootId()));
        assertTrue(DEVICES.log().contains("bill 100 stacked"));
        assertEquals(List.of("Bill 100.0"), Kiosk.lastInserts());
    }

    @Test
    void coinsAreCreditedByTheirChannelValueAndTheDryerStarts() throws Exception {
        // Leaves only channels 1 to 3 enabled; the finally block turns 4 to 6 back on.
        EnabledChannels channels = config.getPaymentMethods().getCoins().getEnabledChannels();
        channels.setChannel4(false);
        channels.setChannel5(false);
        channels.setChannel6(false);
        try {
            // The coin event counter wraps from 255 to 1 during this payment.
            DEVICES.command("counter 253");
            Kiosk.toDryingPayment();
            Kiosk.payCash();
            // Channels 1 to 3 make the mask 07 00.
            assertTrue(DEVICES.command("status").contains("coin mask 0700"));
            // Channel 4 is off in the mask, so the acceptor refuses the coin.
            assertTrue(DEVICES.command("coin 4").contains("refused"));
            // A channel 3 coin credits 5 Kč, as the label shows.
            DEVICES.command("coin 3");
            waitFor(10, () -> robot.lookup("#alreadyInsertedValue_label").queryLabeled().getText().equals("5,00 Kč"));
            // Three more 5 Kč coins bring the total to 20 Kč, which completes the payment.
            for (int coin = 0; coin < 3; coin++) {
                DEVICES.command("coin 3");
                Thread.sleep(300);
            }
            waitFor(20, () -> "receipt_gridPane".equals(Kiosk.rootId()));
        } finally {
            channels.setChannel4(true);
            channels.setChannel5(true);
            channels.setChannel6(true);
        }
        // Four coins are credited exactly once each, even though the event counter wraps during
        // the payment.
        assertEquals(List.of("Coin 5.0", "Coin 5.0", "Coin 5.0", "Coin 5.0"), Kiosk.lastInserts());
        // Low temperature three times, then one time pulse per 5 minutes of the 10 bought.
        waitFor(20, () -> Kiosk.file("usbrelay.log").split("L-P_2=0").length - 1 >= 2);
        assertTrue(Kiosk.file("usbrelay.log").split("L-P_1=1").length - 1 >= 3);
        // At least 9 of the 10 bought minutes must remain, allowing for time that has already run.
        assertTrue(config.getDryerRemainingTime() >= 9);
    }

    @Test
    void theRestOfACashPaymentCanBePaidByCard() throws Exception {
        Kiosk.toDryingPayment();
        Kiosk.payCash();
        DEVICES.command("coin 3");
        waitFor(10, () -> robot.lookup("#alreadyInsertedValue_label").queryLabeled().getText().equals("5,00 Kč"));
        DEVICES.command("card approve");
        click("#payRestWithCardButton", "receipt_gridPane");
        // 5 Kč of the 20 Kč was paid in coins, so the card is asked for the remaining 15 Kč, that
        // is 1500 hundredths.
        assertTrue(DEVICES.log().contains("CSLS1VNDREQ(1500,1)"));
        assertEquals(List.of("Coin 5.0", "CreditCard 15.0"), Kiosk.lastInserts());
        // The card paid the rest: the cash balance is no longer awaited.
        waitFor(5, () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("balanceCheckThread")));
    }

    @Test
    void cancelledPaymentKeepsTheInsertedMoney() throws Exception {
        Kiosk.toDryingPayment();
        Kiosk.payCash();
        DEVICES.command("coin 4");
        waitFor(10, () -> robot.lookup("#alreadyInsertedValue_label").queryLabeled().getText().equals("10,00 Kč"));
        // Going back cancels the payment but must keep the 10 Kč already inserted.
        click("#backButton", "mainScene_gridPane");
        Kiosk.toDryingPayment();
        // The retained 10 Kč is shown again on the new payment screen.
        assertEquals("10,00 Kč", robot.lookup("#alreadyInsertedValue_label").queryLabeled().getText());
        Kiosk.payCash();
        // The cancelled payment no longer takes bills: this one is credited once.
        DEVICES.command("bill 100");
        waitFor(20, () -> "receipt_gridPane".equals(Kiosk.rootId()));
        // The bill is credited once, after the earlier coin; a second bill entry would mean the
        // cancelled payment was still taking bills.
        assertEquals(List.of("Coin 10.0", "Bill 100.0"), Kiosk.lastInserts());
    }

    @Test
    void aCancelledBillPaymentStopsWatchingForBills() throws Exception {
        // With coins off, cash means bills only, which isolates the bill-watching thread checked
        // at the end.
        config.getPaymentMethods().getCoins().setMasterEnabled(false);
        try {
            Kiosk.toDryingPayment();
            robot.clickOn("#cashButton");
            // The validator must actually be accepting bills before the payment is cancelled.
            waitFor(20, () -> DEVICES.command("status").contains("bills True"));
            click("#backButton", "mainScene_gridPane");
        } finally {
            config.getPaymentMethods().getCoins().setMasterEnabled(true);
        }
        // No thread goes on taking the bills of the next customer.
        waitFor(10, () -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getMethodName().equals("startCashTransaction")));
    }

    @Test
    void controlF1StartsAFreeCycle() throws Exception {
        Kiosk.toDryingPayment();
        robot.press(KeyCode.CONTROL, KeyCode.F1).release(KeyCode.F1, KeyCode.CONTROL);
        waitFor(20, () -> "receipt_gridPane".equals(Kiosk.rootId()));
        // Ctrl+F1 records the cycle with the exit status FreeCycle instead of a paid status.
        assertEquals("FreeCycle", Kiosk.lastCycle().ExitStatus);
    }
}
