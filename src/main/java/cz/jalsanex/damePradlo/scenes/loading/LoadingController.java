/*
 * Shows a startup screen that loads the JSON configuration, brings up the payment and machine
 * hardware, and then opens the main scene. initialize starts a background JavaFX Task that runs
 * config, MDB, CCTalk, Primus and relay setup in that order. For each step it adds a grid row
 * through Platform.runLater and then marks it DONE or FAIL, so all grid changes happen on the FX
 * thread. The shared defaultConfig is filled step by step with the configuration and the hardware
 * controllers, and runApp hands it to MainController. When every step succeeds the main scene
 * opens by itself; after any failure a Start button must be pressed.
 */
package cz.jalsanex.damePradlo.scenes.loading;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.exc.StreamReadException;
import com.fasterxml.jackson.databind.DatabindException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jfoenix.controls.JFXButton;

import cz.jalsanex.damePradlo.App;
import cz.jalsanex.damePradlo.CCTalkController;
import cz.jalsanex.damePradlo.ExceptionHandler;
import cz.jalsanex.damePradlo.MDBController;
import cz.jalsanex.damePradlo.PrimusProtocolController;
import cz.jalsanex.damePradlo.RelaysController;
import cz.jalsanex.damePradlo.models.BugsnagSingleton;
import cz.jalsanex.damePradlo.models.Config;
import cz.jalsanex.damePradlo.models.PaymentMethods;
import cz.jalsanex.damePradlo.models.PrimusAnswer;
import cz.jalsanex.damePradlo.models.PrimusMachineStatus;
import cz.jalsanex.damePradlo.scenes.Controller;
import cz.jalsanex.damePradlo.scenes.main.MainController;
import cz.jalsanex.damePradlo.utils.FontUtils;
import cz.jalsanex.damePradlo.utils.PaymentUtils;
import cz.jalsanex.damePradlo.utils.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Screen;
import javafx.stage.Stage;

public class LoadingController extends Controller implements Initializable {
    @FXML public GridPane gridPane;

    private Stage stage;

    /**
     * Next free grid row; addLoadingItemSection hands it out and advances it, so rows are numbered
     * in the order sections are added.
     */
    private int lastRow = 0;

    private App app;

    /**
     * Set by any failed startup step; once true, the automatic launch is replaced by a manual
     * Start button.
     */
    private boolean failure = false;

    /**
     * Whether the task opens the main scene by itself after the last step; cleared when failure is
     * set.
     */
    private boolean start = true;

    /**
     * Replaced by the parsed config in loadDefaultConfig, then filled with the hardware
     * controllers by the init methods before runApp passes it to the main scene.
     */
    public Config defaultConfig = new Config();

    public Boolean development;
    public Boolean debug;

    public MDBController mdbController;
    public CCTalkController ccTalkController;
    public LoadingController loadingController;

    /**
     * Base fonts passed to FontUtils.findFontSizeThatCanFit, which picks the size for the step
     * names and the DONE/FAIL marks; the right-hand font is used as is for wrapped error text.
     */
    private Font leftLabelFont = new Font(30);
    private Font middleLabelFont = new Font(30);
    private Font rightLabelFont = new Font(12);

    private BugsnagSingleton bugsnag;

    @Override
    public void initialize(URL location, ResourceBundle resourceBundle) {
        // Boolean.parseBoolean gives false when the property is absent, so production is the
        // default.
        this.development = Boolean.parseBoolean(System.getProperty("development"));

        this.bugsnag = BugsnagSingleton.createInstance("YOUR_BUGSNAG_API_KEY", this.development ? "development" : "production");
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());

        // Errors thrown while setting up the task are logged rather than thrown back into FXML
        // loading.
        try {
            this.initializeApp();
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }
    }

    public void setup(Stage stage) {
        this.stage = stage;
    }

    public void handleThreadMessage(String message) {
    }

    /**
     * Builds the startup Task and runs it on a new thread, so the serial checks never block the FX
     * thread that draws the grid.
     */
    public void initializeApp() throws Exception {
        Task<Void> task = new Task<Void>() {
            // Row indexes of each section, written by FX-thread runnables and read later by other
            // runnables; -1 until the add has run.
            int confRow = -1;
            int MDBRow = -1;
            int CCTalkRow = -1;
            int primusProtocolRow = -1;
            int relaysRow = -1;

            @Override
            public Void call() throws Exception {
                // Platform.runLater runs runnables in the order they are posted, so the add that
                // sets confRow always runs before the confirm or fail that reads it.
                Platform.runLater(() -> {
                    this.confRow = addLoadingItemSection("Loading Configuration");
                });
                try {
                    loadDefaultConfig();
                    Platform.runLater(() -> {
                        confirmItemSection(this.confRow);
                    });
                } catch (Exception e) {
                    ExceptionHandler.logException(e);
                    // The step failure is only recorded and shown; the remaining steps still run.
                    failure = true;
                    Platform.runLater(() -> {
                        // A config failure shows FAIL with an empty detail text, unlike the
                        // hardware steps, which show the exception message.
                        failItemSection(this.confRow, "");
                    });
                }

                // The MDB bus is opened only when card or bill payment is enabled in the loaded
                // config.
                if (
                    defaultConfig.getPaymentMethods().getCard().isMasterEnabled() || defaultConfig.getPaymentMethods().getBills().isMasterEnabled()
                ) {
                    Platform.runLater(() -> {
                        this.MDBRow = addLoadingItemSection("Testing MDB connection");
                    });
                    try {
                        initMDB();
                        Platform.runLater(() -> {
                            confirmItemSection(this.MDBRow);
                        });
                    } catch (Exception e) {
                        ExceptionHandler.logException(e);
                        failure = true;
                        Platform.runLater(() -> {
                            failItemSection(this.MDBRow, e.getMessage());
                        });
                    }
                }

                // CCTalk is opened only for coin payment.
                if (
                    defaultConfig.getPaymentMethods().getCoins().isMasterEnabled()
                ) {
                    Platform.runLater(() -> {
                        this.CCTalkRow = addLoadingItemSection("Testing CCTalk connection");
                    });
                    try {
                        initCCTalk();
                        Platform.runLater(() -> {
                            confirmItemSection(this.CCTalkRow);
                        });
                    } catch (Exception e) {
                        ExceptionHandler.logException(e);
                        failure = true;
                        Platform.runLater(() -> {
                            failItemSection(this.CCTalkRow, e.getMessage());
                        });
                    }
                }

                // Primus and relay setup run on every start, whatever payment methods are enabled.
                Platform.runLater(() -> {
                    this.primusProtocolRow = addLoadingItemSection("Testing Primus Protocol connection");
                });
                try {
                    initPrimusProtocol();
                    Platform.runLater(() -> {
                        confirmItemSection(this.primusProtocolRow);
                    });
                } catch (Exception e) {
                    ExceptionHandler.logException(e);
                    failure = true;
                    Platform.runLater(() -> {
                        failItemSection(this.primusProtocolRow, e.getMessage());
                    });
                }

                Platform.runLater(() -> {
                    this.relaysRow = addLoadingItemSection("Preparing relays");
                });
                try {
                    initRelays();
                    Platform.runLater(() -> {
                        confirmItemSection(this.relaysRow);
                    });
                } catch (Exception e) {
                    ExceptionHandler.logException(e);
                    failure = true;
                    Platform.runLater(() -> {
                        failItemSection(this.relaysRow, e.getMessage());
                    });
                }

                // After any failure the screen stays open with its FAIL rows and a Start button,
                // so the operator decides whether to continue.
                if (failure) {
                    start = false;

                    // Let the operator start the app manually despite the failures
                    Platform.runLater(() -> {
                        JFXButton startButton = new JFXButton();
                        startButton.setText("Start");
                        startButton.setStyle("-fx-background-color: red;");
                        startButton.setPrefWidth(90);
                        startButton.setPrefHeight(50);
                        startButton.setPadding(zeroInsets);
                        startButton.setFont(new Font(FontUtils.findFontSizeThatCanFit(middleLabelFont, startButton.getText(), (int) startButton.getPrefWidth())));
                        startButton.setOnAction((event) -> runApp());
                        // Placed at column 1, row 5, the row after the fifth section when all five
                        // steps run.
                        gridPane.add(startButton, 1, 5);
                    });
                }

                if (start) {
                    // Keeps the screen, with all its DONE marks, visible for one second before
                    // switching scenes.
                    Thread.sleep(1000);
                    Platform.runLater(
                        () -> runApp()
                    );
                }

                return null;
            }
        };

        // JavaFX updates the message property on the FX thread, so handleThreadMessage runs there.
        task.messageProperty().addListener((obs, oldMessage, newMessage) -> handleThreadMessage(newMessage));

        Thread initThread = new Thread(task);
        initThread.start();
    }

    /**
     * Reuses the loading stage for the main scene; any error, such as a screen index out of range,
     * is logged and leaves the stage closed.
     */
    private void runApp() {
        FXMLLoader loader;
        Parent root;
        MainController controller;

        try {
            this.stage.close();

            loader = new FXMLLoader(App.class.getResource("scenes/main/Main.fxml"));
            root = loader.load();
            controller = loader.getController();
            // The stage and config are given to the controller before its strings and config
            // setup, which run in this order.
            controller.setupStage(this.stage, defaultConfig);
            controller.setupStrings();
            controller.setupConfig();

            Scene scene = new Scene(root, defaultConfig.getScreenWidth(), defaultConfig.getScreenHeight());
            scene.getStylesheets().add(ResourceUtils.resolveResourceAsURL("/css/application.css", defaultConfig.isDevelopment()).toExternalForm());
            stage.setScene(scene);
            stage.setResizable(false);

            if (defaultConfig.isFullscreen()) {
                stage.setFullScreen(true);
                // NO_MATCH means no key combination leaves full screen.
                stage.setFullScreenExitKeyCombination(KeyCombination.NO_MATCH);
            }

            stage.setTitle("DamePradlo client v0.6.5");

            // The screen index comes from the config; the stage is placed at the top-left corner
            // of that screen's usable area.
            Rectangle2D bounds = Screen.getScreens().get(defaultConfig.getScreenId()).getVisualBounds();
            stage.setX(bounds.getMinX());
            stage.setY(bounds.getMinY());

            stage.show();
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }
    }

    /**
     * Reads config.json, with the lookup depending on the development flag, into a new Config that
     * replaces the default one. It then tags error reports with the machine id and country; parse
     * or read errors propagate, and the task marks the config row FAIL.
     */
    public void loadDefaultConfig() throws StreamReadException, DatabindException, IOException {
        InputStream is = ResourceUtils.resolveResourceAsStream("/config.json", this.development);

        ObjectMapper mapper = new ObjectMapper();
        // Fields are bound only when protected or public, but getters and setters of any
        // visibility are used.
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.PROTECTED_AND_PUBLIC);
        mapper.setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.ANY);
        mapper.setVisibility(PropertyAccessor.SETTER, JsonAutoDetect.Visibility.ANY);

        this.defaultConfig = mapper.readValue(
            new InputStreamReader(is),
            Config.class
        );

        // The development flag comes from the system property, not from the file, so it overrides
        // any file value.
        this.defaultConfig.setDevelopment(this.development);

        String machineId = this.defaultConfig.getMachineId();
        // The last two characters of the machine id are used as the country
        String country = machineId.substring(machineId.length() - 2);

        bugsnag.addToTab("location", "country", country);
        bugsnag.addToTab("location", "machineId", machineId);
    }

    /**
     * Opens the MDB serial port, stores the controller in the config, and checks each enabled MDB
     * device. It throws IllegalStateException with a message that the task shows next to the FAIL
     * mark.
     */
    public void initMDB() {
        LOGGER.debug("MDB init started");
        Config.MDBConfig mdbConfig = defaultConfig.getMdbConfig();
        this.mdbController = new MDBController(mdbConfig.getPort(), mdbConfig.getBaudRate(), mdbConfig.getBitLength(), mdbConfig.getStopBits());
        this.defaultConfig.setMdbController(this.mdbController);

        PaymentMethods paymentMethods = this.defaultConfig.getPaymentMethods();

        if (
            paymentMethods.getCard().isMasterEnabled()
        ) {
            LOGGER.debug("Card acceptor init started");
            if (this.mdbController.checkCashlessInited() == false) {
                LOGGER.error("Cashless device not Inited. Check if it's connected and powered on.");
                throw new IllegalStateException("Cashless device not Inited. Check if it's connected and powered on.");
            }

            // Because && short-circuits, enabling is tried only when the status check reports
            // false; the step fails only when enabling also fails.
            if (this.mdbController.checkCashlessStatus() == false && this.mdbController.enableCashless(true) == false) {
                LOGGER.error("Cashless device is inited, but cannot be enabled.");
                throw new IllegalStateException("Cashless device is inited, but cannot be enabled.");
            }
        }

        LOGGER.debug("Card acceptor init finished");

        if (
            paymentMethods.getBills().isMasterEnabled()
        ) {
            LOGGER.debug("Bill Acceptor init started");
            if (this.mdbController.checkBillAcceptorInited() == false) {
                LOGGER.error("Bill Acceptor not Inited. Check if it's connected and powered on.");
                throw new IllegalStateException("Bill Acceptor not Inited. Check if it's connected and powered on.");
            }
            // When the acceptor reports false, it is enabled in escrow or plain mode, depending on
            // the config, to prove it responds.
            if (this.mdbController.checkBillAcceptorStatus() == false) {
                boolean inited;
                if (this.defaultConfig.getMdbConfig().isEscrowExplicitEnabled()) {
                    inited = this.mdbController.enableBillAcceptorEscrow(true);
                } else {
                    inited = this.mdbController.enableBillAcceptor(true);
                }

                if (inited == false) {
                    LOGGER.error("Bill Acceptor is inited, but cannot be enabled.");
                    throw new IllegalStateException("Bill Acceptor is inited, but cannot be enabled.");
                }
                // After a successful enable, the test bill state is cleared and the acceptor is
                // switched off again.
                this.mdbController.rejectBill(false);
                this.mdbController.disableBillAcceptor(true);
            }
            // Whatever the status, the bill acceptor ends setup disabled.
            this.mdbController.disableBillAcceptor(true);

            LOGGER.debug("Bill Acceptor init finished");
            LOGGER.debug("MDB init finished");
        }
    }

    /**
     * Opens the CCTalk port, stores the controller in the config, and fills the config's coin
     * values, either read from the device channels or taken from the config.
     */
    public void initCCTalk() throws Exception {
        Config.CCTalkConfig ccTalkConfig = defaultConfig.getCcTalkConfig();
        this.ccTalkController = new CCTalkController(ccTalkConfig.getPort(), ccTalkConfig.getBaudRate(), ccTalkConfig.getBitLength(), ccTalkConfig.getStopBits());
        this.defaultConfig.setCcTalkController(this.ccTalkController);

        PaymentMethods.CoinPaymentMethod coinPaymentMethod = this.defaultConfig.getPaymentMethods().getCoins();

        int scale = coinPaymentMethod.getScale();

        if (coinPaymentMethod.isAutomaticallyRecognizeCoinValues()) {
            // getCoinValuesInChannels queries the coin acceptor and uses the configured scale; its
            // exceptions fail the CCTalk step.
            this.defaultConfig.setCoinValues(PaymentUtils.getCoinValuesInChannels(this.ccTalkController, scale));
        } else {
            this.defaultConfig.setCoinValues(coinPaymentMethod.getCoinValues());
        }
    }

    /**
     * Opens the Primus port, stores the controller, and sends an initial status request to each
     * enabled washer address. A failed request or status parse throws, and the task marks the
     * Primus row FAIL.
     */
    public void initPrimusProtocol() throws Exception {
        Config.PrimusConfig primusConfig = defaultConfig.getPrimusConfig();
        PrimusProtocolController primusProtocolController = new PrimusProtocolController(primusConfig.getPort(), primusConfig.getBaudRate(), primusConfig.getBitLength(), primusConfig.getStopBits());
        defaultConfig.setPrimusProtocolController(primusProtocolController);

        if (primusConfig.isSmallWasherEnabled()) {
            PrimusAnswer primusAnswer = primusProtocolController.sendInitialStatusRequestCommand(primusConfig.getSmallWasherAddress());
            PrimusMachineStatus primusMachineStatus = new PrimusMachineStatus(primusAnswer.getData(), PrimusMachineStatus.MACHINE_TYPE.WASHER);
        }

        if (primusConfig.isLargeWasherEnabled()) {
            PrimusAnswer primusAnswer = primusProtocolController.sendInitialStatusRequestCommand(primusConfig.getLargeWasherAddress());
            PrimusMachineStatus primusMachineStatus = new PrimusMachineStatus(primusAnswer.getData(), PrimusMachineStatus.MACHINE_TYPE.WASHER);
        }
    }

    /**
     * Creates the relay controller, stores it in the config, and switches off the start button
     * LEDs of both washers.
     */
    public void initRelays() {
        RelaysController relaysController = new RelaysController();
        defaultConfig.setRelaysController(relaysController);
        relaysController.disableLargeWasherStartButtonLED();
        relaysController.disableSmallWasherStartButtonLED();
    }

    private Label createLoadingItemSection(String text) {
        Label label = new Label();
        label.setText(text + ". . .");
        return label;
    }

    /**
     * Must run on the FX thread because it changes gridPane. For example, on the first call it
     * places the label in row 0, sets lastRow to 1 and returns 0.
     */
    public int addLoadingItemSection(String text) {
        Label label = createLoadingItemSection(text);
        label.setPrefWidth(200);
        // The font size is fitted so that the text, including the appended dots, fits the
        // 200-pixel preferred width.
        label.setFont(new Font(FontUtils.findFontSizeThatCanFit(leftLabelFont, label.getText(), (int) label.getPrefWidth())));
        gridPane.add(label, 0, this.lastRow);

        this.lastRow += 1;

        return this.lastRow - 1;
    }

    /**
     * Puts a green DONE mark in column 1 of the given row, beside the step name.
     */
    public void confirmItemSection(int row) {
        Label label = new Label();
        label.setPrefWidth(90);
        label.setText("DONE");
        label.setTextFill(Color.GREEN);
        label.setFont(new Font(FontUtils.findFontSizeThatCanFit(middleLabelFont, label.getText(), (int) label.getPrefWidth())));
        gridPane.add(label, 1, row);
    }

    /**
     * Puts a red FAIL mark in column 1 and the message in column 2, wrapped within 300 pixels; an
     * empty message leaves column 2 blank.
     */
    public void failItemSection(int row, String message) {
        Label label = new Label();
        label.setPrefWidth(90);
        label.setText("FAIL");
        label.setTextFill(Color.RED);
        label.setFont(new Font(FontUtils.findFontSizeThatCanFit(middleLabelFont, label.getText(), (int) label.getPrefWidth())));

        Label subLabel = new Label();
        subLabel.setPrefWidth(300);
        subLabel.setText(message);
        subLabel.setFont(rightLabelFont);

        subLabel.wrapTextProperty().set(true);

        gridPane.add(label, 1, row);
        gridPane.add(subLabel, 2, row);
    }

    /**
     * Runs fuser -k through bash for the Primus, MDB and CCTalk ports, which ends the processes
     * that have those device files open. Each start has its own try, so a failure on one port
     * still lets the others run, and the started processes are not waited on.
     */
    public void killAllSerialCommunication() {
        String[] primusCMD = { "/bin/bash", "-c", "fuser -k " + this.defaultConfig.getPrimusConfig().getPort() };
        String[] mdbCMD = { "/bin/bash", "-c", "fuser -k " + this.defaultConfig.getMdbConfig().getPort() };
        String[] ccTalkCMD = { "/bin/bash", "-c", "fuser -k " + this.defaultConfig.getCcTalkConfig().getPort() };

        try {
            new ProcessBuilder(primusCMD).start();
        } catch (IOException e) {
            ExceptionHandler.logException(e);
        }

        try {
            new ProcessBuilder(mdbCMD).start();
        } catch (IOException e) {
            ExceptionHandler.logException(e);
        }

        try {
            new ProcessBuilder(ccTalkCMD).start();
        } catch (IOException e) {
            ExceptionHandler.logException(e);
        }
    }
}
