/*
 * Starts the kiosk once through Kiosk.start and drives its scenes with the TestFX robot, always
 * from the main scene. The tests read the results from the Config that Kiosk shares, or from the
 * device log. That config outlives each test, so a test that stores customer data clears it
 * afterwards.
 */
package cz.jalsanex.damePradlo.scenes;

import cz.jalsanex.damePradlo.Kiosk;
import cz.jalsanex.damePradlo.models.DryingProgram;

import java.util.Map;

import javafx.scene.control.Button;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static cz.jalsanex.damePradlo.Kiosk.DEVICES;
import static cz.jalsanex.damePradlo.Kiosk.click;
import static cz.jalsanex.damePradlo.Kiosk.config;
import static cz.jalsanex.damePradlo.Kiosk.robot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Start-up and the customer's way from the main screen to the payment screen.
 */
class KioskTest {

    @BeforeAll
    static void start() throws Exception {
        // Kiosk.start returns at once if the kiosk already runs, so every test class in the run
        // shares one kiosk and one device process.
        Kiosk.start();
    }

    @BeforeEach
    void fromMain() throws Exception {
        // Each test starts on the main scene. Ctrl+F5 is pressed only when another scene is shown.
        Kiosk.toMain();
    }

    @Test
    void startUpChecksTheDevicesAndOpensMain() {
        assertEquals("mainScene_gridPane", Kiosk.rootId());
        // Both washers were polled during start-up and reported free.
        assertTrue(config.getSmallWasherStatus().isMachineAvailable());
        assertTrue(config.getLargeWasherStatus().isMachineAvailable());
        // Index n is channel n + 1: channel 16 holds no coin and reads 0.0, and channel 3 reads
        // 5.0.
        assertEquals(0.0, config.getCoinValues()[15]);
        assertEquals(5.0, config.getCoinValues()[2]);
    }

    @Test
    void aFlagSwitchesTheTexts() throws Exception {
        // A null root id means no scene change is awaited, because switching the language keeps
        // the main scene.
        click("#flag-ENGLISH", null);
        assertEquals("Machines Status", robot.lookup("Machines Status").queryLabeled().getText());
        click("#flag-CZECH", null);
        assertEquals("Stav strojů", robot.lookup("Stav strojů").queryLabeled().getText());
        // Back on main from the next scene, the default language shows, and its flag.
        click("#flag-ENGLISH", null);
        click("#mainScene_startButton", "gridPane");
        click("#backButton", "mainScene_gridPane");
        assertTrue(robot.lookup("#flag-CZECH").queryAs(ToggleButton.class).isSelected());
        assertEquals("Stav strojů", robot.lookup("Stav strojů").queryLabeled().getText());
    }

    @Test
    void oneShortcutPressReachesTheShownScenesControllerOnly() throws Exception {
        click("#mainScene_startButton", "gridPane");
        click("#backButton", "mainScene_gridPane");
        click("#mainScene_startButton", "gridPane");
        // The earlier back-and-forth leaves several scenes behind, so this shows that their
        // handlers no longer react.
        click("#serviceWashing_button", "gridPane");
        // Counts the stub's BILLREJECT log lines before the shortcut. Limit -1 keeps a match at
        // the end in the count.
        int before = DEVICES.log().split("got BILLREJECT", -1).length;
        robot.press(KeyCode.CONTROL, KeyCode.F11).release(KeyCode.F11, KeyCode.CONTROL);
        // Gives the shortcut handlers a second to reach the device before counting again.
        Thread.sleep(1000);
        // The main scene's shortcut and the shown scene's: two, however many scenes came before.
        assertEquals(2, DEVICES.log().split("got BILLREJECT", -1).length - before);
    }

    @Test
    void theAnswersChooseTheWashingProgram() throws Exception {
        click("#mainScene_startButton", "gridPane");
        click("#serviceWashing_button", "gridPane");
        robot.clickOn("#largeWasher_button");
        Kiosk.waitFor(10, () -> robot.lookup("#parameter_0_temperature_90").tryQuery().isPresent());
        // Only the 90 °C programs remain and none uses softener: that answer is taken unasked.
        click("#parameter_0_temperature_90", null);
        Kiosk.waitFor(10, () -> robot.lookup("#parameter_0_type_intensive").tryQuery().isPresent());
        // The last answer opens the next scene, whose root is outerGridPane.
        click("#parameter_0_type_intensive", "outerGridPane");
        assertEquals(Map.of("temperature", "90", "softener", "no", "type", "intensive"), config.getSelectedParameters());
        // The three answers match program 6 only.
        assertEquals(6, config.getSelectedWashingProgram().getNumber());
    }

    @Test
    void theDryingChoiceBecomesTheSelectedProgram() throws Exception {
        click("#mainScene_startButton", "gridPane");
        robot.clickOn("#serviceDrying_button");
        Kiosk.waitFor(10, () -> robot.lookup(node -> "program_20_40.0".equals(node.getId())).tryQuery().isPresent());
        // The id carries the length and the price: program_20_40.0 is 20 minutes for 40.0, as
        // asserted below.
        robot.clickOn(robot.lookup(node -> "program_20_40.0".equals(node.getId())).queryButton());
        Kiosk.waitFor(10, () -> robot.lookup("Střední").tryQuery().isPresent());
        click("Střední", "gridPane");
        DryingProgram program = config.getSelectedDryingProgram();
        assertEquals(20, program.getLength());
        assertEquals(40.0, program.getPrice());
        assertEquals(DryingProgram.DRYING_TEMP.MEDIUM, program.getTemperature());
        // The price label updates asynchronously, so the test waits for the price instead of
        // reading it at once.
        Kiosk.waitFor(10, () -> robot.lookup("#price_label").queryLabeled().getText().contains("40"));
    }

    @Test
    void thePhoneNumberIsStoredForTheChosenWasher() throws Exception {
        click("#mainScene_startButton", "gridPane");
        click("#serviceWashing_button", "gridPane");
        robot.clickOn("#smallWasher_button");
        Kiosk.waitFor(10, () -> robot.lookup("#parameter_0_temperature_60").tryQuery().isPresent());
        robot.clickOn("#parameter_0_temperature_60");
        Kiosk.waitFor(10, () -> robot.lookup("#parameter_0_softener_yes").tryQuery().isPresent());
        click("#parameter_0_softener_yes", "outerGridPane");
        click("#sendSMSYes_button", null);
        for (char key : "77712345".toCharArray()) {
            robot.clickOn("#keyboard_" + key);
        }
        Button next = robot.lookup("#nextButton").queryButton();
        // Eight digits keep Next disabled. The ninth enables it.
        assertTrue(next.isDisabled());
        robot.clickOn("#keyboard_6");
        // The field groups the digits in threes, but the config stores them without spaces.
        assertEquals("777 123 456", robot.lookup("#phoneNumber_textField").queryTextInputControl().getText());
        assertFalse(next.isDisabled());
        click("#nextButton", "gridPane");
        assertEquals("777123456", config.getSmallWasherPhoneNumber());
        // Clearing the number keeps it out of later tests, since the config is shared across the
        // run.
        config.setSmallWasherPhoneNumber("");
    }
}
