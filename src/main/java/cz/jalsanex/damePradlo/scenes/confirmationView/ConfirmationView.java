/*
 * Controller for the final confirmation screen. initialize ties each label's text to a private
 * string property, setupStrings sizes the label fonts, and setupConfig fills the screen.
 * setupConfig reads the chosen service and washer size from config, optionally plays a
 * per-language audio clip, and writes the title and two subtitles. The subtitles are built from
 * two helpers that turn the service and size into a machine number and a translated machine noun.
 * setupConfig writes only through the properties, so it relies on initialize having bound them
 * first.
 */
package cz.jalsanex.damePradlo.scenes.confirmationView;

import cz.jalsanex.damePradlo.models.Config;
import cz.jalsanex.damePradlo.models.statistics.Statistics;
import cz.jalsanex.damePradlo.scenes.Controller;
import cz.jalsanex.damePradlo.utils.AudioUtils;
import cz.jalsanex.damePradlo.utils.FontUtils;
import cz.jalsanex.damePradlo.utils.StringsUtils;

import java.beans.XMLDecoder;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.media.AudioClip;

public class ConfirmationView extends Controller implements Initializable {

    @FXML public GridPane confirmationView_gridPane;
    @FXML public Label title_label;
    @FXML public Label subtitle_label;
    @FXML public Label subtitle_label2;
    @FXML public ImageView logoImageView;

    /**
     * Label text is only ever written through these properties, and the bindings made in
     * initialize carry each value into its label.
     */
    private StringProperty titleLabel_textProperty = new SimpleStringProperty("");
    private StringProperty subtitleLabel_textProperty = new SimpleStringProperty("");
    private StringProperty subtitleLabel2_textProperty = new SimpleStringProperty("");

    /**
     * Copied from config in setupConfig and read by getMachineNumber and getMachineType, so those
     * helpers must run after setupConfig has set these fields.
     */
    private Config.SERVICE selectedService;
    private Config.WASHER_SIZE selectedWasherSize;

    private AudioClip mediaPlayer;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

        // FXMLLoader calls initialize after injecting the @FXML fields, so the labels exist here,
        // and a two-way binding lets a set on either side update the other.
        title_label.textProperty().bindBidirectional(titleLabel_textProperty);
        subtitle_label.textProperty().bindBidirectional(subtitleLabel_textProperty);
        subtitle_label2.textProperty().bindBidirectional(subtitleLabel2_textProperty);
    }

    @Override
    public void setupStrings() {
        super.setupStrings();

        // The title and subtitle fonts are chosen by FontUtils from the shared scene fonts
        // together with each label.
        title_label.setFont(FontUtils.getFontThatCanFit(sceneTitleFont, title_label));

        subtitle_label.setFont(FontUtils.getFontThatCanFit(sceneSubtitleFont, subtitle_label));
        subtitle_label.setWrapText(true);

        subtitle_label2.setFont(FontUtils.getFontThatCanFit(sceneSubtitleFont, subtitle_label2));
        subtitle_label2.setWrapText(true);
    }

    @Override
    public void setupConfig() {
        // resetInterval and timeoutRpi are inherited from Controller and are only assigned and
        // placed here.
        resetInterval = config.getResetTimes().getConfirmationView();
        selectedService = config.getService();
        selectedWasherSize = config.getSelectedWasherSize();

        logoImageView.setImage(logoImage);

        titleLabel_textProperty.set(StringsUtils.getTranslatedString(strings, "Done"));

        // Washing and drying share one message naming the machine type and number, while
        // disinfection names only the number. Any other service plays no clip and leaves both
        // subtitles empty.
        if(selectedService.equals(Config.SERVICE.WASHING) || selectedService.equals(Config.SERVICE.DRYING)) {
            if(config.isAudioEnabled()) {
                mediaPlayer = AudioUtils.playSound
                        ("/audio/" + config.getSelectedLanguage().getLangCode() + "/finishWashingDrying.mp3");
            }

            String machineNumber = getMachineNumber();
            String machineType = getMachineType();
            // For WASHING with a LARGE washer, this is the translated insert label, a space, the
            // genitive washer noun, a space, then 2.
            subtitleLabel_textProperty.set(StringsUtils.getTranslatedString(strings, "ConfrimationInsertLabel") + " " + machineType + " " + machineNumber);
            subtitleLabel2_textProperty.set(StringsUtils.getTranslatedString(strings, "ConfirmationStartLabel"));

        } else if(selectedService.equals(Config.SERVICE.DESINFECTION)) {
            if(config.isAudioEnabled()) {
                mediaPlayer = AudioUtils.playSound
                        ("/audio/" + config.getSelectedLanguage().getLangCode() + "/finishDesinfection.mp3");
            }

            String machineNumber = getMachineNumber();
            subtitleLabel_textProperty.set(StringsUtils.getTranslatedString(strings, "ConfirmationDesinfectionStartLabel") + " " + machineNumber);
            subtitleLabel2_textProperty.set(StringsUtils.getTranslatedString(strings, "ConfirmationDesinfectionDontInsertLabel"));
        }

        timeoutRpi.setVisible(true);
        // GridPane.add takes column then row, so the timeout node goes to column 1, row 6.
        confirmationView_gridPane.add(timeoutRpi, 1, 6);

    }


    /**
     * Washing and disinfection use the washer size, where SMALL gives 1 and LARGE gives 2. Drying
     * always gives 3.
     */
    private String getMachineNumber() {

        if(selectedService.equals(Config.SERVICE.WASHING) || selectedService.equals(Config.SERVICE.DESINFECTION)) {

            if(selectedWasherSize.equals(Config.WASHER_SIZE.SMALL)) {
                return "1";
            } else if(selectedWasherSize.equals(Config.WASHER_SIZE.LARGE)) {
                return "2";
            }
        } else if (selectedService.equals(Config.SERVICE.DRYING)) {
            return "3";
        }

        // Returned for washing or disinfection with a size other than SMALL or LARGE, and for any
        // other service.
        return "0";
    }

    /**
     * Disinfection, and any service besides washing and drying, falls through to the generic
     * machine noun.
     */
    private String getMachineType() {

        if(selectedService.equals(Config.SERVICE.WASHING)) {
            return StringsUtils.getTranslatedString(strings, "Washer (genitive case)");
        }

        if(selectedService.equals(Config.SERVICE.DRYING)) {
            return StringsUtils.getTranslatedString(strings, "Dryer (genitive case)");
        }

        return StringsUtils.getTranslatedString(strings, "Machine (genitive case)");
    }

    /**
     * Opens the file, reads one object with XMLDecoder and casts it. A missing file raises
     * IOException, and a root object that is not Statistics raises ClassCastException.
     */
    private Statistics deserializeFromXML(String fileName) throws IOException {

        FileInputStream is = new FileInputStream(fileName);
        XMLDecoder decoder = new XMLDecoder(is);

        Statistics stats = (Statistics) decoder.readObject();
        // The decoder is closed before the stream; if the read or cast fails, neither close is
        // reached.
        decoder.close();
        is.close();

        return stats;
    }
}
