/*
 * Runs the service-choice screen, where the user picks washing or drying or goes back to the main
 * scene. initialize ties each control's text to a private string property, setupStrings fills
 * those properties with translated text and sizes fonts to fit, and setupConfig applies colours,
 * plays an intro clip when audio is on and enables washing only when a washer can take it. The
 * selection handlers record the service in the shared config, stop the intro and switch scene.
 */
package cz.jalsanex.damePradlo.scenes.serviceSelection;

import com.jfoenix.controls.JFXButton;

import cz.jalsanex.damePradlo.models.Config;
import cz.jalsanex.damePradlo.scenes.Controller;
import cz.jalsanex.damePradlo.utils.AudioUtils;
import cz.jalsanex.damePradlo.utils.FontUtils;
import cz.jalsanex.damePradlo.utils.StringsUtils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.media.AudioClip;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;

public class ServiceSelectionController extends Controller implements Initializable {

    @FXML
    public GridPane gridPane;

    @FXML
    public JFXButton backButton;

    @FXML
    public ImageView logoImageView;

    @FXML
    public Label chooseService_label;

    @FXML
    public JFXButton serviceWashing_button;

    @FXML
    public JFXButton serviceDrying_button;

    @FXML
    public Label washingOccupied_label;
    /**
     * Each property is bound both ways to one control's text in initialize, so a value set in
     * setupStrings shows on that control.
     */
    private StringProperty backButton_textProperty = new SimpleStringProperty("");
    private StringProperty chooseService_textProperty = new SimpleStringProperty("");
    private StringProperty serviceWashing_textProperty = new SimpleStringProperty("");
    private StringProperty serviceDrying_textProperty = new SimpleStringProperty("");




    /**
     * Intro clip, assigned only when audio is enabled; otherwise it stays null, and every stop
     * call below checks the same audio flag first.
     */
    private AudioClip mediaPlayer;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

        // setupStrings sizes the heading font from chooseService_label.getText(), which holds the
        // translated heading only once these bindings exist.
        backButton.textProperty().bindBidirectional(backButton_textProperty);

        chooseService_label.textProperty().bindBidirectional(chooseService_textProperty);
        serviceWashing_button.textProperty().bindBidirectional(serviceWashing_textProperty);
        serviceDrying_button.textProperty().bindBidirectional(serviceDrying_textProperty);
    }

    @Override
    public void setupStrings() {
        super.setupStrings();

        //label nadpis
        chooseService_textProperty.setValue(StringsUtils.getTranslatedString(strings, "Choose Service"));
        chooseService_label.setPadding(zeroInsets);
        // The width is set before the font fit because the fit reads getPrefWidth; the heading
        // gets the screen width minus 20 pixels.
        chooseService_label.setPrefWidth(config.getScreenWidth()-20);
        chooseService_label.setFont(new Font(FontUtils.findFontSizeThatCanFit(sceneTitleFont, chooseService_label.getText(), (int) chooseService_label.getPrefWidth())));

        //tlačítka
        serviceWashing_textProperty.setValue(StringsUtils.getTranslatedString(strings, "Washing"));
        serviceWashing_button.setPadding(zeroInsets);
        // Both service buttons use a fixed 328-pixel width, and each font is sized so its
        // translated word fits that width.
        serviceWashing_button.setPrefWidth(328);
        serviceWashing_button.setViewOrder(50);
        serviceWashing_button.setFont(new Font(FontUtils.findFontSizeThatCanFit(yesNoButtonFont, serviceWashing_textProperty.get(), (int) serviceWashing_button.getPrefWidth())));

        serviceDrying_textProperty.setValue(StringsUtils.getTranslatedString(strings, "Drying"));
        serviceDrying_button.setPadding(zeroInsets);
        serviceDrying_button.setPrefWidth(328);
        serviceDrying_button.setFont(new Font(FontUtils.findFontSizeThatCanFit(yesNoButtonFont, serviceDrying_textProperty.get(), (int) serviceDrying_button.getPrefWidth())));

        //tlačítko návrat
        backButton_textProperty.setValue(StringsUtils.getTranslatedString(strings, "Back"));
        backButton.setFont(backButtonFont);
        backButton.setWrapText(true);
    }

    @Override
    public void setupConfig() {

        // The busy warning starts hidden, drawn red 100 pixels below its grid position; the
        // availability check below decides whether it shows.
        washingOccupied_label.setViewOrder(1);
        washingOccupied_label.setText(StringsUtils.getTranslatedString(strings, "Machine is busy with power-up"));
        washingOccupied_label.setFont(yesNoButtonFont);
        washingOccupied_label.setTextFill(Paint.valueOf("red"));
        washingOccupied_label.setVisible(false);
        washingOccupied_label.setTranslateY(100);

        if (config.isAudioEnabled()) {
            mediaPlayer = AudioUtils.playSound("/audio/" + config.getSelectedLanguage().getLangCode() + "/serviceSelectionIntro.mp3");
        }

        String colorStyle = "-fx-background-color:" + config.getPrimaryColor() + "; -fx-alignment: center;";

        backButton.setStyle(colorStyle);
        serviceWashing_button.setStyle(colorStyle);

        // Washing is offered if any enabled washer has a non-null status reporting the machine
        // available, or always in test mode. Example: small washer enabled with null status, large
        // washer disabled, test mode off gives three false terms, so the button is disabled and
        // the warning shown.
        if ((smallWasherEnabled && (config.getSmallWasherStatus() != null) && config.getSmallWasherStatus().isMachineAvailable())||
                (largeWasherEnabled && (config.getLargeWasherStatus() != null) && config.getLargeWasherStatus().isMachineAvailable())||
                config.isTestMode()) {
            serviceWashing_button.setDisable(false);
            washingOccupied_label.setVisible(false);
        } else {
            serviceWashing_button.setDisable(true);
            washingOccupied_label.setVisible(true);
        }

        serviceDrying_button.setStyle(colorStyle);
        logoImageView.setImage(logoImage);

    }

    @FXML
    public void backButton_mouseClicked(Event actionEvent) {
        // Stops the intro before leaving so it does not play on over the main scene.
        if(config.isAudioEnabled()) AudioUtils.stopPlayback(mediaPlayer);
        switchToMainScene(config);
    }

    @FXML
    public void backButton_touchPressed(Event actionEvent) {
        backButton_mouseClicked(actionEvent);
    }


    @FXML
    public void selectedWashing() {
        // The service is stored before switching, and the same config object is passed to the next
        // scene.
        config.setService(Config.SERVICE.WASHING);
        if(config.isAudioEnabled()) AudioUtils.stopPlayback(mediaPlayer);
        switchToWasherSelectionScene(config);
    }

    @FXML
    public void selectedDrying() {
        config.setService(Config.SERVICE.DRYING);
        if(config.isAudioEnabled()) AudioUtils.stopPlayback(mediaPlayer);
        // Drying goes straight to program selection, skipping the washer-selection scene that
        // washing uses.
        switchToProgramSelectionScene(config);
    }


}
