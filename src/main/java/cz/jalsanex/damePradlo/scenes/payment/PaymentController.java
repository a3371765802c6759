/*
 * Runs the payment screen of a self-service washing, drying and disinfection machine: the customer
 * picks card or cash, pays the price that calculateTotalPrice derives from config, and the
 * selected machine is then started and the receipt scene shown. The card path runs a cashless
 * transaction through mdbController and scans its responseStack for approval or denial, while the
 * cash path starts a balance-checker thread and a ccTalk coin-polling thread and loops over bill
 * escrow messages on the calling worker thread. Threads share alreadyInserted and
 * config.getInsertedFunds(), and handlers find the named threads "ccTalkThread" and
 * "balanceCheckThread" again through getThreadByName to interrupt them. setupStrings must run
 * before setupConfig, because it sets the payment flags and the price that setupConfig and the
 * payment paths read.
 */
package cz.jalsanex.damePradlo.scenes.payment;

import com.jfoenix.controls.JFXButton;

import cz.jalsanex.damePradlo.ExceptionHandler;
import cz.jalsanex.damePradlo.elements.ProgressIndicator.RingProgressIndicator;
import cz.jalsanex.damePradlo.models.CCTalkMessage;
import cz.jalsanex.damePradlo.models.Config;
import cz.jalsanex.damePradlo.models.Denomination;
import cz.jalsanex.damePradlo.models.DryingProgram;
import cz.jalsanex.damePradlo.models.PaymentMethods;
import cz.jalsanex.damePradlo.models.PrimusAnswer;
import cz.jalsanex.damePradlo.models.ProgramOption;
import cz.jalsanex.damePradlo.models.statistics.Insert;
import cz.jalsanex.damePradlo.scenes.Controller;
import cz.jalsanex.damePradlo.utils.AudioUtils;
import cz.jalsanex.damePradlo.utils.FontUtils;
import cz.jalsanex.damePradlo.utils.PaymentUtils;

import java.math.BigInteger;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Task;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.media.AudioClip;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;

import static cz.jalsanex.damePradlo.utils.AudioUtils.playSound;
import static cz.jalsanex.damePradlo.utils.AudioUtils.stopPlayback;
import static cz.jalsanex.damePradlo.utils.StringsUtils.formatCurrency;
import static cz.jalsanex.damePradlo.utils.StringsUtils.getTranslatedString;

/**
 * Fields such as config, strings, the fonts, stage, timeoutRpi and the mdb, ccTalk, relays and
 * Primus controllers are used here but declared in the Controller base class.
 */
public class PaymentController extends Controller implements Initializable {

    @FXML
    public JFXButton backButton;
    @FXML
    public JFXButton cardButton;
    @FXML
    public JFXButton cashButton;
    @FXML
    public JFXButton changePaymentButton;
    @FXML
    public JFXButton payRestWithCardButton;
    @FXML
    public ImageView logoImageView;
    @FXML
    public Label payment_label;
    @FXML
    public Label price_label;
    @FXML
    public GridPane gridPane;
    @FXML
    public Label paymentInstructions_label;
    @FXML
    public Label paymentInstructions2_label;
    @FXML
    public Label alreadyInserted_label;
    @FXML
    public Label alreadyInsertedValue_label;
    @FXML
    public Label cashUnavailable_label;
    @FXML
    public Label cardUnavailable_label;

    /**
     * Each property is bound both ways to its control's text in initialize, so setting the
     * property changes the control's text at once and the reverse.
     */
    public StringProperty backButton_textProperty = new SimpleStringProperty("");
    public StringProperty cardButton_textProperty = new SimpleStringProperty("");
    public StringProperty cashButton_textProperty = new SimpleStringProperty("");
    public StringProperty paymentLabel_textProperty = new SimpleStringProperty("");
    public StringProperty priceLabel_textProperty = new SimpleStringProperty("");
    public StringProperty changePaymentButton_textProperty = new SimpleStringProperty("");
    public StringProperty payRestWithCardButton_textProperty = new SimpleStringProperty("");
    public StringProperty alreadyInsertedValueLabel_textProperty = new SimpleStringProperty("");
    public StringProperty paymentInstructionsLabel_textProperty = new SimpleStringProperty("");
    public StringProperty paymentInstructions2Label_textProperty = new SimpleStringProperty("");

    /**
     * Indeterminate rings shown over the two method-button positions during the five-second pause
     * in changePayment_mouseClicked.
     */
    private RingProgressIndicator switchTimer = new RingProgressIndicator();
    private RingProgressIndicator switchTimer2 = new RingProgressIndicator();

    /**
     * Running cash total for this transaction, seeded from earlier inserts by
     * processInsertedFunds. The coin thread and the bill loop add to it inside synchronized
     * (alreadyInserted), the balance checker polls it, and every successful or free exit resets it
     * to 0.
     */
    private DoubleProperty alreadyInserted = new SimpleDoubleProperty();

    /**
     * Assigned in setupConfig; startMachine reads the washer bus addresses from it, so the machine
     * cannot be triggered before setupConfig has run.
     */
    private Config.PrimusConfig primusConfig;

    /**
     * Holds the audio clip started last, so the scene can stop it before switching away.
     */
    private AudioClip mediaPlayer;

    /**
     * 0 means the method selection is shown, 1 a card payment and 2 a cash payment;
     * backButton_mouseClicked picks its action from this value.
     */
    private int lastPaymentStage = 0;
    /**
     * Both method buttons set this to 2, and changePayment_mouseClicked sets it back to 1.
     */
    private int backButtonMode = 1; //1 - return to main payment selection screen, 2 - cancel and return to main scene
    /**
     * These three flags copy the master switches from config in setupStrings; until then they are
     * false.
     */
    private boolean coinsEnabled = false;
    private boolean billsEnabled = false;
    private boolean cardEnabled = false;
    /**
     * Key handler for Ctrl+F1 that runs a cycle without payment; created only when config says no
     * such listener was added yet.
     */
    private EventHandler<KeyEvent> approvePaymentEventHandler;
    private boolean freeCycleConfirmed = false;
    private boolean filterAdded = false;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // The bindings must exist before setupStrings writes the properties, because that method
        // reads the labels' text right after setting the properties to size the fonts.
        backButton.textProperty().bindBidirectional(backButton_textProperty);
        cardButton.textProperty().bindBidirectional(cardButton_textProperty);
        cashButton.textProperty().bindBidirectional(cashButton_textProperty);
        payment_label.textProperty().bindBidirectional(paymentLabel_textProperty);
        price_label.textProperty().bindBidirectional(priceLabel_textProperty);
        changePaymentButton.textProperty().bindBidirectional(changePaymentButton_textProperty);
        payRestWithCardButton.textProperty().bindBidirectional(payRestWithCardButton_textProperty);
        alreadyInsertedValue_label.textProperty().bindBidirectional(alreadyInsertedValueLabel_textProperty);
        paymentInstructions_label.textProperty().bindBidirectional(paymentInstructionsLabel_textProperty);
        paymentInstructions2_label.textProperty().bindBidirectional(paymentInstructions2Label_textProperty);
    }

    @Override
    public void setupStrings() {
        // The base setup runs first; the strings, fonts and config used below are taken from it.
        super.setupStrings();

        // Cached here so that setupConfig and the cash and card handlers see the switches without
        // reading config again.
        coinsEnabled = config.getPaymentMethods().getCoins().isMasterEnabled();
        billsEnabled = config.getPaymentMethods().getBills().isMasterEnabled();
        cardEnabled = config.getPaymentMethods().getCard().isMasterEnabled();

        backButton_textProperty.setValue(getTranslatedString(strings, "Back"));
        cardButton_textProperty.setValue(getTranslatedString(strings, "Card"));
        cashButton_textProperty.setValue(getTranslatedString(strings, "Cash"));
        paymentLabel_textProperty.setValue(getTranslatedString(strings, "Payment"));

        payment_label.setPrefWidth(config.getScreenWidth().intValue());
        // The label already shows the translated title through the binding, so the font search
        // measures the real text against the full screen width.
        payment_label.setFont(new Font(FontUtils.findFontSizeThatCanFit(sceneTitleFont, payment_label.getText(), (int) payment_label.getPrefWidth())));

        backButton.setFont(backButtonFont);
        price_label.setFont(totalPriceFont);

        // Card and cash buttons are sized against the widths they have from the layout, so a long
        // translation gets a smaller font instead of being cut off.
        cardButton.setFont(new Font(FontUtils.findFontSizeThatCanFit(totalPriceFont, cardButton.getText(), (int) cardButton.getPrefWidth())));
        cashButton.setFont(new Font(FontUtils.findFontSizeThatCanFit(totalPriceFont, cashButton.getText(), (int) cashButton.getPrefWidth())));

        paymentInstructions2_label.setTextFill(Paint.valueOf("red"));

        // The price must be computed before priceText reads config.getTotalPrice().
        // processInsertedFunds adds onto the current total, so calling it twice on one controller
        // would count each earlier insert twice.
        calculateTotalPrice();
        processInsertedFunds();

        String priceText = getTranslatedString(strings, "Price") + ": " + decimalFormat.format(config.getTotalPrice()) + " " + config.getCurrency();
        priceLabel_textProperty.setValue(priceText);

        price_label.setPrefWidth(config.getScreenWidth().intValue());
        price_label.setAlignment(Pos.CENTER);
        price_label.setFont(new Font(FontUtils.findFontSizeThatCanFit(totalPriceFont, price_label.getText(), (int) price_label.getPrefWidth())));

        changePaymentButton_textProperty.setValue(getTranslatedString(strings, "Change Payment method"));
        payRestWithCardButton_textProperty.setValue(getTranslatedString(strings, "Pay the rest with card"));

        payRestWithCardButton.setPadding(zeroInsets);
        // The fit is measured against the preferred width less 100 pixels, so the text keeps a
        // margin inside the button.
        payRestWithCardButton.setFont(new Font(FontUtils.findFontSizeThatCanFit(mainButtonFont, payRestWithCardButton.getText(), (int) (payRestWithCardButton.getPrefWidth() - 100))));

        // Shows the sum carried over from earlier inserts, such as 50 when one insert of 50 was
        // recorded before this scene opened.
        alreadyInsertedValueLabel_textProperty.setValue(formatCurrency(alreadyInserted.get()) + " " + config.getCurrency());

        changePaymentButton.setPadding(zeroInsets);
        changePaymentButton.setFont(new Font(FontUtils.findFontSizeThatCanFit(mainButtonFont, changePaymentButton.getText(), (int) (changePaymentButton.getPrefWidth() - 100))));

        paymentInstructions_label.setAlignment(Pos.CENTER);
        paymentInstructions_label.setPrefWidth(config.getScreenWidth().intValue());
        // The instruction text is replaced many times later by handlers and worker callbacks, so
        // the font is refitted on every change instead of once here.
        paymentInstructions_label.textProperty().addListener((observableValue, oldString, newString) -> {
            paymentInstructions_label.setFont(new Font(FontUtils.findFontSizeThatCanFit(totalPriceFont, paymentInstructions_label.getText(), (int) paymentInstructions_label.getPrefWidth())));
        });

        paymentInstructions2_label.setAlignment(Pos.CENTER);
        paymentInstructions2_label.setPrefWidth(config.getScreenWidth().intValue());
        paymentInstructions2_label.textProperty().addListener((observableValue, oldString, newString) -> {
            paymentInstructions2_label.setFont(new Font(FontUtils.findFontSizeThatCanFit(totalPriceFont, paymentInstructions2_label.getText(), (int) paymentInstructions2_label.getPrefWidth())));
        });

        alreadyInserted_label.setFont(totalPriceFont);
        alreadyInsertedValue_label.setFont(totalPriceFont);

        // The flag lives in config, which is handed on from scene to scene, so the Ctrl+F1 filter
        // is added to the stage only when no earlier controller has added it.
        if (!config.isFreeCycleListenerAdded()) {
            KeyCodeCombination keyCodeCombination = new KeyCodeCombination(KeyCode.F1, KeyCombination.CONTROL_DOWN);

            // The combination needs Control held with F1; any other released key is ignored.
            approvePaymentEventHandler = keyEvent -> {
                if (keyCodeCombination.match(keyEvent)) {
                    runFreeCycle();
                }
            };

            // Registered as a filter on the stage rather than on a control, so it sees the key
            // release before the focused control does.
            stage.addEventFilter(KeyEvent.KEY_RELEASED, approvePaymentEventHandler);

            config.setFreeCycleListenerAdded(true);
        }


        // The shared timeout ring from the base class is placed in the grid's top-left cell but
        // kept hidden on this screen.
        gridPane.add(timeoutRpi, 0, 0);
        timeoutRpi.setVisible(false);

    }

    @Override
    public void setupConfig() {
        // A lower viewOrder draws a node in front of nodes with a higher one, so with the method
        // buttons at 50.0 these labels draw over the buttons they mark as unavailable.
        cashUnavailable_label.setViewOrder(1.0);
        cashUnavailable_label.toFront();
        cashUnavailable_label.setText(getTranslatedString(strings, "Not available"));
        cashUnavailable_label.setFont(new Font(FontUtils.findFontSizeThatCanFit(yesNoButtonFont, cashUnavailable_label.getText(), (int) (cashUnavailable_label.getPrefWidth() - 30))));
        cashUnavailable_label.setTextFill(Paint.valueOf("red"));
        cashUnavailable_label.setVisible(false);
        // The offsets move the label down onto its button; the card label only moves down.
        cashUnavailable_label.setTranslateY(100);
        cashUnavailable_label.setTranslateX(30);

        cardUnavailable_label.setViewOrder(1.0);
        cardUnavailable_label.toFront();
        cardUnavailable_label.setText(getTranslatedString(strings, "Not available"));
        cardUnavailable_label.setFont(new Font(FontUtils.findFontSizeThatCanFit(yesNoButtonFont, cardUnavailable_label.getText(), (int) (cardUnavailable_label.getPrefWidth() - 30))));
        cardUnavailable_label.setTextFill(Paint.valueOf("red"));
        cardUnavailable_label.setVisible(false);
        cardUnavailable_label.setTranslateY(100);

        if (config.isAudioEnabled()) {
            // The prompt file is chosen by the selected language code, so each language needs its
            // own paymentMethodQuestion.mp3.
            mediaPlayer = playSound("/audio/" + config.getSelectedLanguage().getLangCode() + "/paymentMethodQuestion.mp3");
        }

        // Cashless readiness is only checked when card payment is switched on; otherwise the card
        // button is disabled below.
        if(cardEnabled){
            initCashless();
        }

        // Marks the start of the transaction on entering the payment screen.
        config.setTransactionBeginTime(new Date());
        primusConfig = config.getPrimusConfig();

        backButton.setWrapText(true);

        // One style string colours all five buttons with the configured primary colour and centres
        // their content.
        String backgroundColor = "-fx-background-color:" + config.getPrimaryColor() + "; -fx-alignment: center;";
        backButton.setStyle(backgroundColor);
        cardButton.setStyle(backgroundColor);
        cardButton.setViewOrder(50.0);
        cashButton.setStyle(backgroundColor);
        cashButton.setViewOrder(50.0);
        changePaymentButton.setStyle(backgroundColor);
        payRestWithCardButton.setStyle(backgroundColor);

        logoImageView.setImage(logoImage);

        // Pay-rest-with-card mixes cash and card, so it is disabled when either card or cash is
        // unavailable.
        if (!cardEnabled) {
            cardButton.setDisable(true);
            payRestWithCardButton.setDisable(true);
            cardUnavailable_label.setVisible(true);
        }

        // Cash counts as available if coins or bills are switched on; only when both are off is
        // the cash button disabled.
        if (!coinsEnabled && !billsEnabled) {
            cashButton.setDisable(true);
            payRestWithCardButton.setDisable(true);
            cashUnavailable_label.setVisible(true);
        }

        // Both rings sit in row 4, one from column 0 and one from column 2, each spanning two
        // columns and two rows so they cover the button area.
        switchTimer.setRingWidth(200);
        switchTimer.makeIndeterminate();
        switchTimer.setVisible(false);
        gridPane.add(switchTimer, 0, 4);
        GridPane.setColumnSpan(switchTimer, 2);
        GridPane.setRowSpan(switchTimer, 2);

        switchTimer2.setRingWidth(200);
        switchTimer2.makeIndeterminate();
        switchTimer2.setVisible(false);
        gridPane.add(switchTimer2, 2, 4);
        GridPane.setColumnSpan(switchTimer2, 2);
        GridPane.setRowSpan(switchTimer2, 2);



    }

    /**
     * Runs a cycle with no payment from the Ctrl+F1 filter: starts the machine when the Primus
     * link is enabled, stops the prompt, turns the bill acceptor off on a worker thread and moves
     * to the receipt scene with exit status "FreeCycle". startMachine is only called when Primus
     * is enabled, even for drying. Any exception is logged and the scene stays.
     */
    public void runFreeCycle() {
        try {
            if (config.getPrimusConfig().isEnabled()) {
                startMachine();
            }

            if (config.isAudioEnabled()) {
                stopPlayback(mediaPlayer);
            }

            // The bill acceptor is turned off on its own thread so the key handler does not wait
            // for the device.
            final Task<Void> disableBillsTask = new Task<>() {
                @Override
                public Void call() throws Exception {
                    if (billsEnabled) {
                        mdbController.disableBillAcceptor(false);
                    }
                    return null;
                }
            };

            new Thread(disableBillsTask).start();

            // The scene switch runs later on the JavaFX thread, so it does not wait for the bill
            // task to finish.
            Platform.runLater(() -> {
                config.setCycleExitStatus("FreeCycle");
                alreadyInserted.set(0.0);
                switchToReceiptScene(config);
            });

        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }
    }

    /**
     * Adds the amounts of the inserts already stored in config onto alreadyInserted; the amount
     * sits in the Insert field named text. For example inserts of 20 and 30 on a total of 0 give
     * 50. A null or empty list leaves the total as it is.
     */
    public void processInsertedFunds() {
        if (config.getInsertedFunds() != null && config.getInsertedFunds().size() > 0) {
            for (final Insert insert : config.getInsertedFunds()) {
                double value = insert.text;
                alreadyInserted.set(alreadyInserted.get() + value);
            }
        }
    }

    /**
     * Rebuilds the price line through Platform.runLater, so it may be called from worker threads,
     * as startCardTransaction does. The label is refitted because the new price text may be wider
     * or narrower than the old one.
     */
    public void updatePriceLabel(double price) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                String priceText = getTranslatedString(strings, "Price") + ": " + decimalFormat.format(price) + " " + config.getCurrency();
                priceLabel_textProperty.setValue(priceText);
                price_label.setPrefWidth(config.getScreenWidth().intValue());
                price_label.setAlignment(Pos.CENTER);
                price_label.setFont(new Font(FontUtils.findFontSizeThatCanFit(totalPriceFont, price_label.getText(), (int) price_label.getPrefWidth())));
            }
        });
    }

    /**
     * Decides on the JavaFX thread whether the card button is usable. If the cashless device is
     * not initialised the button is disabled; if it is initialised but disabled, it is enabled
     * once and the button follows the result; if it is already enabled the button is offered at
     * once.
     */
    public void initCashless() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if (mdbController.checkCashlessInited()) {
                    //enable
                    boolean enabled = mdbController.checkCashlessStatus();
                    if (!enabled) {
                        if (!mdbController.enableCashless(true)) {
                            cardButton.setDisable(true);
                            cardUnavailable_label.setVisible(true);
                        } else {//now it is enabled
                            cardButton.setDisable(false);
                            cardUnavailable_label.setVisible(false);
                        }
                    } else {//enabled and unlocked, ready for payment
                        cardButton.setDisable(false);
                        cardUnavailable_label.setVisible(false);
                    }
                } else {
                    cardButton.setDisable(true);
                    cardUnavailable_label.setVisible(true);
                }
            }
        });
    }

    /**
     * Writes the price of the selected service into config. Drying takes the program price and
     * disinfection the fixed price. Washing takes the base price for the washer size, adds the
     * softener price when the softener option is "yes" in any letter case, and adds the program's
     * extra price. For example, small washer 50, softener 10, extra 5 gives 65. A washer size
     * other than SMALL or LARGE gives 0.
     */
    public void calculateTotalPrice() {
        Config.SERVICE service = config.getService();

        if (service == Config.SERVICE.DRYING) {
            config.setTotalPrice(config.getSelectedDryingProgram().getPrice());
        }

        if (service == Config.SERVICE.WASHING) {
            double newPrice = 0.0;
            Config.WASHER_SIZE size = config.getSelectedWasherSize();

            // The washing program must carry a "softener" parameter, because get(0) on an empty
            // filtered list throws IndexOutOfBoundsException; if there are several, only the first
            // is read.
            boolean isSoftnessEnabled = config.getSelectedWashingProgram().getParameters().stream() //parameters
                    .filter((ProgramOption option) -> { return option.getName().equals("softener"); }) //filter softener
                    .collect(Collectors.toList()).get(0)//get softener, only one
                    .getValue().toLowerCase().equals("yes"); //get value

            if (size.equals(Config.WASHER_SIZE.SMALL)) {
                newPrice = isSoftnessEnabled ? config.getSmallWasherPrice() + config.getSmallSoftenerPrice() : config.getSmallWasherPrice();
                newPrice += config.getSelectedWashingProgram().getExtraPrice();
            } else if (size.equals(Config.WASHER_SIZE.LARGE)) {
                newPrice = isSoftnessEnabled ? config.getLargeWasherPrice() + config.getLargeSoftenerPrice() : config.getLargeWasherPrice();
                newPrice += config.getSelectedWashingProgram().getExtraPrice();
            }

            config.setTotalPrice(newPrice);
        }

        if (service == Config.SERVICE.DESINFECTION) {
            config.setTotalPrice(config.getDesinfectionPrice());
        }
    }

    /**
     * Runs a cashless sale for totalPrice and, on approval, starts the machine and moves to the
     * receipt. It runs on the worker thread of cardButton_mouseClicked and blocks that thread for
     * up to 100 seconds while it scans the device replies. Denial or timeout only change the
     * instructions and show the change-payment button.
     */
    public void startCardTransaction(final double totalPrice) {
        updatePriceLabel(totalPrice);

        lastPaymentStage = 1;
        backButton.setVisible(true);
        timeoutRpi.setVisible(false);

        // The same item number is used to open the sale and to confirm vending below.
        int item_number = 1;
        int scale = config.getPaymentMethods().getCard().getScale();
        // The price is turned into whole device units by the card scale, for example 12.5 with
        // scale 100 gives 1250.
        int finalPrice = (int) Math.round(totalPrice * scale);
        if (mdbController.startCashlessTransaction(finalPrice, item_number)) {
            boolean startMachine = false;
            boolean error = false;
            long startedWaitingTime = System.currentTimeMillis();
            // The wait ends on approval, denial or after 100000 ms. A fresh snapshot of
            // responseStack is taken on each pass, so the list can grow while it is being scanned.
            while (!startMachine && System.currentTimeMillis() - startedWaitingTime < 100000 && !error) {
                List<String> messagesCopy = new ArrayList<>(mdbController.responseStack);
                for (String message : messagesCopy) {
                    // An approval only counts when the text right after the opening bracket begins
                    // with the amount requested, such as CSLS1VNDAPP(1250 for 1250.
                    if (message.matches("CSLS1VNDAPP\\(" + finalPrice + ".*")) {
                        startMachine = true;
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                paymentInstructions_label.setText(getTranslatedString(strings, "PaymentTransactionApproved"));
                                paymentInstructions2_label.setText("");
                            }
                        });
                    }

                    // A denial must match the whole message exactly, with nothing after it.
                    if (message.matches("CSLS1VNDDEN")) {
                        error = true;
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                paymentInstructions_label.setText(getTranslatedString(strings, "PaymentTransactionFailed"));
                                paymentInstructions2_label.setText("");
                                changePaymentButton.setVisible(true);
                            }
                        });
                    }
                }
            }

            // Neither approval nor denial arrived before the timeout, so the customer is told
            // authorization failed and may switch method.
            if (!startMachine && !error) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        paymentInstructions_label.setText(getTranslatedString(strings, "PaymentAuthorizationFailed"));
                        paymentInstructions2_label.setText("");
                        changePaymentButton.setVisible(true);
                    }
                });
            } else if (startMachine) {
                // Vending is confirmed to the device before the machine is started, then the rest
                // runs on the JavaFX thread.
                mdbController.confirmVending(item_number, false);

                Platform.runLater(() -> {
                    startMachine();

                    // The card insert records only the amount charged, which is the remaining
                    // amount when cash was inserted first, so the stored inserts still add up to
                    // the price.
                    Insert insert = new Insert();
                    insert.type = "CreditCard";
                    insert.text = totalPrice;
                    config.getInsertedFunds().add(insert);

                    if (config.isAudioEnabled()) {
                        stopPlayback(mediaPlayer);
                    }

                    config.setCycleExitStatus("Successful");
                    alreadyInserted.set(0.0);
                    switchToReceiptScene(config);
                });
            }
        }
    }

    /**
     * Runs a cash payment on the calling worker thread: a balance checker waits for the total, a
     * ccTalk thread credits coins, and this thread accepts or rejects escrowed bills until the
     * total is reached or the balance checker stops. Interrupting the balance checker therefore
     * also ends the bill loop here.
     */
    private void startCashTransaction() {
        lastPaymentStage = 2;
        backButton.setVisible(true);
        timeoutRpi.setVisible(false);

        if (config.isAudioEnabled()) {
            mediaPlayer = AudioUtils.playSound("/audio/" + config.getSelectedLanguage().getLangCode() + "/insertCashPrompt.mp3");
        }

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            ExceptionHandler.logException(e);
        }

        // This local never changes, so the coin loop below only ends when its sleep or a ccTalk
        // call throws, as an interrupt does.
        boolean transactionFinished = false;

        // Polls the total every 200 ms. An interrupt during the sleep throws out of call(), so the
        // success block below is skipped; that is how back and pay-rest-with-card cancel the cash
        // path without starting the machine.
        final Task<Void> balanceChecker = new Task<>() {
            @Override
            public Void call() throws Exception {
                while (alreadyInserted.get() < config.getTotalPrice()) {
                    Thread.sleep(200L);
                }

                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        // Only reached once the inserted total is at least the price; the machine
                        // start, the reset and the shutdown of the coin and bill inputs all run on
                        // the JavaFX thread.
                        startMachine();
                        if (config.isAudioEnabled()) {
                            stopPlayback(mediaPlayer);
                        }
                        config.setCycleExitStatus("Successful");
                        alreadyInserted.set(0.0);

                        if (coinsEnabled) {
                            // The coin thread is found by its name and interrupted, which ends its
                            // loop through the exception in its sleep.
                            Thread ccTalkThread = getThreadByName("ccTalkThread");
                            if (ccTalkThread != null) {
                                ccTalkThread.interrupt();
                            }
                        }

                        if (billsEnabled) {
                            mdbController.disableBillAcceptor();
                        }

                        switchToReceiptScene(config);
                    }
                });

                return null;
            }
        };

        final Thread balanceCheckerThread = new Thread(balanceChecker);
        // The name lets the back and pay-rest-with-card handlers find and interrupt this thread
        // later.
        balanceCheckerThread.setName("balanceCheckThread");
        balanceCheckerThread.start();

        if (coinsEnabled) {
            final PaymentMethods.CoinPaymentMethod coinsConfig = config.getPaymentMethods().getCoins();
            // Coin values are indexed by ccTalk channel minus one.
            final Double[] values = config.getCoinValues();

            LOGGER.debug("Coin values: " + Arrays.toString(values));

            final Task<Void> ccTalkChecker = new Task<>() {
                @Override
                public Void call() throws Exception {
                    if (coinsConfig.isMasterEnabled()) {
                        try {
                            byte[] data = new byte[0];
                            // The enabled channels become a binary string, then a number, then
                            // four hex digits and so two bytes; for example a binary string ending
                            // in 101 gives 5, "0005" and the bytes 0x00 0x05. A mask wider than 16
                            // bits gives more digits and more bytes.
                            String channelBinaryString = PaymentUtils.getChannelsBinaryString(coinsConfig.getEnabledChannels());
                            BigInteger bigInteger = new BigInteger(channelBinaryString, 2);
                            byte[] channelsROM = HexFormat.of().parseHex(String.format("%04x", bigInteger));
                            ccTalkController.sendMessage(2, 1, 231, channelsROM); //enabled channels

                            // The same header 229 with no data is sent here to read the starting
                            // counter and later in each poll; the reply used is the second element
                            // of the returned list.
                            List<CCTalkMessage> messages = ccTalkController.sendMessage(2, 1, 229, data);
                            CCTalkMessage message = messages.get(1);

                            //proccess basic answer header
                            byte[] response = message.getData();

                            //event counter, compared on each poll to detect newly inserted coins
                            int eventCounter = response[0] & 0xFF;

                            while (!transactionFinished) {
                                List<CCTalkMessage> pollMessages = ccTalkController.sendMessage(2, 1, 229, data);
                                CCTalkMessage pollMessage = pollMessages.get(1);

                                byte[] pollResponse = pollMessage.getData();

                                int newEventCounter = pollResponse[0] & 0xFF;

                                // The counter runs 1..255 and wraps to 1.
                                if (newEventCounter > eventCounter || (eventCounter == 255 && newEventCounter == 1)) {
                                    // The channel byte is used as a 1-based index, so channel 1
                                    // reads values[0]; a channel of 0 or beyond the array throws,
                                    // which the catch below logs, ending the coin polling.
                                    int coinChannel = pollResponse[1];

                                    double insertedValue = values[coinChannel - 1];

                                    LOGGER.debug("Inserted: " + insertedValue + config.getCurrency());

                                    Insert insert = new Insert();
                                    insert.type = "Coin";
                                    insert.text = insertedValue;
                                    // Locking on the alreadyInserted object, as the bill loop
                                    // does, keeps the recorded insert and the running total
                                    // updated together.
                                    synchronized (alreadyInserted) {
                                        config.getInsertedFunds().add(insert);

                                        alreadyInserted.set(alreadyInserted.get() + insertedValue);
                                    }

                                    // The label change is handed to the JavaFX thread, since this
                                    // code runs on the coin thread.
                                    Platform.runLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            alreadyInsertedValueLabel_textProperty.setValue(formatCurrency(alreadyInserted.get()) + " " + config.getCurrency());
                                        }
                                    });

                                    // Only the new counter is stored, so one coin is credited for
                                    // each change of the counter that the check above accepts.
                                    eventCounter = newEventCounter;
                                }

                                // Polls every 50 ms; an interrupt during this sleep ends the loop
                                // through the catch below.
                                Thread.sleep(50L);
                            }
                        } catch (final Exception ex) {
                            ExceptionHandler.logException(ex);
                        }
                    }
                    return null;
                }
            };

            ccTalkChecker.messageProperty().addListener((observableValue, oldString, newString) -> {
                handleThreadMessage(newString);
            });

            final Thread ccTalkCheckerThread = new Thread(ccTalkChecker);
            // Found again under this name to be interrupted when payment completes, on back or on
            // pay-rest-with-card.
            ccTalkCheckerThread.setName("ccTalkThread");
            ccTalkCheckerThread.start();
        }

        //Bills enabled and insertEscrow -- check for ESCROWED messages, until the balance is
        //reached or the balance checker is stopped (back, rest by card, reset)
        boolean paymentComplete = transactionFinished;
        // The bill loop runs on this thread with no sleep and stops once the total is reached or
        // the balance checker thread is no longer alive, whether it finished or was interrupted.
        while (!paymentComplete && balanceCheckerThread.isAlive()) {
            if (coinsEnabled) {
                Thread ccTalkThread = getThreadByName("ccTalkThread");

                if (ccTalkThread != null && !ccTalkThread.isAlive()) {
                    ccTalkThread.start();
                }
            }

            if (billsEnabled) {
                // Bill settings are read on every pass, so a change in config takes effect on the
                // next pass.
                final PaymentMethods.BillPaymentMethod billConfig = config.getPaymentMethods().getBills();
                final List<Denomination> values = billConfig.getEnabledDenominations();

                List<Double> valuesD = new ArrayList<>();

                // Only denominations that are both in the enabled list and flagged enabled are
                // accepted.
                for (Denomination denomination : values) {
                    if (denomination.isEnabled()) {
                        valuesD.add(denomination.getValue());
                    }
                }

                int scale = billConfig.getScale();
                // A snapshot of the device replies is scanned on each pass, so the list may grow
                // while it is read.
                List<String> messages = new ArrayList<>(mdbController.responseStack);
                for (String message : messages) {
                    if (message.matches("BILLESCROW.*") == true) {
                        // The value is the text between the 11th character and the last one; for
                        // example "BILLESCROW(500)" gives "500", and with scale 100 that becomes
                        // 5.0.
                        String valueString = message.substring(11, message.length() - 1);
                        System.out.println(valueString);
                        double value = Double.parseDouble(valueString);
                        value = value / scale;
                        System.out.println(value);
                        // contains compares Double values exactly, so the scaled escrow value must
                        // equal a configured denomination, such as 5.0 against 5.0.
                        if (valuesD.contains(value)) {
                            LOGGER.debug("Accepted: " + value);
                            System.out.println("Accepted: " + value);
                            // The bill is accepted before it is recorded, and the insert and the
                            // total are updated under the same lock as the coin thread.
                            mdbController.acceptBill();
                            Insert insert = new Insert();
                            insert.type = "Bill";
                            insert.text = value;
                            synchronized (alreadyInserted) {
                                config.getInsertedFunds().add(insert);

                                alreadyInserted.set(alreadyInserted.get() + value);
                            }

                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    alreadyInsertedValueLabel_textProperty.setValue(formatCurrency(alreadyInserted.get()) + " " + config.getCurrency());
                                }
                            });
                        } else {
                            LOGGER.debug("Rejected: " + value);
                            // A value outside the enabled denominations is rejected and nothing is
                            // added.
                            mdbController.rejectBill();
                        }
                    }

                    // Checked after each scanned message, so the loop can stop on this pass once
                    // the total is reached.
                    if (alreadyInserted.get() >= config.getTotalPrice()) {
                        paymentComplete = true;
                    }
                }
            }
        }

        if (billsEnabled) {
            // Once the loop ends, for any reason, the bill acceptor is turned off.
            mdbController.disableBillAcceptor();
        }
    }

    /**
     * Switches the screen to card payment and runs the terminal handshake on a worker thread, so
     * the JavaFX thread stays responsive while startCardTransaction waits for the terminal. The
     * bill acceptor is turned off first so no cash can come in during the card sale.
     */
    @FXML
    public void cardButton_mouseClicked(Event mouseClickEvent) {
        lastPaymentStage = 1;
        backButtonMode = 2;

        changePaymentButton.setVisible(true);
        cardButton.setVisible(false);
        cashButton.setVisible(false);
        cashUnavailable_label.setVisible(false);
        cardUnavailable_label.setVisible(false);

        // Shown while the worker checks the cashless device; replaced when "cardPaymentInit"
        // arrives or the transaction ends.
        paymentInstructions_label.setText(getTranslatedString(strings, "PaymentCommunicatingWithTerminal") + "\n" + getTranslatedString(strings, "PleaseWait"));
        paymentInstructions_label.setVisible(true);

        paymentInstructions2_label.setText("");
        paymentInstructions2_label.setVisible(true);

        Task<Void> initTask = new Task<>() {
            @Override
            public Void call() throws Exception {
                boolean cashlessEnabled = mdbController.makeSureCashlessIsEnabled();

                if(billsEnabled) {
                    mdbController.disableBillAcceptor(false);
                }

                // In test mode the card flow goes on even when the cashless device could not be
                // enabled.
                if (cashlessEnabled || config.isTestMode()) {
                    // updateMessage delivers the key to the message listener below on the JavaFX
                    // thread, which sets the card prompt.
                    updateMessage("cardPaymentInit");

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        ExceptionHandler.logException(e);
                    }

                    // Only the amount still owed is charged, for example a price of 80 with 50
                    // already inserted in cash charges 30.
                    double neededFunds = config.getTotalPrice() - alreadyInserted.get();
                    startCardTransaction(neededFunds);
                }
                return null;
            }
        };

        initTask.messageProperty().addListener((observable, oldMessage, newMessage) -> {
            handleThreadMessage(newMessage);
        });

        Thread initTaskThread = new Thread(initTask);
        initTaskThread.start();
    }

    /**
     * Turns the keys sent by worker tasks into screen changes; keys other than the two listed are
     * ignored.
     */
    private void handleThreadMessage(String message) {
        switch (message) {
            case "cardPaymentInit" -> {
                paymentInstructions_label.setText(getTranslatedString(strings, "Use the card on the terminal"));
                paymentInstructions2_label.setText("");
                changePaymentButton.setVisible(true);
            }
            case "cashPaymentInit" -> {
                // Setting the property has the same effect as setting the label text, because they
                // are bound both ways.
                paymentInstructionsLabel_textProperty.setValue(getTranslatedString(strings, "Insert cash"));
                paymentInstructions2_label.setText(getTranslatedString(strings, "NoChangeWarning"));
                alreadyInserted_label.setText(getTranslatedString(strings, "Already inserted") + ": ");
                alreadyInserted_label.setVisible(true);
                alreadyInsertedValue_label.setVisible(true);
                // Paying the rest by card is only offered once cash payment has started.
                payRestWithCardButton.setVisible(true);
            }
        }
    }

    /**
     * Touch input takes the same path as a mouse click.
     */
    @FXML
    public void cardButton_touchPressed(Event touchEvent) {
        cardButton_mouseClicked(touchEvent);
    }

    /**
     * Switches the screen to cash payment, opens the bill acceptor on a worker thread and, on
     * success or in test mode, runs startCashTransaction on that same worker thread, which stays
     * busy until the cash payment ends.
     */
    @FXML
    public void cashButton_mouseClicked(Event mouseClickEvent) {
        if (config.isAudioEnabled()) {
            stopPlayback(mediaPlayer, false);
        }

        backButtonMode = 2;
        lastPaymentStage = 2;

        cardButton.setVisible(false);
        cashButton.setVisible(false);
        cashUnavailable_label.setVisible(false);
        cardUnavailable_label.setVisible(false);

        paymentInstructions_label.setText(getTranslatedString(strings, "PaymentCommunicatingWithTerminal") + "\n" + getTranslatedString(strings, "PleaseWait"));
        paymentInstructions_label.setVisible(true);

        paymentInstructions2_label.setText("");
        paymentInstructions2_label.setVisible(true);

        final Task<Void> initTask = new Task<Void>() {
            @Override
            public Void call() throws Exception {
                boolean success = false;

                // The config decides whether bills are opened with explicit escrow or with the
                // plain enable call.
                if (config.getMdbConfig().isEscrowExplicitEnabled()) {
                    success = mdbController.enableBillAcceptorEscrow();
                } else {
                    success = mdbController.enableBillAcceptor();
                }

                if (success || config.isTestMode()) {
                    updateMessage("cashPaymentInit");

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        ExceptionHandler.logException(e);
                    }

                    // The worker stays in this call until the bill loop ends.
                    startCashTransaction();
                }
                return null;
            }
        };

        initTask.messageProperty().addListener((observable, oldMessage, newMessage) -> {
            handleThreadMessage(newMessage);
        });

        final Thread initTaskThread = new Thread(initTask);

        initTaskThread.start();
    }

    /**
     * Starts the paid machine for the selected service. Drying pulses the temperature relay and
     * adds time pulses; washing and disinfection send an external start command over the Primus
     * link, retry it, record in config whether it succeeded and then start a thread that flashes
     * the washer's start button.
     */
    public void startMachine() {
        if (config.getService().equals(Config.SERVICE.DRYING)) {
            Task<Void> temperaturePulser = new Task<>() {
                @Override
                public Void call() throws Exception {
                    // The temperature relay is set three times, 500 ms apart, then the program
                    // length divided by 5 is sent as time pulses, for example length 30 gives 6
                    // pulses and length 12 gives 2 with integer division.
                    for (int i = 0; i < 3; i++) {
                        if (config.getSelectedDryingProgram().getTemperature().equals(DryingProgram.DRYING_TEMP.LOW)) {
                            relaysController.setLowTemperature();
                        } else if (config.getSelectedDryingProgram().getTemperature().equals(DryingProgram.DRYING_TEMP.MEDIUM)) {
                            relaysController.setMediumTemperature();
                        } else if (config.getSelectedDryingProgram().getTemperature().equals(DryingProgram.DRYING_TEMP.HIGH)) {
                            relaysController.setHighTemperature();
                        }
                        try {
                            Thread.sleep(500L);
                        } catch (InterruptedException e) {
                            ExceptionHandler.logException(e);
                        }
                    }

                    relaysController.addTimePulseTimes((config.getSelectedDryingProgram().getLength()) / 5);
                    return null;
                }
            };

            Thread t = new Thread(temperaturePulser);
            t.start();

            // With no dryer time left a new run is recorded from now; otherwise the new length is
            // added to the running one, for example 30 plus 20 gives 50.
            if (config.getDryerRemainingTime() <= 0) {
                config.setLastDryerStartTime(System.currentTimeMillis());
                config.setLastDryerLength(config.getSelectedDryingProgram().getLength());
            } else {
                int newLength = config.getLastDryerLength() + config.getSelectedDryingProgram().getLength();
                config.setLastDryerLength(newLength);
            }
        } else if (config.getService().equals(Config.SERVICE.WASHING)) {
            if (config.getSelectedWasherSize().equals(Config.WASHER_SIZE.SMALL)) {
                if (!config.isTestMode()) {
                    // With four retries the start command is sent at most five times, 5 ms apart,
                    // and it stops at the first valid answer.
                    int maxRetryCount = 4;
                    int waitTime = 5;
                    int retryCount = 0;

                    PrimusAnswer primusAnswer = primusProtocolController.sendExternalStartReleaseCommand(primusConfig.getSmallWasherAddress(), config.getSelectedWashingProgram().getNumber());

                    while ((primusAnswer == null || !primusAnswer.isValid()) && retryCount < maxRetryCount) {
                        primusAnswer = primusProtocolController.sendExternalStartReleaseCommand(primusConfig.getSmallWasherAddress(), config.getSelectedWashingProgram().getNumber());
                        retryCount++;

                        try {
                            Thread.sleep(waitTime);
                        } catch (InterruptedException e) {
                            // An interrupt during the retry wait is rethrown unchecked, which ends
                            // startMachine without setting the trigger flag.
                            throw new RuntimeException(e);
                        }
                    }

                    // Only a valid answer marks the trigger as successful and starts the flasher;
                    // null or invalid answers after all retries mark it as failed.
                    if (primusAnswer != null && primusAnswer.isValid()) {
                        config.setTriggerSuccessful(true);
                        startSmallWasherWaitingThread();
                    } else {
                        config.setTriggerSuccessful(false);
                    }

                } else {
                    // In test mode no command is sent, and only the start time is recorded in the
                    // test status.
                    config.getTestStatus().setSmallStartTime(System.currentTimeMillis());
                }
            } else if (config.getSelectedWasherSize().equals(Config.WASHER_SIZE.LARGE)) {
                if (!config.isTestMode()) {
                    int maxRetryCount = 4;
                    int waitTime = 5;
                    int retryCount = 0;

                    PrimusAnswer primusAnswer = primusProtocolController.sendExternalStartReleaseCommand(primusConfig.getLargeWasherAddress(), config.getSelectedWashingProgram().getNumber());

                    while ((primusAnswer == null || !primusAnswer.isValid()) && retryCount < maxRetryCount) {
                        primusAnswer = primusProtocolController.sendExternalStartReleaseCommand(primusConfig.getLargeWasherAddress(), config.getSelectedWashingProgram().getNumber());
                        retryCount++;

                        try {
                            Thread.sleep(waitTime);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }

                    if (primusAnswer != null && primusAnswer.isValid()) {
                        config.setTriggerSuccessful(true);
                        startLargeWasherWaitingThread();
                    } else {
                        config.setTriggerSuccessful(false);
                    }

                } else {
                    config.getTestStatus().setLargeStartTime(System.currentTimeMillis());
                }

            }
        } else if (config.getService().equals(Config.SERVICE.DESINFECTION)) {
            // Disinfection uses the selected washer size and the disinfection program number,
            // allows five retries, so at most six sends, and has no test-mode branch.
            if (config.getSelectedWasherSize().equals(Config.WASHER_SIZE.SMALL)) {
                int maxRetryCount = 5;
                int waitTime = 5;
                int retryCount = 0;

                PrimusAnswer primusAnswer = primusProtocolController.sendExternalStartReleaseCommand(primusConfig.getSmallWasherAddress(), config.getDesinfectionProgramNumber());

                while ((primusAnswer == null || !primusAnswer.isValid()) && retryCount < maxRetryCount) {
                    primusAnswer = primusProtocolController.sendExternalStartReleaseCommand(primusConfig.getSmallWasherAddress(), config.getDesinfectionProgramNumber());
                    retryCount++;

                    try {
                        Thread.sleep(waitTime);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }

                if (primusAnswer != null && primusAnswer.isValid()) {
                    config.setTriggerSuccessful(true);
                    startSmallWasherWaitingThread();
                } else {
                    config.setTriggerSuccessful(false);
                }
            } else if (config.getSelectedWasherSize().equals(Config.WASHER_SIZE.LARGE)) {
                int maxRetryCount = 5;
                int waitTime = 5;
                int retryCount = 0;

                PrimusAnswer primusAnswer = primusProtocolController.sendExternalStartReleaseCommand(primusConfig.getLargeWasherAddress(), config.getDesinfectionProgramNumber());

                while ((primusAnswer == null || !primusAnswer.isValid()) && retryCount < maxRetryCount) {
                    primusAnswer = primusProtocolController.sendExternalStartReleaseCommand(primusConfig.getLargeWasherAddress(), config.getDesinfectionProgramNumber());
                    retryCount++;

                    try {
                        Thread.sleep(waitTime);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }

                if (primusAnswer != null && primusAnswer.isValid()) {
                    config.setTriggerSuccessful(true);
                    startLargeWasherWaitingThread();
                } else {
                    config.setTriggerSuccessful(false);
                }
            }
        }
    }

    /**
     * Starts at most one flasher for the small washer, found by its name: while Primus is enabled,
     * the washer status code is not 2 and less than 600000 ms (ten minutes) have passed, it blinks
     * the start button once a second. Afterwards the LED is turned off and, if the status is still
     * not 2, a restart command is sent.
     */
    private void startSmallWasherWaitingThread() {

        Thread smallWasherFlasher = getThreadByName("smallWasherFlasher");
        if (smallWasherFlasher == null || !smallWasherFlasher.isAlive()) {
            if (smallWasherFlasher != null) {
                smallWasherFlasher.interrupt();
            }

            Thread flasher = new Thread(new Runnable() {
                @Override
                public void run() {
                    int waitTimeOut = 600000;
                    long startTime = System.currentTimeMillis();

                    while (config.getPrimusConfig().isEnabled() && (System.currentTimeMillis() - startTime < waitTimeOut) && config.getSmallWasherStatus().getMachineStatusCode() != 2) {
                        relaysController.blinkSmallWasherOnce();
                        try {
                            // An interrupt during this sleep is only logged, so the loop goes on
                            // until one of its conditions ends it.
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            ExceptionHandler.logException(e);
                        }
                    }

                    relaysController.disableSmallWasherStartButtonLED();

                    if (config.getSmallWasherStatus().getMachineStatusCode() != 2) {
                        primusProtocolController.sendRestartCommand(primusConfig.getSmallWasherAddress());
                    }
                }
            });
            flasher.setName("smallWasherFlasher");
            flasher.start();
        }
    }

    /**
     * Same waiting and flashing as for the small washer, with the large washer's relays and
     * address, and in addition it records in config whether the machine reached status 2.
     */
    private void startLargeWasherWaitingThread() {
        Thread largeWasherFlasher = getThreadByName("largeWasherFlasher");
        if (largeWasherFlasher == null || !largeWasherFlasher.isAlive()) {
            if (largeWasherFlasher != null) {
                largeWasherFlasher.interrupt();
            }

            Thread flasher = new Thread(new Runnable() {
                @Override
                public void run() {
                    int waitTimeOut = 600000;
                    long startTime = System.currentTimeMillis();

                    while (config.getPrimusConfig().isEnabled() && (System.currentTimeMillis() - startTime < waitTimeOut) && config.getLargeWasherStatus().getMachineStatusCode() != 2) {
                        relaysController.blinkLargeWasherOnce();
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            ExceptionHandler.logException(e);
                        }
                    }

                    relaysController.disableLargeWasherStartButtonLED();

                    if (config.getLargeWasherStatus().getMachineStatusCode() != 2) {
                        // Status 2 was not reached within the wait, so the machine is marked as
                        // not started and the washer is sent a restart command.
                        config.setMachineActuallyStarted(false);
                        primusProtocolController.sendRestartCommand(primusConfig.getLargeWasherAddress());
                    } else {
                        config.setMachineActuallyStarted(true);
                    }
                }
            });

            flasher.setName("largeWasherFlasher");
            flasher.start();
        }
    }

    /**
     * Scans the live threads from Thread.getAllStackTraces() and returns the first whose name
     * matches, or null when none does. Threads that have ended are not included, and with
     * duplicate names the one returned depends on the map's order.
     */
    @Override
    public Thread getThreadByName(String threadName) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(threadName)) return t;
        }
        return null;
    }

    /**
     * Touch input takes the same path as a mouse click.
     */
    @FXML
    public void cashButton_touchPressed(Event touchEvent) {
        cashButton_mouseClicked(touchEvent);
    }

    /**
     * At stage 0 the back button returns to the scene before payment for the selected service.
     * During a card or cash payment in mode 2 it cancels the cashless sale, turns the bill
     * acceptor off, interrupts the coin and balance threads and returns to the main scene.
     * Interrupting the balance checker also stops the bill loop and skips the machine start.
     */
    @FXML
    public void backButton_mouseClicked(Event mouseClickEvent) {
        if (lastPaymentStage == 0) {
            if (config.getService().equals(Config.SERVICE.DESINFECTION)) {
                if (config.isAudioEnabled()) {
                    stopPlayback(mediaPlayer);
                }
                switchToDesinfectionInfoScene(config);
            } else if (config.getService().equals(Config.SERVICE.WASHING)) {
                if (config.isAudioEnabled()) {
                    stopPlayback(mediaPlayer);
                }
                switchToSendSMSScene(config);
            } else if (config.getService().equals(Config.SERVICE.DRYING)) {
                if (config.isAudioEnabled()) {
                    stopPlayback(mediaPlayer);
                }
                switchToTemperatureSelectionScene(config);
            }
        } else if (lastPaymentStage == 1 || lastPaymentStage == 2) {
            //canceling
            if (backButtonMode == 1) {
                // Mode 1 leads back to the method selection instead of leaving the scene.
                changePayment_mouseClicked();
            } else {
                if (config.isAudioEnabled()) {
                    stopPlayback(mediaPlayer);
                }

                // The device calls are handed to the JavaFX thread to run later, after the threads
                // below are interrupted.
                Platform.runLater(() -> {
                    mdbController.cancelCashlessTransaction(false);

                    if (billsEnabled) {
                        mdbController.disableBillAcceptor(false);
                    }
                });

                if (coinsEnabled) {
                    Thread ccTalkThread = getThreadByName("ccTalkThread");
                    if (ccTalkThread != null) {
                        ccTalkThread.interrupt();
                    }
                }

                Thread balanceChecker = getThreadByName("balanceCheckThread");
                if (balanceChecker != null) {
                    balanceChecker.interrupt();
                }

                resetToMainScene();
            }
        }
    }

    /**
     * Touch input takes the same path as a mouse click.
     */
    @FXML
    public void backButton_touchPressed(Event touchEvent) {
        backButton_mouseClicked(touchEvent);
    }

    /**
     * Returns to the method selection: the cashless sale is cancelled, the instructions are
     * hidden, and for five seconds the rings are shown before the card and cash buttons come back
     * with the same availability rules as setupConfig.
     */
    @FXML
    public void changePayment_mouseClicked() {
        backButtonMode = 1;
        lastPaymentStage = 0;

        mdbController.cancelCashlessTransaction(false);

        paymentInstructions_label.setVisible(false);
        paymentInstructions2_label.setVisible(false);

        changePaymentButton.setVisible(false);

        switchTimer.setVisible(true);
        switchTimer2.setVisible(true);

        backButton.setVisible(true);
        timeoutRpi.setVisible(false);

        Task<Void> delayedMethodSwitchTask = new Task<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    // An interrupt cuts the pause short and is only logged, and the buttons are
                    // still restored.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    ExceptionHandler.logException(e);
                }

                Platform.runLater(() -> {
                    switchTimer.setVisible(false);
                    switchTimer2.setVisible(false);

                    cardButton.setVisible(true);
                    cashButton.setVisible(true);

                    // Card availability is read from config here, while cash availability uses the
                    // flags cached in setupStrings.
                    if (!config.getPaymentMethods().getCard().isMasterEnabled()) {
                        cardButton.setDisable(true);
                        payRestWithCardButton.setDisable(true);
                        cardUnavailable_label.setVisible(true);
                    }

                    if (!coinsEnabled && !billsEnabled) {
                        cashButton.setDisable(true);
                        payRestWithCardButton.setDisable(true);
                        cashUnavailable_label.setVisible(true);
                    }
                });

                return null;
            }
        };

        delayedMethodSwitchTask.messageProperty().addListener((observable, oldString, newString) -> {
            handleThreadMessage(newString);
        });

        Thread t = new Thread(delayedMethodSwitchTask);
        t.start();
    }

    /**
     * Touch input takes the same path as a mouse click.
     */
    @FXML
    public void changePayment_touchPressed() {
        changePayment_mouseClicked();
    }

    /**
     * Switches an ongoing cash payment to card for the remainder. It checks the cashless device on
     * the JavaFX thread, and only if it is ready stops the cash threads and reuses the card flow,
     * which charges the price minus alreadyInserted. If the device is not ready nothing changes
     * and the cash payment goes on.
     */
    @FXML
    public void payRestWithCard_mouseClicked(Event event) {
        boolean isCardEnabled = mdbController.makeSureCashlessIsEnabled();
        if (isCardEnabled) {
            paymentInstructions_label.setText(getTranslatedString(strings, "Use the card on the terminal"));
            paymentInstructions2_label.setText("");

            alreadyInserted_label.setVisible(false);
            alreadyInsertedValue_label.setVisible(false);
            payRestWithCardButton.setVisible(false);

            //if the coins are enabled we should terminate the thread that listens to the coins
            if (coinsEnabled) {
                Thread ccTalk = getThreadByName("ccTalkThread");
                if (ccTalk != null) {
                    ccTalk.interrupt();
                }
            }

            //the card pays the rest, so the cash balance is no longer awaited
            Thread balanceChecker = getThreadByName("balanceCheckThread");
            if (balanceChecker != null) {
                balanceChecker.interrupt();
            }

            cardButton_mouseClicked(event);
        }
    }

    /**
     * Touch input takes the same path as a mouse click.
     */
    @FXML
    public void payRestWithCard_touchPressed(Event event) {
        payRestWithCard_mouseClicked(event);
    }
}
