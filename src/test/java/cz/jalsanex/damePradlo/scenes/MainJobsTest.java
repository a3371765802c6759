/*
 * Drives the running kiosk's background jobs by sending scripted commands through DEVICES, then
 * polling the shared config and the JavaFX scene with waitFor until the expected effect appears or
 * the wait runs out. The kiosk is started once for the class, and each test begins on the main
 * screen. Every test that changes washer states or config values restores them in a finally block
 * or at its end, because the same kiosk and config serve the tests that follow.
 */
package cz.jalsanex.damePradlo.scenes;

import com.sun.net.httpserver.HttpServer;

import cz.jalsanex.damePradlo.Kiosk;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static cz.jalsanex.damePradlo.Kiosk.DEVICES;
import static cz.jalsanex.damePradlo.Kiosk.click;
import static cz.jalsanex.damePradlo.Kiosk.config;
import static cz.jalsanex.damePradlo.Kiosk.robot;
import static cz.jalsanex.damePradlo.Kiosk.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What the main screen's threads do: washer status, SMS, idle reset, test mode.
 */
class MainJobsTest {

    @BeforeAll
    static void start() throws Exception {
        Kiosk.start();
    }

    /**
     * A previous test may have ended on another scene, so each test starts from main before
     * clicking anything.
     */
    @BeforeEach
    void fromMain() throws Exception {
        Kiosk.toMain();
    }

    @Test
    void statusPollingFollowsTheWashers() throws Exception {
        // The simulator now reports 300 s left on the large washer, and the kiosk's status polling
        // has to notice within the 25 s wait or the test fails.
        DEVICES.command("rest large 300");
        waitFor(25, () -> config.getLargeWasherStatus().getMachineStatusCode() == 2);
        assertFalse(config.isLargeWasherAvailable());
        // Time may pass between the command and this read, so the estimate is only required not to
        // exceed 300.
        assertTrue(config.getLargeWasherStatus().getEstimatedRestTimeInSeconds() <= 300);
        DEVICES.command("rest small 300");
        waitFor(25, () -> !config.isSmallWasherAvailable());
        // With both washers unavailable, the service screen must disable the washing button and
        // show the occupied label.
        click("#mainScene_startButton", "gridPane");
        assertTrue(robot.lookup("#serviceWashing_button").queryButton().isDisabled());
        assertTrue(robot.lookup("#washingOccupied_label").queryLabeled().isVisible());
        Kiosk.toMain();
        click("Stav strojů", "statusView_gridPane");
        assertTrue(robot.lookup("Pere").tryQuery().isPresent());
        // Frees both washers so the following tests find them available again.
        Kiosk.freeWashers();
    }

    @Test
    void anSmsGoesToTheGatewayOnceTheWashIsNearlyDone() throws Exception {
        // The HTTP server's handler thread adds forms while the test thread reads them, hence a
        // thread-safe list.
        List<String> forms = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back below through
        // getAddress().getPort().
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/Send", exchange -> {
            forms.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        gateway.start();
        // Kept so the finally block can put the real SMS URL back.
        String smsUrl = config.getSmsUrl();
        try {
            config.setSmsUrl("http://127.0.0.1:" + gateway.getAddress().getPort() + "/Send");
            config.setLargeWasherPhoneNumber("777123456");
            // 1200 s is 20 minutes left, and the 12 s sleep gives the SMS check time to run
            // without sending anything.
            DEVICES.command("rest large 1200");
            Thread.sleep(12_000);
            assertTrue(forms.isEmpty(), "20 minutes left: no SMS yet");
            // 500 s is under 10 minutes (600 s), which is the point the expected message refers
            // to.
            DEVICES.command("rest large 500");
            waitFor(30, () -> !forms.isEmpty());
            // The form body is URL-encoded, so it is decoded before matching, and the local number
            // 777123456 must arrive with the +420 prefix.
            String form = URLDecoder.decode(forms.get(0), StandardCharsets.UTF_8);
            assertTrue(form.contains("number=+420777123456"), form);
            assertTrue(form.contains("message=Vase prani konci za 10 minut."), form);
            assertTrue(form.contains("customid=KIOSK"), form);
            // After another 12 s there must still be exactly one form, so the SMS goes out once
            // per wash and not on every check.
            Thread.sleep(12_000);
            assertEquals(1, forms.size());
        } finally {
            config.setSmsUrl(smsUrl);
            gateway.stop(0);
            Kiosk.freeWashers();
        }
    }

    @Test
    void aFailingSmsCheckWaitsForTheNextRound() throws Exception {
        // The machine id and stderr are saved first so the finally block can restore both, even
        // when a wait fails.
        String machineId = config.getMachineId();
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try {
            // A machine id too short for the SMS's custom id makes every check fail.
            config.setMachineId("K1");
            config.setLargeWasherPhoneNumber("777123456");
            DEVICES.command("rest large 500");
            waitFor(25, () -> config.getLargeWasherStatus().getMachineStatusCode() == 2);
            // Stderr is captured only after the washer is busy, so the 12 s window counts failures
            // from the SMS check rounds alone; autoflush keeps each line in the buffer right away.
            System.setErr(new PrintStream(log, true));
            Thread.sleep(12_000);
        } finally {
            System.setErr(err);
            config.setMachineId(machineId);
            config.setLargeWasherPhoneNumber("");
            Kiosk.freeWashers();
        }
        // Each failed round is printed and logged once: one or two rounds in 12 s, not a flood.
        int failures = log.toString().split("end 5, length 2", -1).length - 1;
        // The -1 limit keeps trailing empty pieces, so pieces minus one equals the number of
        // occurrences even when the log ends with the marker: "xAyA" splits into 3 pieces, which
        // gives 2. Up to 6 in 12 s is still accepted as not a flood.
        assertTrue(failures >= 1 && failures <= 6, failures + " failures");
    }

    @Test
    void anIdleScreenReturnsToMain() throws Exception {
        // The general reset time is cut to 4 so the idle return fits inside the 15 s wait, and it
        // is set back to 60 afterwards.
        config.getResetTimes().setGeneral(4);
        try {
            click("#mainScene_startButton", "gridPane");
            waitFor(15, () -> "mainScene_gridPane".equals(Kiosk.rootId()));
        } finally {
            config.getResetTimes().setGeneral(60);
        }
    }

    @Test
    void testModeSimulatesTheWashAndFreesTheWasher() throws Exception {
        // Shortens the simulated small-washer program so the washer is freed again within the
        // final 30 s wait.
        config.getTestStatus().setSmallProgramTime(15_000);
        config.setTestMode(true);
        try {
            click("#mainScene_startButton", "gridPane");
            click("#serviceWashing_button", "gridPane");
            robot.clickOn("#smallWasher_button");
            waitFor(10, () -> robot.lookup("#parameter_0_temperature_40").tryQuery().isPresent());
            robot.clickOn("#parameter_0_temperature_40");
            waitFor(10, () -> robot.lookup("#parameter_0_softener_no").tryQuery().isPresent());
            click("#parameter_0_softener_no", "outerGridPane");
            click("#sendSMSNo_button", "gridPane");
            // Ctrl+F1 completes the payment without money, as controlF1StartsAFreeCycle checks.
            robot.press(KeyCode.CONTROL, KeyCode.F1).release(KeyCode.F1, KeyCode.CONTROL);
            waitFor(20, () -> "receipt_gridPane".equals(Kiosk.rootId()));
            assertFalse(DEVICES.log().contains("C3:02"), "test mode sends no start command");
            // In test mode the kiosk itself marks the small washer busy (code 2, unavailable) and
            // later free (code 1, available), without any command to the device.
            waitFor(15, () -> config.getSmallWasherStatus().getMachineStatusCode() == 2 && !config.isSmallWasherAvailable());
            waitFor(30, () -> config.getSmallWasherStatus().getMachineStatusCode() == 1 && config.isSmallWasherAvailable());
        } finally {
            config.setTestMode(false);
        }
    }
}
