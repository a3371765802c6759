/*
 * Shows the drying programs from the config as a grid of buttons, one per program with its time
 * and price, and records the program the user taps. setupPrograms picks the grid start row,
 * column, button span and font size from the number of programs, then places buttons in groups of
 * three per row. Each button's id encodes its time and price, which handleProgramSelection parses
 * back into a DryingProgram before switching to temperature selection. The question clip started
 * in setupConfig is held in mediaPlayer and stopped by either exit path when audio is enabled.
 */
package cz.jalsanex.damePradlo.scenes.programSelection;

import com.jfoenix.controls.JFXButton;

import cz.jalsanex.damePradlo.models.DryingProgram;
import cz.jalsanex.damePradlo.models.DryingProgramTimes;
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
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.media.AudioClip;
import javafx.scene.text.Font;

public class ProgramSelectionController extends Controller implements Initializable {

    @FXML
    public JFXButton backButton;
    @FXML
    public GridPane gridPane;
    @FXML
    public GridPane innerGridPane;
    @FXML
    public ImageView logoImageView;
    @FXML
    public Label chooseProgram_label;
    /**
     * Bound bidirectionally to the back button and title label in initialize, so setting these in
     * setupStrings updates the controls.
     */
    private StringProperty backButton_textProperty = new SimpleStringProperty("");
    private StringProperty chooseProgramLabel_textProperty = new SimpleStringProperty("");
    /**
     * Assigned only when audio is enabled, and each handler stops it under the same condition.
     */
    private AudioClip mediaPlayer;


    public void initialize(URL url, ResourceBundle resourceBundle) {
        backButton.textProperty().bindBidirectional(backButton_textProperty);
        chooseProgram_label.textProperty().bindBidirectional(chooseProgramLabel_textProperty);
    }

    @Override
    public void setupStrings() {
        super.setupStrings();

        chooseProgram_label.setPadding(zeroInsets);
        chooseProgram_label.setPrefWidth(config.getScreenWidth().intValue() - 20);
        // The listener is added before the title text is set below, so setting that text triggers
        // a font refit to the label's preferred width.
        chooseProgram_label.textProperty().addListener((observable, oldValue, newValue) ->
        {
            chooseProgram_label.setFont(new Font(FontUtils.findFontSizeThatCanFit(sceneTitleFont, newValue,
                    (int) chooseProgram_label.getPrefWidth())));
        });


        backButton.setFont(backButtonFont);
        backButton.setWrapText(true);
        backButton_textProperty.setValue(StringsUtils.getTranslatedString(strings, "Back"));
        chooseProgramLabel_textProperty.setValue(StringsUtils.getTranslatedString(strings, "Program selection"));
    }


    @Override
    public void setupConfig() {
        if (config.isAudioEnabled()) {
            mediaPlayer = AudioUtils.playSound("/audio/" + config.getSelectedLanguage().getLangCode() + "/dryingTimeQuestion.mp3");
        }

        backButton.setStyle("-fx-background-color:" + config.getPrimaryColor() +
                "; -fx-alignment: center;");

        logoImageView.setImage(logoImage);

        setupPrograms();

    }

    public void setupPrograms() {
        // Grid coordinates are innerGridPane cells; each button spans programsInRow columns and
        // rows, with one empty column between buttons.
        DryingProgramTimes[] programs = config.getPrograms().getDrying().getTimes();

        int startRow = 0;
        int startColumn = 0;
        int startPrograms = 0;
        int startRowFitter = 0;
        int programsInRow = 3;
        int buttonInnerFontSize = 40;
        int distanceBetweenGroups = 1;

        // Compute the number of groups of 3 programs
        double numberOfGroupsOfThree = programs.length / 3.0;
        // Example: 5 programs give 5 / 3.0 ≈ 1.67, so rows start at 3 with a 2-row gap between
        // groups; more than 9 programs keep startRow 0 and gap 1.
        if (numberOfGroupsOfThree <= 1) {
            startRow = startRowFitter = 5;
        } else if (numberOfGroupsOfThree <= 2) {
            startRow = startRowFitter = 3;
            distanceBetweenGroups = 2;
        } else if (numberOfGroupsOfThree <= 3) {
            startRow = startRowFitter = 1;
            distanceBetweenGroups = 1;
        }

        // Fewer than three programs get larger buttons (span 5, font 60): two start at column 1,
        // one is centred at column 4, and none leaves column 0.
        if (programs.length < 3) {
            programsInRow = 5;
            startRow = startRowFitter = 4;
            buttonInnerFontSize = 60;

            if (programs.length == 2) {
                startColumn = startPrograms = 1;
            } else if (programs.length == 1) {
                startColumn = startPrograms = 4;
            }
        } else {
            startColumn = startPrograms = 1;
        }

        int i = 1;
        for (DryingProgramTimes program : programs) {
            // Every fourth, seventh, and so on program starts a new group: e.g. with 5 programs
            // and span 3, program 4 moves to row 3 + 3 + 2 = 8 and back to column 1.
            if (i != 1 && (i - 1) % 3 == 0) {
                startRow += programsInRow + distanceBetweenGroups;
                startColumn = startPrograms;
            }

            int dryingTime = program.getTime();
            double price = program.getPrice();
            String dryingTimeLabelText = String.valueOf(dryingTime) + " " + config.getTimeUnit();
            String dryingPriceLabelText = decimalFormat.format(price) + " " + config.getCurrency();

            Label dryingTimeLabel = new Label(dryingTimeLabelText);
            dryingTimeLabel.setFont(new Font(buttonInnerFontSize));
            Label dryingPriceLabel = new Label(dryingPriceLabelText);
            dryingPriceLabel.setFont(new Font(buttonInnerFontSize));

            BorderPane buttonPane = new BorderPane();
            buttonPane.setTop(dryingTimeLabel);
            buttonPane.setBottom(dryingPriceLabel);
            JFXButton programButton = new JFXButton();
            programButton.setGraphic(buttonPane);

            programButton.setStyle("-fx-padding: 10px; " + "-fx-background-color:" +
                    config.getPrimaryColor() + "; -fx-alignment: center;");


            programButton.setOnAction(event -> handleProgramSelection(event));
            // The id is the only carrier of the program data to the handler, e.g. time 30 and
            // price 25.0 give "program_30_25.0".
            programButton.setId("program_" + dryingTime + "_" + price);
            programButton.setPadding(new Insets(20, 20, 20, 20));


            GridPane.setColumnSpan(programButton, programsInRow);
            GridPane.setRowSpan(programButton, programsInRow);
            GridPane.setHalignment(programButton, HPos.CENTER);
            GridPane.setValignment(programButton, VPos.CENTER);

            innerGridPane.add(programButton, startColumn, startRow);
            // Next button starts past this one's span plus one gap column: 1, 5, 9 for span 3.
            startColumn = startColumn + programsInRow + 1;
            i++;
        }
    }

    public void handleProgramSelection(Event event) {
        // Index 1 is the time and index 2 the price, matching the id format built in
        // setupPrograms.
        String idsplit[] = ((JFXButton) event.getSource()).getId().split("_");
        DryingProgram selectedProgram = new DryingProgram();
        selectedProgram.setLength(Integer.parseInt(idsplit[1]));
        selectedProgram.setPrice(Double.parseDouble(idsplit[2]));
        config.setSelectedDryingProgram(selectedProgram);
        if (config.isAudioEnabled()) {
            AudioUtils.stopPlayback(mediaPlayer);
        }
        switchToTemperatureSelectionScene(config);
    }

    @FXML
    public void backButton_mouseClicked(Event event) {
        if (config.isAudioEnabled()) {
            AudioUtils.stopPlayback(mediaPlayer);
        }
        switchToServiceSelectionScene(config);
    }

    @FXML
    public void backButton_touchPressed(Event event) {
        // Touch input reuses the click path so both stop audio and leave the scene the same way.
        backButton_mouseClicked(event);
    }
}
