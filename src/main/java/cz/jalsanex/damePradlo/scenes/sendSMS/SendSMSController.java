/*
 * Asks whether the user wants an SMS and, if so, collects a phone number on an on-screen keypad
 * before moving on to payment. setupConfig starts the question clip, styles the buttons and
 * derives the positions of spaces from the configured phone number format, then hides the keypad
 * so only the Yes and No buttons show. Yes reveals the keypad; each key press edits the text
 * through phoneNumber_textProperty, inserting or removing the format's spaces, and re-validates so
 * Next is enabled only when the digits fill the format. Next stores the number without spaces in
 * the config and for the selected washer size, while No clears that washer's number; both stop
 * audio and switch to payment.
 */
package cz.jalsanex.damePradlo.scenes.sendSMS;

import com.jfoenix.controls.JFXButton;

import cz.jalsanex.damePradlo.models.Config;
import cz.jalsanex.damePradlo.scenes.Controller;
import cz.jalsanex.damePradlo.utils.AudioUtils;
import cz.jalsanex.damePradlo.utils.FontUtils;
import cz.jalsanex.damePradlo.utils.StringsUtils;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.media.AudioClip;
import javafx.scene.text.Font;

public class SendSMSController extends Controller implements Initializable {

    @FXML
    public GridPane outerGridPane;
    @FXML
    public GridPane innerGridPane;
    @FXML
    public Label sendSMS_label;
    @FXML
    public JFXButton backButton;
    @FXML
    public JFXButton nextButton;
    @FXML
    public ImageView logoImageView;
    @FXML
    public JFXButton keyboard_0;
    @FXML
    public JFXButton keyboard_x;
    @FXML
    public TextField phoneNumber_textField;
    @FXML
    public Label sendSMS_subtitle;
    @FXML
    public JFXButton sendSMSYes_button;
    @FXML
    public JFXButton sendSMSNo_button;

    private StringProperty sendSMSTitle_textProperty = new SimpleStringProperty("");
    private StringProperty backButton_textProperty = new SimpleStringProperty("");
    private StringProperty nextButton_textProperty = new SimpleStringProperty("");
    private StringProperty phoneNumber_textProperty = new SimpleStringProperty("");
    private StringProperty sendSMSubtitle_textProperty = new SimpleStringProperty("");
    private StringProperty sendSMSYes_textProperty = new SimpleStringProperty("");
    private StringProperty sendSMSNo_textProperty = new SimpleStringProperty("");
    /**
     * Indices of the spaces in the phone number format, filled in setupConfig; the keypad handler
     * needs it, so setupConfig must run before any key press.
     */
    private List<Integer> phoneNumberSpacesList;
    private AudioClip mediaPlayer;

    public void initialize(URL url, ResourceBundle resourceBundle) {
        sendSMS_label.textProperty().bindBidirectional(sendSMSTitle_textProperty);
        backButton.textProperty().bindBidirectional(backButton_textProperty);
        nextButton.textProperty().bindBidirectional(nextButton_textProperty);
        phoneNumber_textField.textProperty().bindBidirectional(phoneNumber_textProperty);
        sendSMS_subtitle.textProperty().bindBidirectional(sendSMSubtitle_textProperty);
        sendSMSYes_button.textProperty().bindBidirectional(sendSMSYes_textProperty);
        sendSMSNo_button.textProperty().bindBidirectional(sendSMSNo_textProperty);
    }

    @Override
    public void setupStrings() {
        super.setupStrings();

        sendSMSTitle_textProperty.setValue(StringsUtils.getTranslatedString(strings, "Send SMS"));
        backButton_textProperty.setValue(StringsUtils.getTranslatedString(strings, "Back"));
        nextButton_textProperty.setValue(StringsUtils.getTranslatedString(strings, "Next"));
        sendSMSubtitle_textProperty.setValue(StringsUtils.getTranslatedString(strings, "SendSMS_Subtitle"));
        sendSMSYes_textProperty.setValue(StringsUtils.getTranslatedString(strings, "Yes"));
        sendSMSNo_textProperty.setValue(StringsUtils.getTranslatedString(strings, "No"));

        sendSMS_label.setPrefWidth(config.getScreenWidth().intValue() - 20);
        // Font sizes are computed after the translated texts are set, so each fits the actual text
        // in the screen width minus 20.
        sendSMS_label.setFont(new Font(FontUtils.findFontSizeThatCanFit(sceneTitleFont, sendSMS_label.getText(),
                (int) sendSMS_label.getPrefWidth())));

        sendSMS_subtitle.setPrefWidth(config.getScreenWidth().intValue() - 20);
        sendSMS_subtitle.setFont(new Font(FontUtils.findFontSizeThatCanFit(sceneSubtitleFont, sendSMS_subtitle.getText(),
                (int) sendSMS_subtitle.getPrefWidth())));

        backButton.setFont(FontUtils.getFontThatCanFit(backButtonFont, backButton));

        phoneNumber_textField.setFont(phoneNumberInputFont);

        sendSMSYes_button.setFont(new Font(FontUtils.findFontSizeThatCanFit(yesNoButtonFont, sendSMSYes_button.getText(),
                (int) sendSMSYes_button.getPrefWidth())));

        sendSMSNo_button.setFont(new Font(FontUtils.findFontSizeThatCanFit(yesNoButtonFont, sendSMSNo_button.getText(),
                (int) sendSMSNo_button.getPrefWidth())));

        // Fitting uses the button width minus 100, leaving room beyond the text itself.
        nextButton.setFont(new Font(FontUtils.findFontSizeThatCanFit(mainButtonFont, nextButton.getText(),
                (int) (nextButton.getPrefWidth() - 100))));
    }

    @Override
    public void setupConfig() {
        if (config.isAudioEnabled()) {
            mediaPlayer = AudioUtils.playSound("/audio/" + config.getSelectedLanguage().getLangCode() + "/sendSMSQuestion.mp3");
        }
        backButton.setWrapText(true);

        String style = "-fx-background-color:" + config.getPrimaryColor() +
                "; -fx-alignment: center;";
        nextButton.setStyle(style);
        backButton.setStyle(style);
        sendSMSYes_button.setStyle(style);
        sendSMSNo_button.setStyle(style);

        phoneNumber_textField.setPromptText(config.getPhoneNumberFormat());
        // The "vkType" property set to "none" keeps the JavaFX virtual keyboard from appearing, so
        // input comes only from the keypad buttons.
        phoneNumber_textField.getProperties().put("vkType", "none");
        phoneNumberSpacesList = getListOfSpaces(config.getPhoneNumberFormat());

        logoImageView.setImage(logoImage);
        setPhoneNumberInputVisibility(false);
    }

    /**
     * true shows the keypad, text field and Next while hiding Yes and No; false does the reverse.
     */
    public void setPhoneNumberInputVisibility(boolean state) {
        this.innerGridPane.setVisible(state);
        this.keyboard_0.setVisible(state);
        this.keyboard_x.setVisible(state);
        this.nextButton.setVisible(state);
        this.phoneNumber_textField.setVisible(state);
        // Showing the input disables Next until validatePhoneNumber accepts a full number.
        this.nextButton.setDisable(state);

        this.sendSMSYes_button.setVisible(!state);
        this.sendSMSNo_button.setVisible(!state);
    }

    @FXML
    public void enableSMS() {
        setPhoneNumberInputVisibility(true);
        if (config.isAudioEnabled()) {
            AudioUtils.stopPlayback(mediaPlayer);
            mediaPlayer = AudioUtils.playSound("/audio/" + config.getSelectedLanguage().getLangCode() + "/phoneNumberPrompt.mp3");
        }
    }

    @FXML
    public void disableSMS() {
        // Declining an SMS clears only the number stored for the selected washer size; the general
        // phone number in config is left unchanged.
        if (config.getSelectedWasherSize().equals(Config.WASHER_SIZE.SMALL)) {
            config.setSmallWasherPhoneNumber("");
        } else if (config.getSelectedWasherSize().equals(Config.WASHER_SIZE.LARGE)) {
            config.setLargeWasherPhoneNumber("");
        }

        if (config.isAudioEnabled()) {
            AudioUtils.stopPlayback(mediaPlayer);
        }
        switchToPaymentScene(config);
    }

    @FXML
    public void nextButton_mouseClicked(Event event) {
        // Spaces inserted for display are removed before storing, e.g. "123 456 789" becomes
        // "123456789".
        String phoneNumber = phoneNumber_textProperty.getValue().replaceAll(" ", "").strip();
        config.setPhoneNumber(phoneNumber);
        if (config.getSelectedWasherSize().equals(Config.WASHER_SIZE.SMALL)) {
            config.setSmallWasherPhoneNumber(phoneNumber);
        } else if (config.getSelectedWasherSize().equals(Config.WASHER_SIZE.LARGE)) {
            config.setLargeWasherPhoneNumber(phoneNumber);
        }
        if (config.isAudioEnabled()) {
            AudioUtils.stopPlayback(mediaPlayer);
        }
        switchToPaymentScene(config);
    }

    @FXML
    public void nextButton_touchPressed(Event event) {
        nextButton_mouseClicked(event);
    }

    @FXML
    public void backButton_mouseClicked(Event event) {
        // Back returns to the scene the current service came from; for any other service value
        // nothing happens and audio keeps playing.
        if (config.getService() == Config.SERVICE.WASHING) {
            if (config.isAudioEnabled()) {
                AudioUtils.stopPlayback(mediaPlayer);
            }
            switchToParametersSelectionScene(config);
        } else if (config.getService() == Config.SERVICE.DRYING) {
            if (config.isAudioEnabled()) {
                AudioUtils.stopPlayback(mediaPlayer);
            }
            switchToProgramSelectionScene(config);
        }
    }

    @FXML
    public void backButton_touchPressed(Event event) {
        backButton_mouseClicked(event);
    }

    @FXML
    public void phoneNumber_keyboard_clicked(Event event) {
        String id = ((JFXButton) event.getSource()).getId();
        // Key buttons are identified by the part of their id after "_": "x" deletes, anything else
        // is appended as typed.
        String key = id.split("_")[1];

        if (key.equals("x")) {
            if (phoneNumber_textProperty.getValue().length() > 0) {
                int len = 1;
                // If the text ends with an inserted space, the space and the digit before it are
                // removed together: with spaces at [3, 7], "123 " has length 4, index 3 is a
                // space, so two characters go and "12" remains.
                if (phoneNumberSpacesList.contains(phoneNumber_textProperty.getValue().length() - 1)) {
                    len = 2;
                }
                phoneNumber_textProperty.setValue(phoneNumber_textProperty.getValue().substring(0, phoneNumber_textProperty.getValue().length() - len));
            }
        } else {
            // Input stops once the text reaches the format's length; after appending, a space is
            // added when the new length is a space index, e.g. "123" becomes "123 ".
            if (phoneNumber_textProperty.getValue().length() < config.getPhoneNumberFormat().length()) {
                phoneNumber_textProperty.setValue(phoneNumber_textProperty.getValue() + key);
                if (phoneNumberSpacesList.contains(phoneNumber_textProperty.getValue().length())) {
                    phoneNumber_textProperty.setValue(phoneNumber_textProperty.getValue() + " ");
                }
            }
        }
        validatePhoneNumber(phoneNumber_textProperty.getValue());
    }

    public void validatePhoneNumber(String phoneNumber) {
        // Every digit becomes "X" and the result must equal the format, so "123 456 789" matches
        // "XXX XXX XXX", while a shorter entry or a format that uses other placeholder characters
        // never matches.
        if (phoneNumber.replaceAll("[0-9]", "X").strip().equals(config.getPhoneNumberFormat().strip())) {
            nextButton.setDisable(false);
        } else {
            nextButton.setDisable(true);
        }
    }

    private List<Integer> getListOfSpaces(String inputString) {
        char target = ' ';
        // Example: "XXX XXX XXX" yields [3, 7]; a format without spaces yields an empty list.
        return IntStream.range(0, inputString.length())
                .filter(i -> inputString.charAt(i) == target)
                .boxed()
                .collect(Collectors.toList());
    }

}
