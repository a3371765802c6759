/*
 * Drives the drying-temperature screen. It offers three buttons, for low, medium and high
 * temperature, each showing a translated caption, a temperature text from config and an icon.
 * `initialize` binds the heading and back-button text to string properties. `setupStrings` fills
 * those properties with translations and refits the heading font whenever its text changes.
 * `setupConfig` starts the spoken prompt, styles the controls and builds the buttons. Choosing a
 * temperature stores it on the config's selected drying program, stops the prompt and moves on to
 * payment. Back stops the prompt and returns to program selection.
 */
package cz.jalsanex.damePradlo.scenes.temperatureSelection;

import com.jfoenix.controls.JFXButton;

import cz.jalsanex.damePradlo.models.DryingProgram;
import cz.jalsanex.damePradlo.models.DryingProgramTemperatures;
import cz.jalsanex.damePradlo.scenes.Controller;
import cz.jalsanex.damePradlo.utils.AudioUtils;
import cz.jalsanex.damePradlo.utils.FontUtils;
import cz.jalsanex.damePradlo.utils.ResourceUtils;
import cz.jalsanex.damePradlo.utils.StringsUtils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.media.AudioClip;
import javafx.scene.text.Font;

public class TemperatureSelectionController extends Controller implements Initializable {

  /**
   * Holders for the button and heading text; once bound in initialize, setting these values
   * updates the controls.
   */
  private StringProperty backButton_textProperty = new SimpleStringProperty("");
  private StringProperty chooseTemperatureLabel_textProperty = new SimpleStringProperty("");

  @FXML
  public JFXButton backButton;
  @FXML
  public GridPane gridPane;
  @FXML
  public GridPane innerGridPane;
  @FXML
  public ImageView logoImageView;
  @FXML
  public Label chooseTemperature_label;

  private String selectionButtonStyle;

  private AudioClip mediaPlayer;

  public void initialize(URL location, ResourceBundle resources) {
    backButton.textProperty().bindBidirectional(backButton_textProperty);
    chooseTemperature_label.textProperty().bindBidirectional(chooseTemperatureLabel_textProperty);
  }

  @Override
  public void setupStrings() {
    super.setupStrings();

    //HEADING
    chooseTemperature_label.setPadding(zeroInsets);
    // Heading width follows the screen with a 20 px allowance, e.g. a screen width of 800 gives a
    // 780 px label.
    chooseTemperature_label.setPrefWidth(config.getScreenWidth().intValue() - 20);

    // Registered before the heading text is set below, so setting the translated heading fires
    // this listener and fits the font to the new text and width.
    chooseTemperature_label.textProperty().addListener((observable, oldValue, newValue) -> {
      chooseTemperature_label.setFont(new Font(FontUtils.findFontSizeThatCanFit(sceneTitleFont, newValue, (int)chooseTemperature_label.getPrefWidth())));
    });
    //BACK BUTTON
    backButton.setFont(backButtonFont);
    backButton.setWrapText(true);

    backButton_textProperty.setValue(StringsUtils.getTranslatedString(strings, "Back"));
    chooseTemperatureLabel_textProperty.setValue(StringsUtils.getTranslatedString(strings, "Choose Temperature"));

  }

  @Override
  public void setupConfig() {
    if (config.isAudioEnabled()) {
      // The clip is stored only when audio is enabled; the stop calls later are guarded by the
      // same check.
      mediaPlayer = AudioUtils
          .playSound("/audio/" + config.getSelectedLanguage().getLangCode() + "/chooseDryingTemperature.mp3");
    }
    backButton.setStyle("-fx-background-color:" + config.getPrimaryColor() + "; -fx-alignment: center;");

    //setup logo
    logoImageView.setImage(logoImage);

    //setup programs
    selectionButtonStyle = "-fx-background-color:" + config.getPrimaryColor() + "; -fx-alignment: center;";

    // Runs only after selectionButtonStyle is assigned above, because createTemperatureButton and
    // setupPrograms both apply that style.
    setupPrograms();
  }

  /**
   * Create buttons for selecting the drying temperature, using the temperatures from config
   */
  public void setupPrograms() {

    // The configured low/medium/high values are passed through translation as keys, just like the
    // captions.
    DryingProgramTemperatures temperatures = config.getPrograms().getDrying().getTemperatures();

    // LOW Button
    JFXButton lowBtn = createTemperatureButton(
        StringsUtils.getTranslatedString(strings, "Low (temperature)"),
        StringsUtils.getTranslatedString(strings, temperatures.getLow()),
        "/images/tempLow.png"
    );
    lowBtn.setPrefHeight(231);
    lowBtn.setPrefWidth(250);
    // The font is fitted after the 250 x 231 preferred size is set, so it is sized for that box.
    lowBtn.setFont(FontUtils.getFontThatCanFit(yesNoButtonFont, lowBtn));
    lowBtn.setStyle(selectionButtonStyle);
    // Each button passes a fixed enum constant; the handler does not read the button itself.
    lowBtn.setOnAction(e-> handleProgramSelection(DryingProgram.DRYING_TEMP.LOW));

    // MEDIUM Button
    JFXButton mediumBtn = createTemperatureButton(
        StringsUtils.getTranslatedString(strings, "Medium (temperature)"),
        StringsUtils.getTranslatedString(strings, temperatures.getMedium()),
        "/images/tempMedium.png"
    );
    mediumBtn.setPrefHeight(231);
    mediumBtn.setPrefWidth(250);
    mediumBtn.setFont(FontUtils.getFontThatCanFit(yesNoButtonFont, mediumBtn));
    mediumBtn.setStyle(selectionButtonStyle);
    mediumBtn.setOnAction(e-> handleProgramSelection(DryingProgram.DRYING_TEMP.MEDIUM));

    // HIGH Button
    JFXButton highBtn = createTemperatureButton(
        StringsUtils.getTranslatedString(strings, "High (temperature)"),
        StringsUtils.getTranslatedString(strings, temperatures.getHigh()),
        "/images/tempHigh.png"
    );
    highBtn.setPrefHeight(231);
    highBtn.setPrefWidth(250);
    highBtn.setFont(FontUtils.getFontThatCanFit(yesNoButtonFont, highBtn));
    highBtn.setStyle(selectionButtonStyle);
    highBtn.setOnAction(e-> handleProgramSelection(DryingProgram.DRYING_TEMP.HIGH));

    // Shift the buttons down and indent them from the left
    lowBtn.setTranslateY(100);
    mediumBtn.setTranslateY(100);
    highBtn.setTranslateY(100);
    // A uniform 80 px left margin, with no top, right or bottom margin.
    Insets margin = new Insets(0, 0, 0, 80);

    final int halfGrid = 3;
    gridPane.add(lowBtn, 0, halfGrid);
    gridPane.add(mediumBtn, 2, halfGrid);
    // Low goes at column 0 and medium at column 2, both on row 3. High goes at column 1 on row 5.
    // With 2x2 spans, low covers columns 0-1 and medium columns 2-3, so high, covering columns
    // 1-2, sits centred below them.
    gridPane.add(highBtn, 1, halfGrid+2);

    GridPane.setRowSpan(lowBtn, 2);
    GridPane.setColumnSpan(lowBtn, 2);
    GridPane.setRowSpan(mediumBtn, 2);
    GridPane.setColumnSpan(mediumBtn, 2);
    GridPane.setRowSpan(highBtn, 2);
    GridPane.setColumnSpan(highBtn, 2);
    GridPane.setMargin(lowBtn, margin);
    GridPane.setMargin(mediumBtn, margin);
    GridPane.setMargin(highBtn, margin);


    gridPane.setGridLinesVisible(false);

  }

  /**
   * Builds a button whose graphic is a BorderPane. The caption sits on top, the temperature text
   * in the centre, and the icon on the right.
   */
  public JFXButton createTemperatureButton(String temperatureLabel, String temperatureText, String imageResource) {
    BorderPane borderPane = new BorderPane();
    Label header = new Label();
    Label center = new Label(temperatureText);

    header.setText(temperatureLabel);
    header.setPrefWidth(250);
    // The header font starts at size 40 and is fitted to the 250 px width. The center label then
    // reuses that font, so both lines match.
    header.setFont(FontUtils.getFontThatCanFit(new Font(40), header));
    center.setPrefWidth(250);
    center.setFont(header.getFont()); // Same as header
    borderPane.setTop(header);
    borderPane.setCenter(center);


    ImageView tempImage = new ImageView();
    // Icons are scaled to 150 px tall, and their width follows from the image's aspect ratio.
    tempImage.setFitHeight(150);
    tempImage.setPreserveRatio(true);
    // The resource is resolved using the development flag, then turned into a URL string for
    // Image.
    tempImage.setImage(new Image(ResourceUtils.resolveResourceAsURL(imageResource, config.isDevelopment()).toExternalForm()));
    borderPane.setRight(tempImage);

    JFXButton result = new JFXButton();
    result.setGraphic(borderPane);
    result.setStyle(selectionButtonStyle);

    return result;
  }

  //
  // Handler for the temperature buttons
  //
  public void handleProgramSelection(DryingProgram.DRYING_TEMP temp) {

    // The program object from config is changed in place and then set back, so only its
    // temperature changes.
    DryingProgram dryingProgram = config.getSelectedDryingProgram();
    dryingProgram.setTemperature(temp);
    config.setSelectedDryingProgram(dryingProgram);
    if (config.isAudioEnabled()) {
      AudioUtils.stopPlayback(mediaPlayer);
    }
    // The scene switch comes after the prompt is stopped.
    switchToPaymentScene(config);
  }

  /**
   * BACK BUTTON
   */
  @FXML
  public void backButton_mouseClicked(Event event) {
    if (config.isAudioEnabled()) {
      AudioUtils.stopPlayback(mediaPlayer);
    }
    // Same audio stop as for a selection, then the previous screen is shown.
    switchToProgramSelectionScene(config);
  }

  @FXML
  public void backButton_touchPressed(Event event) {
    // Touch input reuses the mouse handler, so both inputs behave the same.
    backButton_mouseClicked(event);
  }
}
