/*
 * Controller for the disinfection info screen, with Continue going on to payment and Back
 * returning to washer selection. initialize binds the three labels and two buttons to private
 * string properties. setupStrings sets fonts and the translated button texts, and setupConfig
 * optionally starts a per-language audio clip, shows the logo, colours both buttons and fills the
 * title and subtitles. Each button handler first stops the clip when audio is on, then switches
 * scene, and the touch handlers reuse the mouse handlers so both input kinds act alike.
 */
package cz.jalsanex.damePradlo.scenes.desinfectionInfo;

import com.jfoenix.controls.JFXButton;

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

public class DesinfectionInfo extends Controller implements Initializable {

    @FXML public GridPane desinfectionInfo_gridPane;
    @FXML public Label title_label;
    @FXML public Label subtitle_label;
    @FXML public Label subtitle_label2;
    @FXML public ImageView logoImageView;

    @FXML public JFXButton backButton;
    @FXML public JFXButton continueButton;

    /**
     * Button and label text is written only through these properties; the bidirectional bindings
     * in initialize carry it into the controls.
     */
    private StringProperty backButton_textProperty = new SimpleStringProperty("");
    private StringProperty continueButton_textProperty = new SimpleStringProperty("");

    private StringProperty titleLabel_textProperty = new SimpleStringProperty("");
    private StringProperty subtitleLabel_textProperty = new SimpleStringProperty("");
    private StringProperty subtitleLabel2_textProperty = new SimpleStringProperty("");

    /**
     * Assigned only in setupConfig and only when audio is enabled, so it stays null otherwise.
     */
    private AudioClip mediaPlayer;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

        backButton.textProperty().bindBidirectional(backButton_textProperty);
        continueButton.textProperty().bindBidirectional(continueButton_textProperty);

        title_label.textProperty().bindBidirectional(titleLabel_textProperty);
        subtitle_label.textProperty().bindBidirectional(subtitleLabel_textProperty);
        subtitle_label2.textProperty().bindBidirectional(subtitleLabel2_textProperty);
    }

    @Override
    public void setupStrings() {
        super.setupStrings();

        title_label.setFont(sceneTitleFont);

        subtitle_label.setFont(sceneSubtitleFont);
        subtitle_label.setWrapText(true);

        subtitle_label2.setFont(sceneSubtitleFont);
        subtitle_label2.setWrapText(true);

        // Only the back button uses the inherited back-button font unchanged.
        backButton.setFont(backButtonFont);
        backButton.setWrapText(true);
        backButton_textProperty.setValue(StringsUtils.getTranslatedString(strings, "Back"));


        continueButton.setWrapText(true);
        // The text must be set before the next line: getText reads it through the binding to fit
        // the font. Otherwise the font would be sized for the old, possibly empty, text.
        continueButton_textProperty.setValue(StringsUtils.getTranslatedString(strings, "Continue"));
        // The fit width is the preferred width minus 200. For example, a preferred width of 600
        // fits the text into 400.
        continueButton.setFont(FontUtils.getFontThatCanFit(mainButtonFont, continueButton.getText(), continueButton.getPrefWidth() - 200));

    }

    @Override
    public void setupConfig() {

        if(config.isAudioEnabled()) {
            mediaPlayer = AudioUtils.playSound
                    ("/audio/" + config.getSelectedLanguage().getLangCode() + "/desinfectionInfo.mp3");
        }

        logoImageView.setImage(logoImage);

        // With a primary colour of #3366ff this builds "-fx-background-color:#3366ff;
        // -fx-alignment: center;", and both buttons share it.
        String style = "-fx-background-color:" + config.getPrimaryColor() + "; -fx-alignment: center;";
        backButton.setStyle(style);
        continueButton.setStyle(style);

        titleLabel_textProperty.set(StringsUtils.getTranslatedString(strings, "DesinfectionTitle"));
        subtitleLabel_textProperty.set(StringsUtils.getTranslatedString(strings, "DesinfectionSubtitle1"));
        subtitleLabel2_textProperty.set(StringsUtils.getTranslatedString(strings, "DesinfectionSubtitle2"));
    }

    @FXML
    public void continueButton_mouseClicked(final Event event) {

        // Stopping only when audio is enabled matches setupConfig, which starts a clip only in
        // that case, so mediaPlayer is not passed while still null.
        if(config.isAudioEnabled()) {
            AudioUtils.stopPlayback(mediaPlayer);
        }

        switchToPaymentScene(config);
    }

    /**
     * Touch presses run the same path as mouse clicks.
     */
    @FXML
    public void continueButton_touchPressed(Event event) {
        continueButton_mouseClicked(event);
    }

    @FXML
    public void backButton_mouseClicked(final Event event) {

        // The clip is stopped before leaving so it does not keep playing over the washer selection
        // scene.
        if(config.isAudioEnabled()) {
            AudioUtils.stopPlayback(mediaPlayer);
        }

        switchToWasherSelectionScene(config);
    }

    @FXML
    public void backButton_touchPressed(Event event) {
        backButton_mouseClicked(event);
    }
}
