/*
 * Runs the kiosk's main scene: it labels and animates the start button, lays out one flag button
 * per enabled language, and adds a button that opens the machine status scene. setupConfig is the
 * entry point after the scene is shown. It resets the language to the default and then starts up
 * to three daemon threads, each found again by its name so it is not started twice. The status
 * thread writes washer statuses into the shared config every 10 seconds, and the SMS thread reads
 * them. The reset thread compares the current time with lastPressTime, which a stage mouse filter
 * updates, and returns to this scene after a period with no presses.
 */
package cz.jalsanex.damePradlo.scenes.main;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.transitions.JFXFillTransition;

import cz.jalsanex.damePradlo.ExceptionHandler;
import cz.jalsanex.damePradlo.PasswordDecryptor;
import cz.jalsanex.damePradlo.elements.RadioToggleButton;
import cz.jalsanex.damePradlo.models.Config;
import cz.jalsanex.damePradlo.models.Language;
import cz.jalsanex.damePradlo.models.PrimusAnswer;
import cz.jalsanex.damePradlo.models.PrimusMachineStatus;
import cz.jalsanex.damePradlo.scenes.Controller;
import cz.jalsanex.damePradlo.utils.FontUtils;
import cz.jalsanex.damePradlo.utils.ResourceUtils;
import cz.jalsanex.damePradlo.utils.StringsUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.animation.Animation;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.util.Duration;

import javax.net.ssl.SSLContext;

/**
 * @description Class representing Main Controller, that handles status of machines (using Primus API), resets application to the main scene
 */

public class MainController extends Controller implements Initializable {
    /**
     * Holds the start button label. Because of the two-way binding made in initialize,
     * setupStrings and handleFlagSelection only write this property, and the button text follows.
     */
    private StringProperty startButton_textProperty = new SimpleStringProperty("");
    @FXML
    public ImageView mainScene_logoImageView;
    @FXML
    public Image mainScene_logoImage;
    @FXML
    public JFXButton mainScene_startButton;
    @FXML
    public RadioToggleButton flag_1;
    @FXML
    public GridPane mainScene_gridPane;
    private JFXButton statusViewButton;
    /**
     * The font passed to FontUtils.findFontSizeThatCanFit when sizing the status button label; its
     * size of 50 is only the input to that search.
     */
    private Font machinesStatusFont = new Font(50);

    public void initialize(URL url, ResourceBundle resourceBundle) {
        // FXMLLoader calls this after the @FXML fields are injected, so mainScene_startButton is
        // already non-null here.
        mainScene_startButton.textProperty().bindBidirectional(startButton_textProperty);
    }

    /**
     * @description Sets up font and text of {@link #mainScene_startButton} according to selected language.
     * @note Override method from superClass {@link Controller}.
     */
    @Override
    public void setupStrings() {
        // The superclass part runs first; this override then reads the START entry from the
        // inherited strings map.
        super.setupStrings();

        startButton_textProperty.setValue(StringsUtils.getTranslatedString(strings, "START"));
        mainScene_startButton.setPadding(zeroInsets);

        // The text is read back from the button, which already holds the new label through the
        // binding. The width left for the label is the preferred width minus 100, so a 600 px
        // button gives a 500 px budget.
        Integer maxFontSize = FontUtils.findFontSizeThatCanFit(mainButtonFont, mainScene_startButton.getText(), (int) (mainScene_startButton.getPrefWidth() - 100));
        mainScene_startButton.setFont(new Font(maxFontSize));
    }

    /**
     * @description Sets up Config for Main Controller.
     */
    @Override
    public void setupConfig() {
        if (config.getPaymentMethods().getBills().isMasterEnabled()) {
            mdbController.disableBillAcceptor(false);
        }

        // Sets the base background color; the fill transition below then animates between two
        // variants of the same color.
        mainScene_startButton.setStyle("-fx-background-color:" + config.getPrimaryColor() + "; -fx-alignment: center;");

        // main button color animation // rate 0.5 = 2 seconds, rate 1 = 1 second // 2 = 0.5 sec
        Color color1 = Color.web(config.getPrimaryColor()).deriveColor(1.0, 0.25, 1.0, 1.0);
        // deriveColor keeps hue, brightness and opacity and only scales saturation: ×0.25 gives a
        // faded color and ×2.0 a stronger one, capped at full saturation. At rate 0.5 each
        // one-second leg lasts 2 s, and with auto-reverse one full fade out and back takes 4 s,
        // repeating forever.
        Color color2 = Color.web(config.getPrimaryColor()).deriveColor(1.0, 2.0, 1.0, 1.0);
        JFXFillTransition fillTransition = new JFXFillTransition(Duration.seconds(1), mainScene_startButton, color1, color2);
        fillTransition.setCycleCount(Animation.INDEFINITE);
        fillTransition.setAutoReverse(true);
        fillTransition.setRate(0.5);
        fillTransition.play();

        mainScene_logoImageView.setImage(mainLogoImage);

        // The selection returns to the default before setupFlags, so the main scene shows the
        // default language with its flag highlighted. setupStage loaded the texts in the language
        // selected before (the default when none was), so they are loaded again only if it differs.
        Config.APP_LANG defaultLanguage = Config.APP_LANG.valueOf(config.getDefaultLanguage().getName());
        // This must be computed before the selection is overwritten on the next line. A null
        // selection counts as "no other language", so texts are not reloaded in that case.
        boolean textsInAnotherLanguage = config.getSelectedLanguage() != null && config.getSelectedLanguage() != defaultLanguage;
        config.setSelectedLanguage(defaultLanguage);
        if (textsInAnotherLanguage) {
            loadStrings();
            setupStrings();
        }

        // The selection is no longer null at this point, so setupFlags only marks the button whose
        // language equals the default. Each call adds a new set of flag buttons to the grid.
        setupFlags();

        // Only logs, and only when both statuses exist; a washer that is disabled is left out of
        // the log.
        if ((config.getSmallWasherStatus() != null) && (config.getLargeWasherStatus() != null)) {
            if (smallWasherEnabled) {
                LOGGER.debug("Main Small is: " + config.getSmallWasherStatus().getMachineStatusMessage() + " " + config.getSmallWasherStatus().getEstimatedRestTimeInSeconds());
            }
            if (largeWasherEnabled) {
                LOGGER.debug("Main Large is: " + config.getLargeWasherStatus().getMachineStatusMessage() + " " + config.getLargeWasherStatus().getEstimatedRestTimeInSeconds());
            }
        }
        // When polling is off, each enabled washer gets a fixed status of error 0, status code 1
        // and available. Since the SMS thread only acts on status code 2, no SMS is sent in this
        // mode.
        synchronized (config) {
            if (config.getPrimusConfig().isEnabled()) {
                startMachineStatusThread();
            } else {
                if (smallWasherEnabled) {
                    PrimusMachineStatus smallWasherStatus = new PrimusMachineStatus();
                    smallWasherStatus.setErrorCode(0);
                    smallWasherStatus.setMachineStatusCode(1);
                    smallWasherStatus.setMachineAvailable(true);
                    config.setSmallWasherStatus(smallWasherStatus);
                }

                if (largeWasherEnabled) {
                    PrimusMachineStatus largeWasherStatus = new PrimusMachineStatus();
                    largeWasherStatus.setErrorCode(0);
                    largeWasherStatus.setMachineStatusCode(1);
                    largeWasherStatus.setMachineAvailable(true);
                    config.setLargeWasherStatus(largeWasherStatus);
                }
            }
        }
        // A new status button is added to the grid on every call. Each thread starter returns
        // early if a live thread with its name already exists, so calling them again starts
        // nothing new.
        synchronized (config) {
            setupStatusViewButton();

            //Starts thread cycle for resetting application to main scene
            startResetThread();
            //Starts thread cycle for sending SMS
            startSendSMSThread();
        }

        // Listener for resetting timer on MOUSE PRESSED
        if (!config.isMainControllerListenersAdded()) {
            // The flag in config keeps these stage filters from being added more than once when
            // setupConfig runs again. Event filters see a press before any node handler does, so
            // every press on any scene of this stage moves lastPressTime forward, and that delays
            // the idle reset.
            stage.addEventFilter(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent mouseEvent) {
                    lastPressTime = System.currentTimeMillis();
                }
            });

            // Ctrl+F2 compares against the root of the scene shown at key time.
            KeyCodeCombination resetStageHotkey = new KeyCodeCombination(KeyCode.F5, KeyCombination.CONTROL_DOWN);
            KeyCodeCombination rejectBillHotkey = new KeyCodeCombination(KeyCode.F11, KeyCombination.CONTROL_DOWN);
            KeyCodeCombination restartDaemonThreadsHotkey = new KeyCodeCombination(KeyCode.F2, KeyCombination.CONTROL_DOWN);
            // Hotkeys are matched on key release. Ctrl+F5 posts resetToMainScene to the FX thread
            // and consumes the event.
            stage.addEventFilter(KeyEvent.KEY_RELEASED, new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent keyEvent) {
                    if (resetStageHotkey.match(keyEvent)) {
                        Platform.runLater(() -> resetToMainScene());
                        keyEvent.consume();
                    } else if (rejectBillHotkey.match(keyEvent)) {
                        // This branch does not consume the event, so the release still reaches the
                        // scene's own handlers.
                        mdbController.rejectBill(false);
                    } else if (restartDaemonThreadsHotkey.match(keyEvent)) {
                        // Ctrl+F2 restarts the reset and SMS threads and recreates the status
                        // button, but only when the scene shown is not the main grid.
                        if (!stage.getScene().getRoot().getId().equals("mainScene_gridPane")) {
                            setupStatusViewButton();
                            startResetThread();
                            startSendSMSThread();
                        }
                        keyEvent.consume();
                    }
                }
            });

            // Set only after both filters are added, so a later call skips the whole block.
            config.setMainControllerListenersAdded(true);
        }
    }

    /**
     * @description Sets Flag thumbnails to mainScene_gridPane
     */
    public void setupFlags() {
        // Flags start at column 0 of row 2 and fill three columns before wrapping. With five
        // languages the cells are (0,2), (1,2), (2,2), (0,3) and (1,3).
        int columnIndex = 0;
        int rowIndex = 2;

        ToggleGroup toggleG = new ToggleGroup();
        // Only enabled languages get a button, in the order of config's language list.
        List<Language> languages = config.getLanguages().stream().filter(l -> l.isEnabled()).collect(Collectors.toList());
        for (Language language : languages) {
            // A flag value X resolves to the resource /flags/X_W250.png; resolveResourceAsURL
            // receives the development flag as well.
            String flagFileName = "/flags/" + language.getFlag() + "_W250.png";
            Image img = new Image(ResourceUtils.resolveResourceAsURL(flagFileName, config.isDevelopment()).toExternalForm());
            ImageView imgView = new ImageView();
            imgView.setFitWidth(200);
            imgView.setPickOnBounds(true);
            imgView.setPreserveRatio(true);
            imgView.setImage(img);

            HBox hbox = new HBox();
            hbox.setStyle("-fx-border-color: black;-fx-border-width: 1;-fx-border-style: solid;");
            hbox.getChildren().add(imgView);

            // handleFlagSelection reads the language back with split("-")[1]. The name must
            // therefore contain no hyphen and must match a Config.APP_LANG constant, or valueOf
            // throws.
            String btnIdText = "flag-" + language.getName();
            RadioToggleButton flagBtn = new RadioToggleButton();
            flagBtn.setId(btnIdText);
            // Each button shares the same toggle group, so selecting one flag clears the previous
            // selection.
            flagBtn.setOnAction(event -> handleFlagSelection(event));
            flagBtn.setFocusTraversable(false);
            flagBtn.setLayoutX(10);
            flagBtn.setLayoutY(194);
            flagBtn.setMnemonicParsing(false);
            flagBtn.setToggleGroup(toggleG);
            flagBtn.setGraphic(hbox);
            // With a stored selection, only the matching flag is selected. With none, the default
            // language's flag is selected and that language is also stored as the selection.
            if (config.getSelectedLanguage() != null) {
                if (config.getSelectedLanguage() == Config.APP_LANG.valueOf(language.getName())) {
                    flagBtn.setSelected(true);
                } else {
                    flagBtn.setSelected(false);
                }
            } else {
                flagBtn.setSelected(language.isDefaultLang());
                if (language.isDefaultLang()) {
                    config.setSelectedLanguage(Config.APP_LANG.valueOf(language.getName()));
                }
            }
            mainScene_gridPane.add(flagBtn, columnIndex, rowIndex);

            // The column check after placing a flag wraps the row once column 2 has been used.
            if (columnIndex != 0 && (columnIndex % 2) == 0) {
                rowIndex++;
                columnIndex = 0;
            } else {
                columnIndex++;
            }
        }
    }

    /**
     * @description Starts "MachineStatusThread" which is responsible for asking Small/Large washers for their status every 10 seconds.
     * <p> In test mode, mock status responses are generated instead of querying the machines.</p>
     */
    private void startMachineStatusThread() {
        // The check and the start run while holding the config lock, so two callers that lock
        // config cannot both start a status thread.
        synchronized (config) {
            Thread machineStatusThread = getThreadByName("MachineStatusThread");

            if (machineStatusThread != null && machineStatusThread.isAlive()) {
                LOGGER.debug("MachineStatusThread is already running and is alive.");
            } else {
                if (machineStatusThread != null) {
                    machineStatusThread.interrupt();
                }

                // The loop runs while polling stays enabled in config. If polling is turned off,
                // the thread ends after its current 10 s sleep.
                Task checkMachineTask = new Task<Void>() {
                    @Override
                    public Void call() throws Exception {
                        int exceptionCount = 0;

                        while (config.getPrimusConfig().isEnabled()) {
                            try {
                                // While primusProtocolController is null, an iteration only
                                // sleeps, and exceptionCount stays as it was.
                                if (primusProtocolController != null) {
                                    boolean smallCycleSuccessful = false;
                                    boolean largeCycleSuccessful = false;

                                    Config.PrimusConfig primusConfig = config.getPrimusConfig();
                                    if (smallWasherEnabled) {
                                        PrimusAnswer primusStatusAnswer;

                                        // In test mode the mock takes the remaining time converted
                                        // from milliseconds to seconds: a stored 90000 becomes 90.
                                        if (!config.isTestMode()) {
                                            primusStatusAnswer = primusProtocolController.sendStatusRequestCommand(primusConfig.getSmallWasherAddress());
                                        } else {
                                            primusStatusAnswer = primusProtocolController.generateMockStatusResponse(primusConfig.getSmallWasherAddress(), config.getTestStatus().getSmallRemainingTime() / 1000);
                                        }
                                        LOGGER.debug("Checking...");
                                        // A null answer keeps the previous status in config and
                                        // leaves smallCycleSuccessful false. The failure counter
                                        // is then neither reset nor increased.
                                        if (primusStatusAnswer != null) {
                                            List<String> data = primusStatusAnswer.getData();

                                            PrimusMachineStatus smallWasherStatus = new PrimusMachineStatus(data, PrimusMachineStatus.MACHINE_TYPE.WASHER);
                                            // The status is written at once on this thread and
                                            // written again by a task posted to the FX thread.
                                            config.setSmallWasherStatus(smallWasherStatus);
                                            config.setSmallWasherAvailable(smallWasherStatus.isMachineAvailable());

                                            Platform.runLater(() -> {
                                                config.setSmallWasherStatus(smallWasherStatus);
                                                config.setSmallWasherAvailable(smallWasherStatus.isMachineAvailable());
                                            });

                                            LOGGER.info("Small is: " + config.getSmallWasherStatus().getMachineStatusMessage() + " " + config.getSmallWasherStatus().getEstimatedRestTimeInSeconds());
                                            System.out.println("Small is: " + config.getSmallWasherStatus().getMachineStatusMessage() + " " + config.getSmallWasherStatus().getEstimatedRestTimeInSeconds());
                                            smallCycleSuccessful = true;
                                        }
                                    } else {
                                        // A disabled washer counts as answered, so only enabled
                                        // washers decide whether the counter resets.
                                        smallCycleSuccessful = true;
                                    }

                                    if (largeWasherEnabled) {
                                        PrimusAnswer primusStatusAnswer;
                                        if (!config.isTestMode() && primusProtocolController != null) {
                                            primusStatusAnswer = primusProtocolController.sendStatusRequestCommand(primusConfig.getLargeWasherAddress());
                                        } else {
                                            primusStatusAnswer = primusProtocolController.generateMockStatusResponse(primusConfig.getLargeWasherAddress(), config.getTestStatus().getLargeRemainingTime() / 1000);
                                        }

                                        if (primusStatusAnswer != null) {
                                            List<String> data = primusStatusAnswer.getData();

                                            PrimusMachineStatus largeWasherStatus = new PrimusMachineStatus(data, PrimusMachineStatus.MACHINE_TYPE.WASHER);
                                            config.setLargeWasherStatus(largeWasherStatus);
                                            config.setLargeWasherAvailable(largeWasherStatus.isMachineAvailable());

                                            Platform.runLater(() -> {
                                                config.setLargeWasherStatus(largeWasherStatus);
                                                config.setLargeWasherAvailable(largeWasherStatus.isMachineAvailable());
                                            });

                                            LOGGER.info("Large is: " + config.getLargeWasherStatus().getMachineStatusMessage() + " " + config.getLargeWasherStatus().getEstimatedRestTimeInSeconds());
                                            System.out.println("Large is: " + config.getLargeWasherStatus().getMachineStatusMessage() + " " + config.getLargeWasherStatus().getEstimatedRestTimeInSeconds());
                                            largeCycleSuccessful = true;
                                        }
                                    } else {
                                        largeCycleSuccessful = true;
                                    }

                                    // The counter returns to zero only when every enabled washer
                                    // answered in the same iteration.
                                    if (smallCycleSuccessful && largeCycleSuccessful) {
                                        exceptionCount = 0;
                                        System.out.println("SUCCESS - ExceptionCount: " + exceptionCount);
                                    }
                                }
                            } catch (Exception e) {
                                //Exception counting - in case of exceptions like communication timeout
                                exceptionCount++;
                                System.out.println("CATCH - ExceptionCount: " + exceptionCount);
                                ExceptionHandler.logException(e);
                                if (exceptionCount > 0) {
                                    System.out.println("Creating new Primus Controller");
                                }

                                //If there are 3 or more exceptions - restart the application
                                if (exceptionCount >= 3) {
                                    System.out.println("Resetting application");
                                    restartApplication();
                                }
                            } finally {
                                //Thread sleeps for 10 seconds before next check
                                Thread.sleep(10_000);
                            }
                        }
                        return null;
                    }
                };

                // As a daemon, this thread does not keep the JVM running once the other threads
                // have ended.
                machineStatusThread = new Thread(checkMachineTask);
                machineStatusThread.setName("MachineStatusThread");
                machineStatusThread.setDaemon(true);
                machineStatusThread.start();
            }
        }
    }

    /**
     * Starts the configured restart file with /bin/bash and returns without waiting for it. A
     * launch failure is only logged.
     */
    public void restartApplication() {
        String[] command = new String[]{"/bin/bash", config.getRestartFileLocation()};
        try {
            new ProcessBuilder(command).start();
        } catch (IOException e) {
            ExceptionHandler.logException(e);
        }
    }

    /**
     * @description Starts "SendSMSThread" which is responsible for checking Small/Large washer statuses every 10 seconds.
     * <p> When a washer has status code 2, a stored phone number and at most 600 seconds left, it triggers SMS sending.</p>
     */
    private void startSendSMSThread() {
        // A live thread named SendSMSThread is reused. A thread that is not alive is interrupted
        // before a new one is started.
        Thread sendSMSThread = getThreadByName("SendSMSThread");

        if (sendSMSThread != null && sendSMSThread.isAlive()) {
            LOGGER.debug("SendSMSThread is already running and is alive.");
        } else {
            if (sendSMSThread != null) {
                sendSMSThread.interrupt();
            }

            Task checkSMSTask = new Task<Void>() {
                @Override
                public Void call() throws Exception {
                    // This loop has no exit condition. As a daemon thread it ends when the JVM exits,
                    // or when it is interrupted while it sleeps.
                    while (true) {
                        LOGGER.debug("Checking SMS...");
                        try {
                            if (smallWasherEnabled) {
                                PrimusMachineStatus smallStatus = config.getSmallWasherStatus();
                                LOGGER.debug("Stored small phone number: " + config.getSmallWasherPhoneNumber());
                                // An SMS is sent when the washer reports status code 2, a number
                                // is stored and at most 600 seconds remain. Clearing the number
                                // afterwards means each stored number gets one SMS.
                                if (smallStatus != null && smallStatus.getMachineStatusCode() == 2 && !"".equals(config.getSmallWasherPhoneNumber()) && smallStatus.getEstimatedRestTimeInSeconds() < 601) {
                                    sendSMS(config.getSmallWasherPhoneNumber());
                                    LOGGER.info("Sent SMS Small");
                                    System.out.println("Sent SMS Small");
                                    config.setSmallWasherPhoneNumber("");
                                }
                            }

                            if (largeWasherEnabled) {
                                PrimusMachineStatus largeStatus = config.getLargeWasherStatus();
                                LOGGER.debug("Stored large phone number: " + config.getLargeWasherPhoneNumber());
                                if (largeStatus != null && largeStatus.getMachineStatusCode() == 2 && !"".equals(config.getLargeWasherPhoneNumber()) && largeStatus.getEstimatedRestTimeInSeconds() < 601) {
                                    sendSMS(config.getLargeWasherPhoneNumber());
                                    LOGGER.info("Sent SMS Large");
                                    System.out.println("Sent SMS Large");
                                    config.setLargeWasherPhoneNumber("");
                                }
                            }
                        } catch (Exception e) {
                            // A failure in one check is printed and logged, and the loop goes on
                            // to its next sleep.
                            e.printStackTrace();
                            ExceptionHandler.logException(e);
                        }

                        //Thread sleeps for 10 seconds before next check, after a failed check too
                        Thread.sleep(10_000);
                    }
                }
            };

            sendSMSThread = new Thread(checkSMSTask);
            sendSMSThread.setName("SendSMSThread");
            sendSMSThread.setDaemon(true);
            sendSMSThread.start();
        }
    }

    /**
     * @description Starts "ResetThread" which is responsible for reseting application in case of "idle" in non-main scenes
     * <p> Any user activity resets the time used for calculating time to timeout.
     * In case of timeout, application resets to main scene - unless the main scene is already shown.</p>
     */
    private void startResetThread() {
        Thread resetThread = getThreadByName("ResetThread");

        if (resetThread != null && resetThread.isAlive()) {
            LOGGER.debug("ResetThread is already running and is alive.");
        } else {
            if (resetThread != null) {
                resetThread.interrupt();
            }
            // Every 2 s the check is posted to the FX thread, because it reads the shown scene. An
            // interrupt during the sleep is logged and the loop continues.
            resetThread = new Thread(new Runnable() {
                public void run() {
                    LOGGER.debug("Reset?...");
                    while (true) {
                        Platform.runLater(() -> {
                            long currentTime = System.currentTimeMillis();
                            long timeout = currentTime - lastPressTime;

                            // resetInterval is in seconds. With an interval of 60 and a last press
                            // 58 500 ms ago, 1500 ms remain. The next tick 2 s later gives -500,
                            // which triggers the reset unless the main grid is the scene root.
                            timeToTimeout.set((resetInterval * 1000) - timeout);
                            System.out.println("Time to timeout: " + timeToTimeout.get());
                            if (timeToTimeout.get() < 1 && !stage.getScene().getRoot().getId().equals("mainScene_gridPane")) {
                                resetToMainScene();
                                // The press time is moved to now after the reset, so the countdown
                                // starts again from the full interval.
                                lastPressTime = System.currentTimeMillis();
                            }
                        });
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            ExceptionHandler.logException(e);
                        }
                    }
                }
            });
            resetThread.setName("ResetThread");
            resetThread.setDaemon(true);
            resetThread.start();
        }
    }

    public void sendSMS(String destinationPhoneNumber) {
        try {
            LOGGER.debug("Sending SMS to number: " + destinationPhoneNumber);

            // Each value of the form body is URL encoded. The number sent is the international
            // prefix followed by the stored local number. The machine id must have at least 5
            // characters for substring(0, 5).
            String requestData = "apikey=" + URLEncoder.encode(String.valueOf(PasswordDecryptor.decryptPassword(config.getEncSmsApiKey())), StandardCharsets.UTF_8) + "&number=" + URLEncoder.encode(config.getPhoneInternationPrefix() + destinationPhoneNumber, StandardCharsets.UTF_8) + "&message=" + URLEncoder.encode(StringsUtils.getTranslatedString(strings, "SMSMessage"), StandardCharsets.UTF_8) + "&customid=" + URLEncoder.encode(config.getMachineId().substring(0, 5), StandardCharsets.UTF_8);
            // The form body is sent as a POST to the SMS URL from config.
            HttpRequest request = HttpRequest.newBuilder(new URI(config.getSmsUrl())).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(requestData)).build();

            SSLContext sslContext;
            // The client uses a TLSv1.2 context set up with the default key and trust managers.
            sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, new SecureRandom());
            HttpClient client = HttpClient.newBuilder().sslContext(sslContext).build();

            // The response is only logged at debug level. All listed exceptions are caught and
            // logged inside sendSMS, so the caller always goes on and clears the stored number.
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            LOGGER.debug(response.toString());
        } catch (URISyntaxException | IOException | InterruptedException | NoSuchAlgorithmException |
                 KeyManagementException e) {
            ExceptionHandler.logException(e);
        }
    }

    /**
     * Each call creates a new button and adds it at column 1, row 5. The field keeps only the
     * latest button, and handleFlagSelection relabels that one.
     */
    private void setupStatusViewButton() {
        statusViewButton = new JFXButton();
        statusViewButton.setText(StringsUtils.getTranslatedString(strings, "Machines Status"));
        statusViewButton.setFocusTraversable(false);
        statusViewButton.setWrapText(true);
        statusViewButton.setPrefWidth(300);
        statusViewButton.setPrefHeight(300);

        // The label may use 85% of the 300 px preferred width, which is 255 px.
        Integer maxFontSize = FontUtils.findFontSizeThatCanFit(machinesStatusFont, statusViewButton.getText(), (int) (statusViewButton.getPrefWidth() * 0.85));
        statusViewButton.setFont(new Font(maxFontSize));

        statusViewButton.setStyle("-fx-background-color:" + config.getPrimaryColor() + "; -fx-alignment: center;");
        // The translation moves the button up 50 px without changing its grid cell or layout.
        statusViewButton.setTranslateY(-50);
        statusViewButton.setPadding(zeroInsets);
        // The scene switch runs while holding the config lock, like the start button's switch.
        statusViewButton.setOnAction(actionEvent -> {
            synchronized (config) {
                switchToStatusViewScene(config);
            }
        });
        mainScene_gridPane.add(statusViewButton, 1, 5);
    }

    @Override
    public Thread getThreadByName(String threadName) {
        // getAllStackTraces lists only live threads. The first thread with the name is returned,
        // and null is returned when none has it.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(threadName)) return t;
        }
        return null;
    }

    /**
     * @description Get translated strings from language file, according to selected language.
     */
    public HashMap<String, Object> getStrings() {
        try {
            // The language file comes from the selected language. With no selection this throws,
            // and the catch below returns null.
            InputStream in = ResourceUtils.resolveResourceAsStream(config.getSelectedLanguage().getFileName(), config.isDevelopment());
            ObjectMapper mapper = new ObjectMapper();
            mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.PROTECTED_AND_PUBLIC);
            mapper.setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.ANY);
            mapper.setVisibility(PropertyAccessor.SETTER, JsonAutoDetect.Visibility.ANY);

            TypeReference<HashMap<String, Object>> typeRef = new TypeReference<>() {
            };
            return mapper.readValue(new InputStreamReader(in), typeRef);
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }
        // Any failure is logged and returns null, which is then passed to getTranslatedString.
        return null;
    }

    @FXML
    public void handleFlagSelection(ActionEvent actionEvent) {
        // The id has the form "flag-<name>", so element 1 of the split is the language name.
        String langString = ((RadioToggleButton) actionEvent.getSource()).getId().split("-")[1];
        LOGGER.debug("Language " + langString + " selected");

        config.setSelectedLanguage(Config.APP_LANG.valueOf(langString));

        // This local map hides the inherited strings field, which keeps its previous contents.
        // Only the two button labels below are refreshed here.
        HashMap<String, Object> strings = getStrings();
        startButton_textProperty.setValue(StringsUtils.getTranslatedString(strings, "START"));

        mainScene_startButton.setPadding(zeroInsets);

        // The same width budget as in setupStrings: preferred width minus 100.
        Integer maxFontSize = FontUtils.findFontSizeThatCanFit(mainButtonFont, mainScene_startButton.getText(), (int) (mainScene_startButton.getPrefWidth() - 100));
        mainScene_startButton.setFont(new Font(maxFontSize));

        // statusViewButton must already exist, so a flag selected before setupConfig has run would
        // throw here.
        statusViewButton.setText(StringsUtils.getTranslatedString(strings, "Machines Status"));
        maxFontSize = FontUtils.findFontSizeThatCanFit(machinesStatusFont, statusViewButton.getText(), (int) (statusViewButton.getPrefWidth() * 0.85));
        statusViewButton.setFont(new Font(maxFontSize));
        LOGGER.debug("Using language: " + config.getSelectedLanguage());
    }

    @FXML
    public void startButton_mouseClicked() {
        synchronized (config) {
            LOGGER.debug("START button pressed");
            // Holds the config lock during the scene switch, so it cannot overlap with the status
            // thread's start check or the status button's switch.
            switchToServiceSelectionScene(config);
        }
    }

    @FXML
    public void startButton_touchPressed() {
        // A touch press runs the same path as a mouse click.
        startButton_mouseClicked();
    }

    @FXML
    public void startButton_touchReleased() {

    }

}
