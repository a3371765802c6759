/*
 * Runs the receipt screen shown after a cycle. setupConfig needs the injected FXML fields. It
 * stamps the end time, works out the payment type from the inserted funds, appends a Cycle to the
 * JAXB statistics file, then replaces the inserted funds with an empty list. The send button
 * builds the receipt text from the recorded cycle and the config and mails it on its own thread.
 * Both buttons then move straight on to the confirmation scene.
 */
package cz.jalsanex.damePradlo.scenes.receipt;

import com.jfoenix.controls.JFXButton;

import cz.jalsanex.damePradlo.ExceptionHandler;
import cz.jalsanex.damePradlo.PasswordDecryptor;
import cz.jalsanex.damePradlo.models.Config;
import cz.jalsanex.damePradlo.models.ProgramOption;
import cz.jalsanex.damePradlo.models.statistics.Cycle;
import cz.jalsanex.damePradlo.models.statistics.Detail;
import cz.jalsanex.damePradlo.models.statistics.Insert;
import cz.jalsanex.damePradlo.models.statistics.Payment;
import cz.jalsanex.damePradlo.models.statistics.Softener;
import cz.jalsanex.damePradlo.models.statistics.Statistics;
import cz.jalsanex.damePradlo.scenes.Controller;
import cz.jalsanex.damePradlo.utils.FontUtils;
import cz.jalsanex.damePradlo.utils.StringsUtils;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.xml.bind.JAXBContext;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Font;

import javax.xml.transform.stream.StreamSource;

/**
 * Shown after every paid or free cycle: records the sale in the statistics file, offers the
 * receipt by e-mail, then goes on to the confirmation screen.
 */
public class ReceiptController extends Controller implements Initializable {
    @FXML public GridPane receipt_gridPane;
    @FXML public ImageView logoImageView;
    @FXML public Label title_label;
    @FXML public TextField email_textField;
    @FXML public JFXButton sendButton;
    @FXML public JFXButton noButton;

    /**
     * These are bound both ways to the title and button texts in initialize, so setupStrings
     * changes the visible text by setting them.
     */
    private StringProperty titleLabel_textProperty = new SimpleStringProperty("");
    private StringProperty sendButton_textProperty = new SimpleStringProperty("");
    private StringProperty noButton_textProperty = new SimpleStringProperty("");

    /**
     * Used for the begin and end times in the statistics file; the receipt prints EndDate in this
     * same form.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Stays null unless appendCycle succeeds. The send handler checks it because receiptText reads
     * its id, end date and payments.
     */
    private Cycle cycle;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        title_label.textProperty().bindBidirectional(titleLabel_textProperty);
        sendButton.textProperty().bindBidirectional(sendButton_textProperty);
        noButton.textProperty().bindBidirectional(noButton_textProperty);
    }

    @Override
    public void setupStrings() {
        super.setupStrings();
        titleLabel_textProperty.setValue(StringsUtils.getTranslatedString(strings, "ReceiptTitle"));
        sendButton_textProperty.setValue(StringsUtils.getTranslatedString(strings, "Send"));
        noButton_textProperty.setValue(StringsUtils.getTranslatedString(strings, "No"));
        email_textField.setPromptText(StringsUtils.getTranslatedString(strings, "ReceiptEmailPrompt"));
        title_label.setFont(FontUtils.getFontThatCanFit(sceneTitleFont, title_label));
        email_textField.setFont(phoneNumberInputFont);
        // Runs after the button texts are set through the bound properties, since the size search
        // measures the current text against each button's preferred width.
        sendButton.setFont(new Font(FontUtils.findFontSizeThatCanFit(yesNoButtonFont, sendButton.getText(), (int) sendButton.getPrefWidth())));
        noButton.setFont(new Font(FontUtils.findFontSizeThatCanFit(yesNoButtonFont, noButton.getText(), (int) noButton.getPrefWidth())));
    }

    @Override
    public void setupConfig() {
        String style = "-fx-background-color:" + config.getPrimaryColor() + "; -fx-alignment: center;";
        sendButton.setStyle(style);
        noButton.setStyle(style);
        logoImageView.setImage(logoImage);
        // The kiosk's on-screen keyboard shows its e-mail layout for this field.
        email_textField.getProperties().put("vkType", "email");

        // EndDate and the receipt's sale time are the moment this scene is set up.
        config.setTransactionEndTime(new java.util.Date());
        boolean card = config.getInsertedFunds().stream().anyMatch(insert -> "CreditCard".equals(insert.type));
        boolean cash = config.getInsertedFunds().stream().anyMatch(insert -> !"CreditCard".equals(insert.type));
        // Any CreditCard insert together with any other type gives COMBINED, and card alone gives
        // CARD. Anything else, including no inserts at all, gives CASH.
        config.setPaymentType(card && cash ? Config.PAYMENT_TYPE.COMBINED : card ? Config.PAYMENT_TYPE.CARD : Config.PAYMENT_TYPE.CASH);
        try {
            cycle = appendCycle();
        } catch (Exception e) {
            // A failure while recording is logged but not rethrown, so the screen still works.
            // cycle then stays null and no mail can be sent.
            ExceptionHandler.logException(e);
        }
        // The next customer starts with nothing inserted.
        config.setInsertedFunds(new ArrayList<>());
    }

    /**
     * Appends this sale to the statistics file, creating the file for this machine when there is
     * none. The cycle id is the running number, also printed as the receipt number.
     */
    private Cycle appendCycle() throws Exception {
        File file = new File(config.getStatisticsFileLocation());
        JAXBContext jaxbContext = JAXBContext.newInstance(Statistics.class);
        Statistics statistics;
        // The whole file is read, and marshalling at the end rewrites it with the new cycle
        // appended. A new file takes this machine's id as its name.
        if (file.exists()) {
            statistics = jaxbContext.createUnmarshaller().unmarshal(new StreamSource(file), Statistics.class).getValue();
        } else {
            statistics = new Statistics();
            statistics.MachineName = config.getMachineId();
        }
        if (statistics.Cycle == null) {
            statistics.Cycle = new ArrayList<>();
        }
        Cycle cycle = new Cycle();
        // The next id is the highest existing id plus one, so ids 1, 2 and 7 give 8 and an empty
        // list gives 1. Any id that is not an integer makes parseInt throw, and this sale is then
        // not recorded.
        cycle.id = String.valueOf(statistics.Cycle.stream().mapToInt(c -> Integer.parseInt(c.id)).max().orElse(0) + 1);
        cycle.BeginDate = dateFormat.format(config.getTransactionBeginTime());
        cycle.EndDate = dateFormat.format(config.getTransactionEndTime());
        cycle.Type = config.getService().name();
        cycle.Detail = new Detail();
        cycle.Softener = new Softener();
        boolean small = config.getSelectedWasherSize() == Config.WASHER_SIZE.SMALL;
        // Drying records its temperature and length in timeUnit. Every other service records a
        // program number and the washer volume in volumeUnit.
        if (config.getService() == Config.SERVICE.DRYING) {
            cycle.Description = config.getSelectedDryingProgram().getTemperature().name();
            cycle.Detail.Unit = config.getTimeUnit();
            cycle.Detail.text = config.getSelectedDryingProgram().getLength();
        } else {
            boolean washing = config.getService() == Config.SERVICE.WASHING;
            // Washing uses the selected program's number, and any other non-drying service uses
            // the configured disinfection program number.
            cycle.Description = String.valueOf(washing ? config.getSelectedWashingProgram().getNumber() : config.getDesinfectionProgramNumber());
            cycle.Detail.Unit = config.getVolumeUnit();
            cycle.Detail.text = small ? config.getSmallWasherVolume() : config.getLargeWasherVolume();
            // The int cast drops the fraction, so 19.9 is recorded as 19. The price is recorded
            // even when no softener is chosen.
            cycle.Softener.Price = (int) (small ? config.getSmallSoftenerPrice() : config.getLargeSoftenerPrice());
            cycle.Softener.text = washing && config.getSelectedWashingProgram().getParameters().stream()
                    .anyMatch((ProgramOption option) -> option.getName().equals("softener") && option.getValue().equalsIgnoreCase("yes"));
        }
        // Rounded to the nearest whole unit, so 99.5 becomes 100.
        cycle.TotalPrice = (int) Math.round(config.getTotalPrice());
        cycle.Payment = new Payment();
        cycle.Payment.Insert = new ArrayList<>();
        // The cycle gets its own list, so replacing the config's list in setupConfig leaves the
        // recorded payments in place.
        for (Insert insert : config.getInsertedFunds()) {
            cycle.Payment.Insert.add(new Insert(insert));
        }
        cycle.ExitStatus = config.getCycleExitStatus();
        statistics.Cycle.add(cycle);
        jaxbContext.createMarshaller().marshal(statistics, file);
        return cycle;
    }

    private String receiptText() {
        Config.ReceiptConfig receipt = config.getReceiptConfig();
        double total = config.getTotalPrice();
        // The total includes VAT, so the base is total / (1 + rate / 100): 121 at 21 % gives a
        // base of 100 and VAT of 21.
        double basis = total / (1 + receipt.getVatPercentageValue() / 100);
        // This is read from the recorded cycle because the config's funds list has already been
        // replaced by then. It sums every insert that is not CreditCard.
        double inCash = cycle.Payment.Insert.stream().filter(insert -> !"CreditCard".equals(insert.type)).mapToDouble(insert -> insert.text).sum();
        String currency = " " + config.getCurrency();
        StringBuilder text = new StringBuilder(receipt.getTitle()).append("\n");
        for (String line : receipt.getCompanyValues()) {
            text.append(line).append("\n");
        }
        text.append("\n").append(receipt.getReceiptNumberTitle()).append(": ").append(cycle.id)
                .append("\n").append(receipt.getKioskIdTitle()).append(": ").append(config.getMachineId())
                .append("\n").append(receipt.getSaleDateTimeTitle()).append(": ").append(cycle.EndDate)
                .append("\n").append(receipt.getPaymentTypeTitle()).append(": ").append(config.getPaymentType())
                .append("\n").append(receipt.getServiceTitle()).append(": ").append(cycle.Type).append(" ").append(cycle.Description)
                .append("\n").append(receipt.getTotalPriceTitle()).append(": ").append(StringsUtils.formatCurrency(total)).append(currency)
                .append("\n").append(receipt.getVatPercentageTitle()).append(": ").append(decimalFormat.format(receipt.getVatPercentageValue()))
                .append("\n").append(receipt.getBasisOfAssessmentTitle()).append(": ").append(StringsUtils.formatCurrency(basis)).append(currency)
                .append("\n").append(receipt.getVatAmountTitle()).append(": ").append(StringsUtils.formatCurrency(total - basis)).append(currency)
                .append("\n").append(receipt.getOfWhichInCashTitle()).append(": ").append(StringsUtils.formatCurrency(inCash)).append(currency)
                .append("\n\n").append(receipt.getThankYouMessage()).append("\n");
        return text.toString();
    }

    /**
     * Sends the receipt through the SMTP server of emailingConfig; runs off the FX thread.
     */
    private void sendReceipt(String address, String text) {
        // Every failure, from building the message to sending it, is logged and swallowed. The
        // scene switch does not wait for this thread, so the customer never sees the outcome.
        try {
            Config.EmailingConfig emailing = config.getEmailingConfig();
            Properties properties = new Properties();
            // Each setting is turned into a string because Properties lookups by the mail session
            // only return string values.
            emailing.getSMTPProperties().forEach((key, value) -> properties.put(key, String.valueOf(value)));
            Session session = Session.getInstance(properties, new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(PasswordDecryptor.decryptPassword(emailing.getEncUsername()),
                            PasswordDecryptor.decryptPassword(emailing.getEncPassword()));
                }
            });
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(emailing.getFromAddress()));
            // The typed text may hold several comma-separated addresses. A malformed one makes
            // parse throw, which is logged like any other failure.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(address));
            if (emailing.getCcAddresses() != null) {
                message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(emailing.getCcAddresses()));
            }
            if (emailing.getBccAddresses() != null) {
                message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(emailing.getBccAddresses()));
            }
            message.setSubject(config.getReceiptConfig().getEmailSubject(), "UTF-8");
            message.setText(text, "UTF-8");
            Transport.send(message);
            LOGGER.info("Receipt " + cycle.id + " sent to " + address);
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }
    }

    @FXML
    public void sendButton_mouseClicked(Event event) {
        // An empty address, or a sale that was not recorded, skips the mail but still leaves the
        // scene.
        String address = email_textField.getText().strip();
        if (cycle != null && !address.isEmpty()) {
            // The text is built on the FX thread before the mail thread starts, so that thread
            // only needs the finished string.
            String text = receiptText();
            Thread mailThread = new Thread(() -> sendReceipt(address, text), "receiptMailThread");
            mailThread.start();
        }
        switchToConfirmationViewScene(config);
    }

    @FXML
    public void sendButton_touchPressed(Event event) {
        sendButton_mouseClicked(event);
    }

    @FXML
    public void noButton_mouseClicked(Event event) {
        switchToConfirmationViewScene(config);
    }

    @FXML
    public void noButton_touchPressed(Event event) {
        noButton_mouseClicked(event);
    }
}
