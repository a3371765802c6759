/*
 * Drives the kiosk screen where the user picks a small or large washer, either for washing or for
 * disinfection. `initialize` binds the text of the FXML controls and of four code-built labels to
 * private string properties. `setupStrings` fills those properties with translated text, fits font
 * sizes to fixed widths and adds background rectangles to the grid. `setupConfig` starts the intro
 * sound, gives each choice button a name-and-price graphic, disables the buttons and shows red
 * busy labels for unavailable machines, and places icon rows in the grid. Every UI step is gated
 * by `smallWasherEnabled` or `largeWasherEnabled`, and each selection handler records the washer
 * size and service in the shared `config` before switching scenes.
 */
package cz.jalsanex.damePradlo.scenes.washerSelection;

import com.jfoenix.controls.JFXButton;

import cz.jalsanex.damePradlo.models.Config;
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
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.media.AudioClip;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;

/**
 * Fields such as `config`, `strings`, the enabled flags, the fonts, `decimalFormat` and
 * `logoImage` are not declared here and come from `Controller`. All layout work therefore depends
 * on what the superclass has loaded.
 */
public class WasherSelectionController extends Controller implements Initializable {

    /**
     * Injected by `FXMLLoader` by field name, so these names must match the `fx:id` values in the
     * FXML. They are non-null only once injection has run, just before `initialize`.
     */
    @FXML public JFXButton backButton;
    @FXML public ImageView logoImageView;
    @FXML public Label chooseWasher_label;
    @FXML public JFXButton smallWasher_button;
    @FXML public JFXButton largeWasher_button;
    @FXML public JFXButton smallWasherDesinfection_button;
    @FXML public JFXButton largeWasherDesinfection_button;
    @FXML public GridPane gridPane;
    /**
     * Two busy labels per washer, one for the washing button and one for the disinfection button.
     * Both are shown or hidden together in `setupConfig`.
     */
    @FXML public Label smallWasherOccupied1_label;
    @FXML public Label smallWasherOccupied2_label;
    @FXML public Label largeWasherOccupied1_label;
    @FXML public Label largeWasherOccupied2_label;
    /**
     * These four labels are not in the FXML. They exist from construction, get their width and
     * font in `setupStrings`, and are only placed into the grid, inside HBoxes, by `setupConfig`.
     */
    private Label smallWasherName_label = new Label();
    private Label smallWasherVolume_label = new Label();
    private Label largeWasherName_label = new Label();
    private Label largeWasherVolume_label = new Label();
    /**
     * Every property starts as an empty string. The properties for a disabled washer stay empty,
     * because `setupStrings` skips them.
     */
    private StringProperty backButton_textProperty = new SimpleStringProperty("");
    private StringProperty chooseWasher_textProperty = new SimpleStringProperty("");
    private StringProperty smallWasher_textProperty = new SimpleStringProperty("");
    private StringProperty largeWasher_textProperty = new SimpleStringProperty("");
    private StringProperty smallWasherDesinfection_textProperty = new SimpleStringProperty("");
    private StringProperty largeWasherDesinfection_textProperty = new SimpleStringProperty("");
    private StringProperty smallWasherName_textProperty = new SimpleStringProperty("");
    private StringProperty smallWasherVolume_textProperty = new SimpleStringProperty("");
    private StringProperty largeWasherName_textProperty = new SimpleStringProperty("");
    private StringProperty largeWasherVolume_textProperty = new SimpleStringProperty("");
    /**
     * Assigned only when audio is enabled, so it stays null otherwise. Each handler stops it under
     * the same `isAudioEnabled` check before leaving the scene.
     */
    private AudioClip mediaPlayer;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // `bindBidirectional` first copies the property's value into the control. Each control's
        // text therefore becomes "" here, then follows the property from then on.
        backButton.textProperty().bindBidirectional(backButton_textProperty);
        chooseWasher_label.textProperty().bindBidirectional(chooseWasher_textProperty);
        smallWasher_button.textProperty().bindBidirectional(smallWasher_textProperty);
        largeWasher_button.textProperty().bindBidirectional(largeWasher_textProperty);
        smallWasherDesinfection_button.textProperty().bindBidirectional(smallWasherDesinfection_textProperty);
        largeWasherDesinfection_button.textProperty().bindBidirectional(largeWasherDesinfection_textProperty);
        // The code-built labels are bound even when their washer is disabled. The binding costs
        // nothing, and their text simply stays empty.
        smallWasherName_label.textProperty().bindBidirectional(smallWasherName_textProperty);
        smallWasherVolume_label.textProperty().bindBidirectional(smallWasherVolume_textProperty);
        largeWasherName_label.textProperty().bindBidirectional(largeWasherName_textProperty);
        largeWasherVolume_label.textProperty().bindBidirectional(largeWasherVolume_textProperty);
    }

    @Override
    public void setupStrings() {
        super.setupStrings();

        backButton_textProperty.setValue(StringsUtils.getTranslatedString(strings, "Back"));
        chooseWasher_textProperty.setValue(StringsUtils.getTranslatedString(strings, "Choose Washer"));
        // A disabled washer keeps empty name and volume properties, and its labels are never added
        // to the grid by `setupConfig`.
        if(smallWasherEnabled) smallWasherName_textProperty.setValue(StringsUtils.getTranslatedString(strings, "Small Washer"));
        if(largeWasherEnabled) largeWasherName_textProperty.setValue(StringsUtils.getTranslatedString(strings, "Large Washer"));
        // The number and unit are joined with a plain space. For example, volume 8 with unit "kg"
        // gives "8 kg".
        if(smallWasherEnabled) smallWasherVolume_textProperty.setValue(config.getSmallWasherVolume() + " " + config.getVolumeUnit());
        if(largeWasherEnabled) largeWasherVolume_textProperty.setValue(config.getLargeWasherVolume() + " " + config.getVolumeUnit());

        // The title keeps a 20-pixel margin within the screen width. For example, a screen width
        // of 1080 gives a label width of 1060.
        int newChooseWasherLabelWidth = config.getScreenWidth() - 20;
        chooseWasher_label.setPrefWidth(newChooseWasherLabelWidth);
        // The preferred width must be set on the line above before this reads it. Unset,
        // `getPrefWidth` returns `USE_COMPUTED_SIZE` (-1), which would be passed as the width. The
        // returned size replaces the label's font, with `sceneTitleFont` as the base passed in.
        int chooseWasherFontSize = FontUtils.findFontSizeThatCanFit(sceneTitleFont, chooseWasher_textProperty.get(), (int)chooseWasher_label.getPrefWidth());
        chooseWasher_label.setFont(new Font(chooseWasherFontSize));

        backButton.setFont(backButtonFont);

        // Each name and volume label is fixed at 328 pixels, the same width as the choice buttons.
        // The width is set before the font is fitted to it, using `backButtonFont` as the base.
        if(smallWasherEnabled) smallWasherName_label.setPrefWidth(328);
        if(smallWasherEnabled) smallWasherName_label.setFont(new Font(FontUtils.findFontSizeThatCanFit(backButtonFont, smallWasherName_textProperty.get(), (int)smallWasherName_label.getPrefWidth())));
        if(largeWasherEnabled) largeWasherName_label.setPrefWidth(328);
        if(largeWasherEnabled) largeWasherName_label.setFont(new Font(FontUtils.findFontSizeThatCanFit(backButtonFont, largeWasherName_textProperty.get(), (int)largeWasherName_label.getPrefWidth())));
        if(smallWasherEnabled) smallWasherVolume_label.setPrefWidth(328);
        if(smallWasherEnabled) smallWasherVolume_label.setFont(new Font(FontUtils.findFontSizeThatCanFit(backButtonFont, smallWasherVolume_textProperty.get(), (int)smallWasherVolume_label.getPrefWidth())));
        if(largeWasherEnabled) largeWasherVolume_label.setPrefWidth(328);
        if(largeWasherEnabled) largeWasherVolume_label.setFont(new Font(FontUtils.findFontSizeThatCanFit(backButtonFont, largeWasherVolume_textProperty.get(), (int)largeWasherVolume_label.getPrefWidth())));

        // Wrapping lets a long translated "Back" text break onto several lines instead of being
        // clipped.
        backButton.setWrapText(true);

        // The rectangle is drawn behind each washer's column group. It is 380 by 900 pixels,
        // filled with a fixed web colour given as a hex string.
        if(smallWasherEnabled){
            Rectangle smallWasherBackgroundRectangle = new Rectangle();
            smallWasherBackgroundRectangle.setWidth(380);
            smallWasherBackgroundRectangle.setHeight(900);
            smallWasherBackgroundRectangle.setFill(Paint.valueOf("a1ebfe"));
            // In JavaFX a higher `viewOrder` is drawn further back. At 100 this stays behind the
            // buttons (50) and the busy labels (1).
            smallWasherBackgroundRectangle.setViewOrder(100);
            // The rectangle starts at column 0, row 4 and spans 2 columns and 5 rows, so it covers
            // rows 4 to 8 of the small washer's half.
            gridPane.add(smallWasherBackgroundRectangle, 0, 4);
            gridPane.setColumnSpan(smallWasherBackgroundRectangle, 2);
            gridPane.setRowSpan(smallWasherBackgroundRectangle, 5);
        }

        if(largeWasherEnabled) {
            Rectangle largeWasherBackgroundRectangle = new Rectangle();
            largeWasherBackgroundRectangle.setWidth(380);
            largeWasherBackgroundRectangle.setHeight(900);
            largeWasherBackgroundRectangle.setFill(Paint.valueOf("a1ebfe"));
            largeWasherBackgroundRectangle.setViewOrder(100);
            // Same as the small washer, but in columns 2 and 3. The 20-pixel left margin separates
            // the two background blocks.
            gridPane.add(largeWasherBackgroundRectangle, 2, 4);
            gridPane.setColumnSpan(largeWasherBackgroundRectangle, 2);
            gridPane.setRowSpan(largeWasherBackgroundRectangle, 5);
            gridPane.setMargin(largeWasherBackgroundRectangle, new Insets(0,0,0,20));
        }
    }

    @Override
    public void setupConfig() {
        // The clip path depends on the selected language code, for example "/audio/" + code +
        // "/washerSelectionIntro.mp3". The returned clip is kept so the handlers can stop it.
        if(config.isAudioEnabled()) mediaPlayer = AudioUtils.playSound("/audio/" + config.getSelectedLanguage().getLangCode() + "/washerSelectionIntro.mp3");

        // The buttons share the 328-pixel width used by the labels, so each button lines up with
        // its name and volume row.
        if(smallWasherEnabled) smallWasher_button.setPrefWidth(328);
        if(smallWasherEnabled) smallWasherDesinfection_button.setPrefWidth(328);
        if(largeWasherEnabled) largeWasher_button.setPrefWidth(328);
        if(largeWasherEnabled) largeWasherDesinfection_button.setPrefWidth(328);

        // The button's look comes from this graphic: the name at the top and the price at the
        // bottom of a `BorderPane`. The button's own text is bound to a property that
        // `setupStrings` leaves empty.
        if(smallWasherEnabled){
            BorderPane smallWasherBorderPane = new BorderPane();

            Label smallWasherName = new Label();
            smallWasherName.setPrefWidth(328);
            smallWasherName.setText(StringsUtils.getTranslatedString(strings, "Small Washer Washing"));
            // The text is set before fitting, because the fitting call reads it back through
            // `getText`. `yesNoButtonFont` is the base passed in for all the button graphics.
            smallWasherName.setFont(new Font(FontUtils.findFontSizeThatCanFit(yesNoButtonFont, smallWasherName.getText(), (int)smallWasherName.getPrefWidth())));
            smallWasherName.setWrapText(true);
            // `-fx-text-alignment` centres wrapped lines relative to each other. `-fx-alignment`
            // centres the text block within the 328-pixel label.
            smallWasherName.setStyle("-fx-text-alignment: center; -fx-alignment: center;");

            Label smallWasherPrice = new Label();
            smallWasherPrice.setPrefWidth(328);
            // The non-breaking space keeps the amount and the currency together on one line when
            // the label wraps.
            smallWasherPrice.setText(decimalFormat.format(config.getSmallWasherPrice()) + "\u00A0" + config.getCurrency());
            smallWasherPrice.setFont(new Font(FontUtils.findFontSizeThatCanFit(yesNoButtonFont, smallWasherPrice.getText(), (int)smallWasherPrice.getPrefWidth())));
            smallWasherPrice.setWrapText(true);
            smallWasherPrice.setStyle("-fx-text-alignment: center; -fx-alignment: center;");

            smallWasherBorderPane.setTop(smallWasherName);
            smallWasherBorderPane.setBottom(smallWasherPrice);

            // 30 pixels above the name, and 20 above and below the price, set the spacing inside
            // the button.
            BorderPane.setMargin(smallWasherName, new Insets(30,0,0,0));
            BorderPane.setMargin(smallWasherPrice, new Insets(20,0,20,0));

            smallWasher_button.setGraphic(smallWasherBorderPane);
        }

        if(largeWasherEnabled) {
            BorderPane largeWasherBorderPane = new BorderPane();

            Label largeWasherName = new Label();
            largeWasherName.setPrefWidth(328);
            largeWasherName.setText(StringsUtils.getTranslatedString(strings, "Large Washer Washing"));
            largeWasherName.setFont(new Font(FontUtils.findFontSizeThatCanFit(yesNoButtonFont, largeWasherName.getText(), (int)largeWasherName.getPrefWidth())));
            largeWasherName.setWrapText(true);
            largeWasherName.setStyle("-fx-text-alignment: center; -fx-alignment: center;");

            Label largeWasherPrice = new Label();
            largeWasherPrice.setPrefWidth(328);
            largeWasherPrice.setText(decimalFormat.format(config.getLargeWasherPrice()) + "\u00A0" + config.getCurrency());
            largeWasherPrice.setFont(new Font(FontUtils.findFontSizeThatCanFit(yesNoButtonFont, largeWasherPrice.getText(), (int)largeWasherPrice.getPrefWidth())));
            largeWasherPrice.setWrapText(true);
            largeWasherPrice.setStyle("-fx-text-alignment: center; -fx-alignment: center;");

            largeWasherBorderPane.setTop(largeWasherName);
            largeWasherBorderPane.setBottom(largeWasherPrice);

            BorderPane.setMargin(largeWasherName, new Insets(30,0,0,0));
            BorderPane.setMargin(largeWasherPrice, new Insets(20,0,20,0));

            largeWasher_button.setGraphic(largeWasherBorderPane);
        }

        // The disinfection buttons repeat the washing button layout, with a "Cleaning" title in
        // place of the washing title.
        if(smallWasherEnabled) {
            BorderPane smallWasherDesinfectionBorderPane = new BorderPane();

            Label smallWasherDesinfectionLabel = new Label();
            smallWasherDesinfectionLabel.setPrefWidth(328);
            smallWasherDesinfectionLabel.setText(StringsUtils.getTranslatedString(strings, "Small Washer Cleaning"));
            smallWasherDesinfectionLabel.setFont(new Font(FontUtils.findFontSizeThatCanFit(yesNoButtonFont, smallWasherDesinfectionLabel.getText(), (int)smallWasherDesinfectionLabel.getPrefWidth())));
            smallWasherDesinfectionLabel.setWrapText(true);
            smallWasherDesinfectionLabel.setStyle("-fx-text-alignment: center; -fx-alignment: center;");

            Label smallWasherDesinfectionPriceLabel = new Label();
            smallWasherDesinfectionPriceLabel.setPrefWidth(328);
            // Both disinfection buttons use the single `getDesinfectionPrice` value. Only the
            // washing buttons have size-specific prices.
            smallWasherDesinfectionPriceLabel.setText(decimalFormat.format(config.getDesinfectionPrice()) + "\u00A0" + config.getCurrency());
            smallWasherDesinfectionPriceLabel.setFont(new Font(FontUtils.findFontSizeThatCanFit(yesNoButtonFont, smallWasherDesinfectionPriceLabel.getText(), (int)smallWasherDesinfectionPriceLabel.getPrefWidth())));
            smallWasherDesinfectionPriceLabel.setWrapText(true);
            smallWasherDesinfectionPriceLabel.setStyle("-fx-text-alignment: center; -fx-alignment: center;");

            smallWasherDesinfectionBorderPane.setTop(smallWasherDesinfectionLabel);
            smallWasherDesinfectionBorderPane.setBottom(smallWasherDesinfectionPriceLabel);

            BorderPane.setMargin(smallWasherDesinfectionLabel, new Insets(30,0,0,0));
            BorderPane.setMargin(smallWasherDesinfectionPriceLabel, new Insets(20,0,20,0));

            smallWasherDesinfection_button.setGraphic(smallWasherDesinfectionBorderPane);
        }

        if(largeWasherEnabled) {
            BorderPane largeWasherDesinfectionBorderPane = new BorderPane();

            Label largeWasherDesinfectionLabel = new Label();
            largeWasherDesinfectionLabel.setPrefWidth(328);
            largeWasherDesinfectionLabel.setText(StringsUtils.getTranslatedString(strings, "Large Washer Cleaning"));
            largeWasherDesinfectionLabel.setFont(new Font(FontUtils.findFontSizeThatCanFit(yesNoButtonFont, largeWasherDesinfectionLabel.getText(), (int)largeWasherDesinfectionLabel.getPrefWidth())));
            largeWasherDesinfectionLabel.setWrapText(true);
            largeWasherDesinfectionLabel.setStyle("-fx-text-alignment: center; -fx-alignment: center;");

            Label largeWasherDesinfectionPriceLabel = new Label();
            largeWasherDesinfectionPriceLabel.setPrefWidth(328);
            largeWasherDesinfectionPriceLabel.setText(decimalFormat.format(config.getDesinfectionPrice()) + "\u00A0" + config.getCurrency());
            largeWasherDesinfectionPriceLabel.setFont(new Font(FontUtils.findFontSizeThatCanFit(yesNoButtonFont, largeWasherDesinfectionPriceLabel.getText(), (int)largeWasherDesinfectionPriceLabel.getPrefWidth())));
            largeWasherDesinfectionPriceLabel.setWrapText(true);
            largeWasherDesinfectionPriceLabel.setStyle("-fx-text-alignment: center; -fx-alignment: center;");

            largeWasherDesinfectionBorderPane.setTop(largeWasherDesinfectionLabel);
            largeWasherDesinfectionBorderPane.setBottom(largeWasherDesinfectionPriceLabel);

            BorderPane.setMargin(largeWasherDesinfectionLabel, new Insets(30,0,0,0));
            BorderPane.setMargin(largeWasherDesinfectionPriceLabel, new Insets(20,0,20,0));

            largeWasherDesinfection_button.setGraphic(largeWasherDesinfectionBorderPane);
        }

        // The primary colour from `config` is inserted directly into the CSS string and shared by
        // the back button and every choice button.
        String buttonsStyle = "-fx-background-color:" + config.getPrimaryColor() + "; -fx-alignment: center;";
        backButton.setStyle(buttonsStyle);

        // `viewOrder` 50 places the buttons above the background rectangle but below the busy
        // labels. Both buttons for a size are disabled whenever that machine's status reports it
        // is unavailable.
        if(smallWasherEnabled) {
            smallWasher_button.setStyle(buttonsStyle);
            smallWasher_button.setViewOrder(50);
            smallWasher_button.setDisable(!config.getSmallWasherStatus().isMachineAvailable());
            smallWasherDesinfection_button.setStyle(buttonsStyle);
            smallWasherDesinfection_button.setViewOrder(50);
            smallWasherDesinfection_button.setDisable(!config.getSmallWasherStatus().isMachineAvailable());
        }

        if(largeWasherEnabled) {
            largeWasher_button.setStyle(buttonsStyle);
            largeWasher_button.setViewOrder(50);
            largeWasher_button.setDisable(!config.getLargeWasherStatus().isMachineAvailable());
            largeWasherDesinfection_button.setStyle(buttonsStyle);
            largeWasherDesinfection_button.setViewOrder(50);
            largeWasherDesinfection_button.setDisable(!config.getLargeWasherStatus().isMachineAvailable());
        }

        logoImageView.setImage(logoImage);

        // These labels are already sized in `setupStrings`. Centring is applied here, before they
        // are placed into their HBoxes.
        if(smallWasherEnabled) smallWasherName_label.setStyle("-fx-text-alignment: center; -fx-alignment: center;");
        if(smallWasherEnabled) smallWasherVolume_label.setStyle("-fx-text-alignment: center; -fx-alignment: center;");
        if(largeWasherEnabled) largeWasherName_label.setStyle("-fx-text-alignment: center; -fx-alignment: center;");
        if(largeWasherEnabled) largeWasherVolume_label.setStyle("-fx-text-alignment: center; -fx-alignment: center;");

        // Each washer gets two icon rows: a laundry icon with the name label in grid row 3, and a
        // weight icon with the volume label in row 4. Separate `ImageView` and `Image` instances
        // are created because a node can have only one parent.
        if(smallWasherEnabled) {
            ImageView smallWasherImage1 = new ImageView();
            // Only the fit width is set to 64, so the image's height follows from its own
            // proportions.
            smallWasherImage1.setFitWidth(64);
            // Each ImageView gets its own Image loaded from the resource's URL. Where the resource
            // is resolved from depends on the development flag.
            smallWasherImage1.setImage(new Image(ResourceUtils.resolveResourceAsURL("/images/laundry.png", config.isDevelopment()).toExternalForm()));

            ImageView smallWasherImage2 = new ImageView();
            smallWasherImage2.setFitWidth(64);
            smallWasherImage2.setImage(new Image(ResourceUtils.resolveResourceAsURL("/images/weight.png", config.isDevelopment()).toExternalForm()));

            HBox smallWasherName_HBox = new HBox();
            // Adding `smallWasherName_label` here gives it its parent. Adding the same label to a
            // second parent would remove it from this HBox.
            smallWasherName_HBox.getChildren().addAll(smallWasherImage1, smallWasherName_label);
            smallWasherName_HBox.setPrefHeight(64);
            gridPane.add(smallWasherName_HBox, 0, 3);
            gridPane.setColumnSpan(smallWasherName_HBox, 2);
            // The row is pinned to the top-left of its 2-column span and inset 30 pixels from the
            // left edge.
            gridPane.setHalignment(smallWasherName_HBox, HPos.LEFT);
            gridPane.setValignment(smallWasherName_HBox, VPos.TOP);
            gridPane.setMargin(smallWasherName_HBox, new Insets(0,0,0,30));

            HBox smallWasherVolume_HBox = new HBox();
            smallWasherVolume_HBox.getChildren().addAll(smallWasherImage2, smallWasherVolume_label);
            smallWasherVolume_HBox.setPrefHeight(64);
            // Row 4 is also where the background rectangle starts. The HBox is drawn over it
            // because the rectangle's `viewOrder` is 100.
            gridPane.add(smallWasherVolume_HBox, 0, 4);
            gridPane.setColumnSpan(smallWasherVolume_HBox, 2);
            gridPane.setHalignment(smallWasherVolume_HBox, HPos.LEFT);
            gridPane.setValignment(smallWasherVolume_HBox, VPos.TOP);
            gridPane.setMargin(smallWasherVolume_HBox, new Insets(0,0,0,30));
        }

        // Same layout as the small washer, in columns 2 and 3. The left inset is 62 pixels instead
        // of 30.
        if(largeWasherEnabled) {
            ImageView largeWasherImage1 = new ImageView();
            largeWasherImage1.setFitWidth(64);
            largeWasherImage1.setImage(new Image(ResourceUtils.resolveResourceAsURL("/images/laundry.png", config.isDevelopment()).toExternalForm()));

            ImageView largeWasherImage2 = new ImageView();
            largeWasherImage2.setFitWidth(64);
            largeWasherImage2.setImage(new Image(ResourceUtils.resolveResourceAsURL("/images/weight.png", config.isDevelopment()).toExternalForm()));

            HBox largeWasherName_HBox = new HBox();
            largeWasherName_HBox.getChildren().addAll(largeWasherImage1, largeWasherName_label);
            largeWasherName_HBox.setPrefHeight(64);
            gridPane.add(largeWasherName_HBox, 2, 3);
            gridPane.setColumnSpan(largeWasherName_HBox, 2);
            gridPane.setHalignment(largeWasherName_HBox, HPos.LEFT);
            gridPane.setValignment(largeWasherName_HBox, VPos.TOP);
            gridPane.setMargin(largeWasherName_HBox, new Insets(0,0,0,62));

            HBox largeWasherVolume_HBox = new HBox();
            largeWasherVolume_HBox.getChildren().addAll(largeWasherImage2, largeWasherVolume_label);
            largeWasherVolume_HBox.setPrefHeight(64);
            gridPane.add(largeWasherVolume_HBox, 2, 4);
            gridPane.setColumnSpan(largeWasherVolume_HBox, 2);
            gridPane.setHalignment(largeWasherVolume_HBox, HPos.LEFT);
            gridPane.setValignment(largeWasherVolume_HBox, VPos.TOP);
            gridPane.setMargin(largeWasherVolume_HBox, new Insets(0,0,0,62));
        }

        // The busy labels get `viewOrder` 1, so they draw in front of the buttons (50) and the
        // rectangles (100).
        if(smallWasherEnabled) {
            smallWasherOccupied1_label.setViewOrder(1);
            smallWasherOccupied1_label.setText(StringsUtils.getTranslatedString(strings, "Machine is busy with power-up"));
            smallWasherOccupied1_label.setFont(yesNoButtonFont);
            smallWasherOccupied1_label.setTextFill(Paint.valueOf("red"));
            // Visibility uses the same status check as the button disabling. A busy label shows
            // exactly when its buttons are disabled.
            smallWasherOccupied1_label.setVisible(!config.getSmallWasherStatus().isMachineAvailable());
            smallWasherOccupied2_label.setViewOrder(1);
            smallWasherOccupied2_label.setText(StringsUtils.getTranslatedString(strings, "Machine is busy with power-up"));
            smallWasherOccupied2_label.setFont(yesNoButtonFont);
            smallWasherOccupied2_label.setTextFill(Paint.valueOf("red"));
            smallWasherOccupied2_label.setVisible(!config.getSmallWasherStatus().isMachineAvailable());
        }

        // The large washer's busy labels follow `getLargeWasherStatus`, independently of the small
        // washer.
        if(largeWasherEnabled) {
            largeWasherOccupied1_label.setViewOrder(1);
            largeWasherOccupied1_label.setText(StringsUtils.getTranslatedString(strings, "Machine is busy with power-up"));
            largeWasherOccupied1_label.setFont(yesNoButtonFont);
            largeWasherOccupied1_label.setTextFill(Paint.valueOf("red"));
            largeWasherOccupied1_label.setVisible(!config.getLargeWasherStatus().isMachineAvailable());
            largeWasherOccupied2_label.setViewOrder(1);
            largeWasherOccupied2_label.setText(StringsUtils.getTranslatedString(strings, "Machine is busy with power-up"));
            largeWasherOccupied2_label.setFont(yesNoButtonFont);
            largeWasherOccupied2_label.setTextFill(Paint.valueOf("red"));
            largeWasherOccupied2_label.setVisible(!config.getLargeWasherStatus().isMachineAvailable());
        }
    }

    @FXML
    public void backButton_mouseClicked(Event mouseEvent) {
        // The audio check mirrors the one in `setupConfig`, so `stopPlayback` is only called when
        // a clip was assigned.
        if(config.isAudioEnabled()) AudioUtils.stopPlayback(mediaPlayer);
        switchToServiceSelectionScene(config);
    }

    @FXML
    public void backButton_touchPressed(Event touchEvent) {
        backButton_mouseClicked(touchEvent);
    }

    @FXML
    public void selectedSmallWasher(){
        config.setSelectedWasherSize(Config.WASHER_SIZE.SMALL);
        config.setService(Config.SERVICE.WASHING);
        if(config.isAudioEnabled()) AudioUtils.stopPlayback(mediaPlayer);
        switchToParametersSelectionScene(config);
    }

    @FXML
    public void selectedLargeWasher(){
        config.setSelectedWasherSize(Config.WASHER_SIZE.LARGE);
        config.setService(Config.SERVICE.WASHING);
        if(config.isAudioEnabled()) AudioUtils.stopPlayback(mediaPlayer);
        switchToParametersSelectionScene(config);
    }

    @FXML
    public void selectedSmallWasherDesinfection(){
        config.setSelectedWasherSize(Config.WASHER_SIZE.SMALL);
        config.setService(Config.SERVICE.DESINFECTION);
        if(config.isAudioEnabled()) AudioUtils.stopPlayback(mediaPlayer);
        switchToDesinfectionInfoScene(config);
    }

    @FXML
    public void selectedLargeWasherDesinfection(){
        config.setSelectedWasherSize(Config.WASHER_SIZE.LARGE);
        config.setService(Config.SERVICE.DESINFECTION);
        if(config.isAudioEnabled()) AudioUtils.stopPlayback(mediaPlayer);
        switchToDesinfectionInfoScene(config);
    }
}
