/*
 * Walks the user through a sequence of questions that narrows the configured washing programs down
 * to one, asking about one program parameter at a time. setupConfig clears earlier choices, loads
 * the parameters sorted by their order and asks the first one. Each answer is recorded, removed
 * from the front of the queue, and the next question is built as a grid of option buttons. Before
 * every question the programs are filtered again against all answers so far. When fewer than two
 * programs remain, the first match becomes the selected program and the SMS scene is opened.
 */
package cz.jalsanex.damePradlo.scenes.parametersSelection;

import com.jfoenix.controls.JFXButton;

import cz.jalsanex.damePradlo.models.Config;
import cz.jalsanex.damePradlo.models.ParameterOption;
import cz.jalsanex.damePradlo.models.ProgramOption;
import cz.jalsanex.damePradlo.models.ProgramParameter;
import cz.jalsanex.damePradlo.models.WashingProgram;
import cz.jalsanex.damePradlo.scenes.Controller;
import cz.jalsanex.damePradlo.utils.AudioUtils;
import cz.jalsanex.damePradlo.utils.FontUtils;
import cz.jalsanex.damePradlo.utils.StringsUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.media.AudioClip;
import javafx.scene.text.Font;

public class ParametersSelectionController extends Controller implements Initializable {
    @FXML
    public JFXButton backButton;

    @FXML
    public GridPane gridPane;


    @FXML
    public GridPane innerGridPane;

    @FXML
    public ImageView logoImageView;

    @FXML
    public Label title_label, subtitle_label;

    /**
     * Backing properties for the back button and the two labels; initialize binds them both ways,
     * so setting a value here updates the on-screen text and fires the font-fitting listeners
     * added in setupStrings.
     */
    private StringProperty backButton_textProperty = new SimpleStringProperty("");
    private StringProperty titleLabel_textProperty = new SimpleStringProperty("");
    private StringProperty subtitleLabel_textProperty = new SimpleStringProperty("");

    /**
     * Full lists loaded from config; the parameters are sorted by order in setupParameters and
     * never shrink afterwards.
     */
    private List<ProgramParameter> allProgramParameters;
    private List<WashingProgram> allWashingPrograms;

    /**
     * availableProgramParameters is a queue of questions still to ask, consumed from index 0 by
     * selectParameter; availableWashingPrograms is recomputed from the answers at the start of
     * every question.
     */
    private List<ProgramParameter> availableProgramParameters;
    private List<WashingProgram> availableWashingPrograms;

    /**
     * Holds the clip of the most recent spoken prompt so it can be stopped before the next
     * question, on finishing or on going back; it keeps the old clip when a question has no
     * prompt.
     */
    private AudioClip mediaPlayer;


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Bidirectional binding lets the code change only the properties and never touch the
        // controls' text directly.
        backButton.textProperty().bindBidirectional(backButton_textProperty);
        title_label.textProperty().bindBidirectional(titleLabel_textProperty);
        subtitle_label.textProperty().bindBidirectional(subtitleLabel_textProperty);

    }

    @Override
    public void setupStrings() {
        super.setupStrings();

        title_label.setPadding(zeroInsets);
        title_label.setPrefWidth(config.getScreenWidth().intValue() - 20);
        title_label.setAlignment(Pos.CENTER);
        // The title font is recomputed on every text change so the whole text fits in the label's
        // preferred width, which is the screen width minus 20. This listener must be in place
        // before setupParameter sets the first title.
        title_label.textProperty().addListener((observable, oldValue, newValue) -> {
            title_label.setFont(new Font(FontUtils.findFontSizeThatCanFit(sceneTitleFont, newValue, (int) title_label.getPrefWidth())));
        });

        subtitle_label.setPadding(zeroInsets);
        subtitle_label.setPrefWidth(config.getScreenWidth().intValue() - 20);
        subtitle_label.setAlignment(Pos.CENTER);
        subtitle_label.textProperty().addListener((observable, oldValue, newValue) -> {
            subtitle_label.setFont(new Font(FontUtils.findFontSizeThatCanFit(sceneSubtitleFont, newValue, (int) subtitle_label.getPrefWidth())));
        });


        backButton_textProperty.setValue(StringsUtils.getTranslatedString(strings, "Back"));
        backButton.setFont(backButtonFont);
        backButton.setWrapText(true);
    }

    @Override
    public void setupConfig() {
        // A fresh insertion-ordered map drops answers from any earlier pass through this scene, so
        // filtering starts from the full program list.
        config.setSelectedParameters(new LinkedHashMap<>());

        String colorStyle = "-fx-background-color:" + config.getPrimaryColor() + "; -fx-alignment: center;";
        backButton.setStyle(colorStyle);

        logoImageView.setImage(logoImage);

        config.setSelectedWashingProgram(null);


        // setupParameters must run first because setupParameter reads the queue and program lists
        // it fills.
        setupParameters();
        setupParameter(0);

    }


    /**
     * Looks up the first parameter definition with this name, then the first of its options whose
     * name equals the given option id, and returns the translation of that option's value. This is
     * the text shown on the button.
     */
    private String getStringForProgramOption(String paramName, String optionName) {
        ParameterOption option = allProgramParameters.stream().filter(param -> param.getName().equals(paramName)).collect(Collectors.toList()).get(0)
                .getOptions().stream().filter(opt -> opt.getName().equals(optionName)).collect(Collectors.toList()).get(0);
        return StringsUtils.getTranslatedString(strings, option.getValue());
    }


    public void setupParameters() {
        allProgramParameters = config.getProgramParameters();

        allWashingPrograms = config.getPrograms().getWashing();

        // Sorting fixes the question order, because the queue is always read from index 0.
        Collections.sort(allProgramParameters, Comparator.comparing(ProgramParameter::getOrder));

        availableProgramParameters = new ArrayList<>(allProgramParameters);
        availableWashingPrograms = new ArrayList<>(allWashingPrograms);

    }

    /**
     * Asks the first parameter still in the queue. parameterIndex is only written into the button
     * ids; callers always pass 0.
     */
    public void setupParameter(int parameterIndex) {

        if (config.isAudioEnabled()) {
            // Stops the previous question's prompt so two clips never overlap.
            AudioUtils.stopPlayback(mediaPlayer);
        }


        availableWashingPrograms = getAvailableWashingPrograms();

        // The check runs before any layout so a question is never shown once the answers already
        // decide the program.
        if (availableWashingPrograms.size() < 2) { //only one possible program to finish
            finishParameterSelection();
            return;
        }

        int buttonYSpan = 4;
        int baseX = 0;
        int baseY = 0;

        int rightPositionX = 4;
        int xSpan = 4;
        int ySpan = 4;

        int baseYdown = 50;

        int yesNoButtonHeight = 200;
        int yesNoButtonWidth = 200;
        String colorStyle = "-fx-background-color:" + config.getPrimaryColor() + "; -fx-alignment: center;";

        int countInRow = 2;

        // The head of the queue is the current question; selectParameter removes it after an
        // answer.
        ProgramParameter parameter = availableProgramParameters.get(0);
        String name = parameter.getName();

        if (config.isAudioEnabled()) {
            // Only temperature and softener have a spoken prompt; names are compared
            // case-insensitively.
            if (name.toLowerCase().equals("temperature")) {
                mediaPlayer = AudioUtils
                        .playSound("/audio/" + config.getSelectedLanguage().getLangCode() + "/chooseTemperature.mp3");
            } else if (name.toLowerCase().equals("softener")) {
                mediaPlayer = AudioUtils
                        .playSound("/audio/" + config.getSelectedLanguage().getLangCode() + "/softenerQuestion.mp3");
            }
        }

        titleLabel_textProperty.setValue(StringsUtils.getTranslatedString(strings, parameter.getTitle()));
        subtitleLabel_textProperty.setValue(StringsUtils.getTranslatedString(strings, parameter.getSubtitle()));

        // For the softener the subtitle is moved down by 50 to make room for the extra price line,
        // and back for any other question. Only SMALL and LARGE washers get a price.
        subtitle_label.setTranslateY(0);
        // The price line is appended only for the softener and only for the SMALL and LARGE sizes;
        // other sizes keep just the translated subtitle.
        if (name.toLowerCase().equals("softener")) {

            subtitle_label.setTranslateY(50);
            if (config.getSelectedWasherSize().equals(Config.WASHER_SIZE.SMALL)) {
                subtitleLabel_textProperty.set(
                        subtitleLabel_textProperty.get() + "\n" + StringsUtils.getTranslatedString(strings, "Price") + ": "
                                + decimalFormat.format(config.getSmallSoftenerPrice()) + " " + config.getCurrency());
            } else if (config.getSelectedWasherSize().equals(Config.WASHER_SIZE.LARGE)) {
                subtitleLabel_textProperty.set(
                        subtitleLabel_textProperty.get() + "\n" + StringsUtils.getTranslatedString(strings, "Price") + ": "
                                + decimalFormat.format(config.getLargeSoftenerPrice()) + " " + config.getCurrency());
            }
        }


        // Collects this parameter's options across all still-possible programs. The TreeSet
        // compares by value, so duplicates collapse and the result is sorted by value. For
        // example, values 40, 60, 40 become [40, 60].
        List<ProgramOption> possibleOptionsOfAParameterForAvailableWashingPrograms = availableWashingPrograms.stream()
                .flatMap(program -> program.getParameters().stream())
                .filter(param -> param.getName().equals(name))
                .collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(ProgramOption::getValue))),
                        ArrayList::new));


        // When every remaining program shares one value there is nothing to ask. It is selected
        // directly, which records it and moves on to the next question recursively.
        if (possibleOptionsOfAParameterForAvailableWashingPrograms.size() < 2) {
            selectParameter(name, possibleOptionsOfAParameterForAvailableWashingPrograms.get(0).getValue());
            return;
        }

        // Sorting by value puts "no" before "yes", so a plain yes/no pair is flipped to show "yes"
        // first.
        if (possibleOptionsOfAParameterForAvailableWashingPrograms.size() == countInRow && possibleOptionsOfAParameterForAvailableWashingPrograms
                .get(0).getValue().equals("no") && possibleOptionsOfAParameterForAvailableWashingPrograms.get(1).getValue().equals("yes")) {
            // show "yes" before "no"
            Collections.reverse(possibleOptionsOfAParameterForAvailableWashingPrograms);
        }

        // Two buttons per row. For example, 3 options give ceil(3 / 2.0) = 2 rows, so baseY starts
        // at 3 below. With more than three rows, baseY stays 0.
        int numberOfRows = (int) Math.ceil(possibleOptionsOfAParameterForAvailableWashingPrograms.size() / (double) countInRow);

        if (numberOfRows <= 1) {
            baseY = 5;
        } else if (numberOfRows <= 2) {
            baseY = 3;
        } else if (numberOfRows <= 3) {
            baseY = 1;
        }

        int i = 1;

        if (possibleOptionsOfAParameterForAvailableWashingPrograms.size() < countInRow) {

            yesNoButtonHeight = 304;
            yesNoButtonWidth = 328;

            ySpan = 6;
            xSpan = 5;

            baseY = 4;  //center vertical

            if (possibleOptionsOfAParameterForAvailableWashingPrograms.size() == 2) {
                baseX = 1;
                rightPositionX = 1;
            } else if (possibleOptionsOfAParameterForAvailableWashingPrograms.size() == 1) {
                baseX = 4;
                rightPositionX = 4;
            }

        } else if (possibleOptionsOfAParameterForAvailableWashingPrograms.size() < (countInRow * 2)) {
            baseX = 1;
            rightPositionX = 1;
            yesNoButtonHeight = 304;
            yesNoButtonWidth = 328;

            ySpan = 4;
            xSpan = 5;

            baseYdown = 50;

        } else {
            // Four or more options keep the default 200x200 buttons spanning 4 by 4 cells.
            baseX = 1;
            rightPositionX = 1;
        }

        for (ProgramOption option : possibleOptionsOfAParameterForAvailableWashingPrograms) {

            if (i != 1) {
                // Every countInRow buttons the loop moves down by one button height plus a
                // one-cell gap and returns to the row's left column.
                if ((((i - 1) % countInRow) == 0)) { //new row, reset x
                    baseY = baseY + ySpan + 1;
                    baseX = rightPositionX;
                }
            }

            String optionNameId = option.getValue();

            Label optionName = new Label(getStringForProgramOption(name, optionNameId));

            BorderPane title = new BorderPane();
            title.setTop(optionName);


            JFXButton button = new JFXButton();
            button.setPadding(zeroInsets);

            button.setText(getStringForProgramOption(name, optionNameId));
            button.setPrefHeight(yesNoButtonHeight);
            button.setPrefWidth(yesNoButtonWidth);
            button.setFont(new Font(
                    FontUtils.findFontSizeThatCanFit(yesNoButtonFont, button.getText(), (int) button.getPrefWidth())));

            button.setOnAction((action) -> {
                handleOptionSelection(action);
            });

            // The id carries the parameter name and option value for handleOptionSelection.
            // Splitting on "_" works only if neither contains an underscore.
            button.setId("parameter_" + parameterIndex + "_" + name + "_" + optionNameId);

            button.setStyle(colorStyle);

            GridPane.setColumnSpan(button, xSpan);
            GridPane.setRowSpan(button, ySpan);
            GridPane.setHalignment(button, HPos.RIGHT);
            GridPane.setValignment(button, VPos.CENTER);

            innerGridPane.add(button, baseX, baseY);
            innerGridPane.setGridLinesVisible(false);

            // Advances past this button's span plus one spacer column.
            baseX = baseX + xSpan + 1;
            i++;
        }

    }

    public void handleOptionSelection(Event event) {
        JFXButton clickedButton = ((JFXButton) event.getSource());
        // Parts 2 and 3 of "parameter_<index>_<name>_<value>" are the name and value.
        String[] split = clickedButton.getId().split("_");
        selectParameter(split[2], split[3]);

    }

    public void selectParameter(String paramName, String optionName) {

        // Insertion order is kept, but filtering treats every answer alike, so the order of keys
        // does not change the result.
        config.getSelectedParameters().put(paramName, optionName);

        availableProgramParameters.remove(0);

        // All previous option buttons are cleared before the next question fills the grid.
        innerGridPane.getChildren().removeAll(innerGridPane.getChildren());

        setupParameter(0);

    }

    private void finishParameterSelection() {

        // The program must be stored before switching, so the SMS scene reads the final choice.
        config.setSelectedWashingProgram(getWashingProgramFromParameters());

        if (config.isAudioEnabled()) {
            AudioUtils.stopPlayback(mediaPlayer);
        }

        switchToSendSMSScene(config);
    }

    private WashingProgram getWashingProgramFromParameters() {

        // Returns the first program, in config order, that matches every answer; any ties are
        // settled by list position.
        return getAvailableWashingPrograms().get(0);
    }

    /**
     * Starts from every program and, for each answered parameter, removes each program that has no
     * option with that name and the chosen value. For example, with temperature=40, a program
     * offering only 60 is dropped, while programs without a temperature option are dropped too.
     */
    private List<WashingProgram> getAvailableWashingPrograms() {

        LinkedHashMap<String, String> selectedParameters = config.getSelectedParameters();


        ArrayList<WashingProgram> result = new ArrayList<>(allWashingPrograms);
        for (String key : selectedParameters.keySet()) {

            for (int i = 0; i < allWashingPrograms.size(); i++) {
                WashingProgram wp = allWashingPrograms.get(i);

                if (wp.getParameters().stream().noneMatch(
                        programOption -> (programOption.getName().equals(key) && programOption.getValue().equals(selectedParameters.get(key))))) {
                    // Removal is by id, so every copy in the result with the same id goes
                    // together.
                    result.removeIf(wp1 -> wp1.getId().equals(wp.getId()));
                }
            }

        }

        return result;
    }

    /***** FXML Handlers ****/



    @FXML
    public void backButton_mouseClicked(Event event) {
        // Stops any spoken prompt before leaving so it does not keep playing on the washer
        // selection scene.
        if (config.isAudioEnabled()) {
            AudioUtils.stopPlayback(mediaPlayer);
        }
        switchToWasherSelectionScene(config);
    }

    /**
     * Touch input is routed to the same handler as a mouse click.
     */
    @FXML
    public void backButton_touchPressed(Event event) { backButton_mouseClicked(event); }

}
