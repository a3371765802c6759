/*
 * Builds a status screen showing each enabled washer and the dryer with their current state, and
 * lets the user change the dryer temperature. setupConfig reads the reset interval, styles the
 * back button, takes the relays controller from config and then builds the machine row in
 * setupMachineStatusView, logging any exception so a failure leaves the grid without that row
 * rather than stopping the scene. The row is filled once from the status objects held in config.
 * The temperature buttons call the relays controller, and a Ctrl+double-click on a washer image
 * sends a restart command through primusProtocolController.
 */
package cz.jalsanex.damePradlo.scenes.statusView;

import com.jfoenix.controls.JFXButton;

import cz.jalsanex.damePradlo.ExceptionHandler;
import cz.jalsanex.damePradlo.scenes.Controller;
import cz.jalsanex.damePradlo.utils.FontUtils;
import cz.jalsanex.damePradlo.utils.ResourceUtils;
import cz.jalsanex.damePradlo.utils.StringsUtils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

public class StatusViewController extends Controller implements Initializable {

    @FXML
    public JFXButton backButton;

    @FXML
    public ImageView statusView_logoImageView;

    @FXML
    public GridPane statusView_gridPane;
    /**
     * Bound to the back button text in initialize, so setupStrings sets the label through this
     * property.
     */
    private StringProperty backButton_textProperty = new SimpleStringProperty("");

    /**
     * Filled by setupMachineStatusView according to which washers are enabled; with neither
     * enabled, all of them stay null.
     */
    private String smallWasherImagePath;
    private Image smallWasherImage;
    private String largeWasherImagePath;
    private Image largeWasherImage;
    private String dryerImagePath;
    private Image dryerImage;


    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        backButton.textProperty().bindBidirectional(backButton_textProperty);
    }

    @Override
    public void setupStrings() {
        super.setupStrings();
        backButton.setFont(backButtonFont);
        backButton.setWrapText(true);
        backButton_textProperty.setValue(StringsUtils.getTranslatedString(strings, "Back"));
    }

    @Override
    public void setupConfig() {
         resetInterval = config.getResetTimes().getStatusView();
         String commonStyle = "-fx-background-color:" + config.getPrimaryColor() + "; -fx-alignment: center;";
        backButton.setStyle(commonStyle);
        
        // Assigned before the row is built; the temperature button handlers read this field each
        // time they are clicked.
        relaysController = config.getRelaysController();

        statusView_logoImageView.setImage(mainLogoImage);
        // Any exception while building the row is only logged, so the back button and logo still
        // work without the machine row.
        try { setupMachineStatusView();
        } catch (Exception e) {ExceptionHandler.logException(e); }
        
    }



    /**
     * Lays out one column per enabled washer plus a dryer column that is always present, then adds
     * them to the grid. Image folders depend on the enabled washers: with both,
     * /images/kiosk/<lang>/; with only the small one, the SD subfolder; with only the large one,
     * the LD subfolder.
     */
    private void setupMachineStatusView() {
        // Takes the part after the first underscore of the default language code; for example,
        // en_GB gives GB. A code with no underscore throws here, and the exception is caught in
        // setupConfig.
        String langCode = config.getDefaultLanguage().getCode().split("_")[1];
        int row = 4;


        // If neither washer is enabled, no branch runs, so dryerImage stays null and the dryer
        // column shows no picture.
        if(smallWasherEnabled && largeWasherEnabled) {
            smallWasherImagePath = "/images/kiosk/" + langCode + "/kiosk_small.jpg";
            smallWasherImage = new Image(ResourceUtils.resolveResourceAsURL(smallWasherImagePath , config.isDevelopment()).toExternalForm());
            largeWasherImagePath = "/images/kiosk/" + langCode + "/kiosk_large.jpg";
            largeWasherImage = new Image(ResourceUtils.resolveResourceAsURL(largeWasherImagePath , config.isDevelopment()).toExternalForm());
            dryerImagePath= "/images/kiosk/" + langCode + "/kiosk_dryer.jpg";
            dryerImage = new Image(ResourceUtils.resolveResourceAsURL(dryerImagePath , config.isDevelopment()).toExternalForm());
        }
        else if(smallWasherEnabled){
            smallWasherImagePath = "/images/kiosk/SD/" + langCode + "/kiosk_small.jpg";
            smallWasherImage = new Image(ResourceUtils.resolveResourceAsURL(smallWasherImagePath , config.isDevelopment()).toExternalForm());
            dryerImagePath= "/images/kiosk/SD/" + langCode + "/kiosk_dryer.jpg";
            dryerImage = new Image(ResourceUtils.resolveResourceAsURL(dryerImagePath , config.isDevelopment()).toExternalForm());
        }
        else if(largeWasherEnabled){
            largeWasherImagePath = "/images/kiosk/LD/" + langCode + "/kiosk_large.jpg";
            largeWasherImage = new Image(ResourceUtils.resolveResourceAsURL(largeWasherImagePath , config.isDevelopment()).toExternalForm());
            dryerImagePath= "/images/kiosk/LD/" + langCode + "/kiosk_dryer.jpg";
            dryerImage = new Image(ResourceUtils.resolveResourceAsURL(dryerImagePath , config.isDevelopment()).toExternalForm());
        }

        HBox hBox = new HBox();
        String commonStyle = " -fx-alignment: center;";



        // Both washer image views are always created so later code can refer to them, but a
        // disabled washer's view is never added to the row.
        ImageView smallWasherImageView = new ImageView();
        if(smallWasherEnabled) {
            // A fixed 530-pixel height with the ratio preserved makes the width follow the image's
            // aspect ratio; pick-on-bounds lets clicks on transparent pixels count.
            smallWasherImageView.setFitHeight(530.0);
            smallWasherImageView.setPickOnBounds(true);
            smallWasherImageView.setPreserveRatio(true);
            smallWasherImageView.setImage(smallWasherImage);

            smallWasherImageView.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    // Only a primary-button event with a click count of exactly 2 and Ctrl held
                    // triggers the restart; single and triple clicks do nothing.
                    if(event.getButton().equals(MouseButton.PRIMARY)){
                        if(event.getClickCount() == 2){
                            if (event.isControlDown()){
                                // The restart goes to the small washer address from the Primus
                                // config; the large washer handler below uses its own address in
                                // the same way.
                                primusProtocolController.sendRestartCommand(config.getPrimusConfig().getSmallWasherAddress());
                            }
                        }
                    }
                }
            });

        }


        ImageView largeWasherImageView = new ImageView();
        if(largeWasherEnabled) {
            largeWasherImageView.setFitHeight(530.0);
            largeWasherImageView.setPickOnBounds(true);
            largeWasherImageView.setPreserveRatio(true);
            largeWasherImageView.setImage(largeWasherImage);
            largeWasherImageView.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    if(event.getButton().equals(MouseButton.PRIMARY)){
                        if(event.getClickCount() == 2){
                            if (event.isControlDown()){
                                primusProtocolController.sendRestartCommand(config.getPrimusConfig().getLargeWasherAddress());
                            }
                        }
                    }
                }
            });
        }

        ImageView dryerImageView = new ImageView();
        // The dryer view is set up with no enabled check, matching the dryer column that is always
        // added.
        dryerImageView.setFitHeight(530.0);
        dryerImageView.setPickOnBounds(true);
        dryerImageView.setPreserveRatio(true);
        dryerImageView.setImage(dryerImage);


        // Starting font for the status labels and buttons; each one is refitted below to its own
        // text.
        Font infoFont = new Font(30);



        if(smallWasherEnabled) {
            Label smallWasherStatusLabel = new Label();
            smallWasherStatusLabel.setPrefWidth(266);
            smallWasherStatusLabel.setPrefHeight(400);
            smallWasherStatusLabel.setFont(infoFont);
            smallWasherStatusLabel.setWrapText(true);
            smallWasherStatusLabel.setStyle(commonStyle);

            Label smallWasherTimeRemainingLabel = new Label();
            smallWasherTimeRemainingLabel.setPrefWidth(266);
            smallWasherTimeRemainingLabel.setPrefHeight(400);
            smallWasherTimeRemainingLabel.setFont(infoFont);
            smallWasherTimeRemainingLabel.setWrapText(true);
            smallWasherTimeRemainingLabel.setStyle(commonStyle);

            // With error code 0, the status label shows the translated status message, and a
            // remaining time appears only when the status code is 2. Any other error code shows
            // the word Error with the numeric code. A null status leaves both labels empty.
            if (config.getSmallWasherStatus() != null) {
                if (config.getSmallWasherStatus().getErrorCode() == 0) {
                    smallWasherStatusLabel.setText(StringsUtils.getTranslatedString(strings, config.getSmallWasherStatus().getMachineStatusMessage()));
                    if (config.getSmallWasherStatus().getMachineStatusCode() == 2) {
                        // Remaining seconds become whole minutes through integer division; for
                        // example, 150 s gives "2 " followed by the time unit.
                        smallWasherTimeRemainingLabel.setText(String.valueOf(config.getSmallWasherStatus().getEstimatedRestTimeInSeconds() / 60) + " " + config.getTimeUnit());
                    } else {
                        smallWasherTimeRemainingLabel.setText("");
                    }

                } else {
                    smallWasherStatusLabel.setText(StringsUtils.getTranslatedString(strings, "Error"));
                    smallWasherTimeRemainingLabel.setText(String.valueOf(config.getSmallWasherStatus().getErrorCode()));
                }
            }

            // The fit runs after the text is set, because the font size depends on the label's
            // content.
            smallWasherStatusLabel.setFont(FontUtils.getFontThatCanFit(infoFont, smallWasherStatusLabel));
            smallWasherTimeRemainingLabel.setFont(FontUtils.getFontThatCanFit(infoFont, smallWasherTimeRemainingLabel));

            VBox smallWasherImageViewBox = new VBox();
            smallWasherImageViewBox.getChildren().addAll( smallWasherImageView, smallWasherStatusLabel, smallWasherTimeRemainingLabel);
            smallWasherImageViewBox.setAlignment(Pos.CENTER_RIGHT);
            if(largeWasherEnabled) {

                // The left margin is the small image width minus the large image width, which
                // shifts the small washer labels right by the difference; for example, widths 400
                // and 300 give a 100-pixel margin. The large view's image and fit height are set
                // above, so its width is already known here.
                Insets insets = new Insets(0, 0, 0, smallWasherImageView.getLayoutBounds().getWidth() - largeWasherImageView.getLayoutBounds().getWidth());

                VBox.setMargin(smallWasherStatusLabel, insets);
                VBox.setMargin(smallWasherTimeRemainingLabel, insets);
            }
            hBox.getChildren().add(smallWasherImageViewBox);
        }
        if(largeWasherEnabled) {
            // These match the small washer labels, except that no font is set before the text; the
            // fit below sets it from infoFont.
            Label largeWasherStatusLabel = new Label();
            largeWasherStatusLabel.setPrefWidth(266);
            largeWasherStatusLabel.setPrefHeight(400);
            largeWasherStatusLabel.setWrapText(true);
            largeWasherStatusLabel.setStyle(commonStyle);

            Label largeWasherTimeRemainingLabel = new Label();
            largeWasherTimeRemainingLabel.setPrefWidth(266);
            largeWasherTimeRemainingLabel.setPrefHeight(400);
            largeWasherTimeRemainingLabel.setWrapText(true);
            largeWasherTimeRemainingLabel.setStyle(commonStyle);

            if (config.getLargeWasherStatus() != null) {

                if (config.getLargeWasherStatus().getErrorCode() == 0) {
                    largeWasherStatusLabel.setText(StringsUtils.getTranslatedString(strings, config.getLargeWasherStatus().getMachineStatusMessage()));
                    if (config.getLargeWasherStatus().getMachineStatusCode() == 2) {
                        largeWasherTimeRemainingLabel.setText(String.valueOf(config.getLargeWasherStatus().getEstimatedRestTimeInSeconds() / 60) + " " + config.getTimeUnit());
                    }
                    else {
                        largeWasherTimeRemainingLabel.setText("");
                    }

                } else {
                    largeWasherStatusLabel.setText(StringsUtils.getTranslatedString(strings, "Error"));
                    largeWasherTimeRemainingLabel.setText(String.valueOf(config.getLargeWasherStatus().getErrorCode()));
                }
            }
            largeWasherStatusLabel.setFont(FontUtils.getFontThatCanFit(infoFont, largeWasherStatusLabel));
            largeWasherTimeRemainingLabel.setFont(FontUtils.getFontThatCanFit(infoFont, largeWasherTimeRemainingLabel));

            VBox largeWasherImageViewBox = new VBox();
            largeWasherImageViewBox.getChildren().addAll(largeWasherImageView, largeWasherStatusLabel, largeWasherTimeRemainingLabel);
            // Columns are added left to right: small washer, large washer, then dryer.
            hBox.getChildren().add(largeWasherImageViewBox);
        }

        // Each of the three temperature buttons is 250 pixels wide, skipped by focus traversal and
        // calls one relays-controller method when activated.
        JFXButton highTempButton = new JFXButton();
        highTempButton.setFocusTraversable(false);
        highTempButton.setPrefWidth(250);
        highTempButton.setText(StringsUtils.getTranslatedString(strings, "High (temperature)"));
        highTempButton.setFont(FontUtils.getFontThatCanFit(infoFont, highTempButton));
        highTempButton.setStyle("-fx-background-color:" + config.getPrimaryColor() + "; -fx-alignment: center; -fx-padding: 10px");
        highTempButton.setOnAction(event -> {
            switchDryerToHighTemp();
        });

        JFXButton mediumTempButton = new JFXButton();
        mediumTempButton.setFocusTraversable(false);
        mediumTempButton.setPrefWidth(250);
        mediumTempButton.setText(StringsUtils.getTranslatedString(strings, "Medium (temperature)"));
        mediumTempButton.setFont(FontUtils.getFontThatCanFit(infoFont, mediumTempButton));
        mediumTempButton.setStyle("-fx-background-color:" + config.getPrimaryColor() + "; -fx-alignment: center;");
        mediumTempButton.setOnAction(event -> {
            switchDryerToMediumTemp();
        });

        JFXButton lowTempButton = new JFXButton();
        lowTempButton.setFocusTraversable(false);
        lowTempButton.setPrefWidth(250);
        lowTempButton.setText(StringsUtils.getTranslatedString(strings, "Low (temperature)"));
        lowTempButton.setFont(FontUtils.getFontThatCanFit(infoFont, lowTempButton));
        lowTempButton.setStyle("-fx-background-color:" + config.getPrimaryColor() + "; -fx-alignment: center;");
        lowTempButton.setOnAction(event -> {
            switchDryerToLowTemp();
        });

        Label changeTemperatureLabel = new Label();
        changeTemperatureLabel.setPrefWidth(250);
        changeTemperatureLabel.setText(StringsUtils.getTranslatedString(strings, "Change temperature"));
        changeTemperatureLabel.setFont(FontUtils.getFontThatCanFit(sceneSubtitleFont, changeTemperatureLabel));
        changeTemperatureLabel.setStyle("-fx-alignment: center;");

        Label remainingDryingTimeLabel = new Label();
        remainingDryingTimeLabel.setPrefWidth(250);
        // The dryer remaining time is read from config once, when the row is built; nothing in
        // this class refreshes it later.
        remainingDryingTimeLabel.setText(config.getDryerRemainingTime() + " " + config.getTimeUnit());
        remainingDryingTimeLabel.setFont(FontUtils.getFontThatCanFit(sceneSubtitleFont, remainingDryingTimeLabel));
        remainingDryingTimeLabel.setStyle("-fx-alignment: center;");

        VBox temperatureBox = new VBox();
        temperatureBox.getChildren().addAll( dryerImageView, remainingDryingTimeLabel, changeTemperatureLabel, highTempButton, mediumTempButton, lowTempButton);
        temperatureBox.setAlignment(Pos.CENTER);

        // These margins separate the heading from the buttons and put 20 pixels above and below
        // the medium button, spacing out the three buttons.
        VBox.setMargin(changeTemperatureLabel, new Insets(20, 0, 0, 0));
        VBox.setMargin(highTempButton, new Insets(30, 0, 0, 0));
        VBox.setMargin(mediumTempButton, new Insets(20, 0, 20, 0));

        hBox.getChildren().add(temperatureBox);

        hBox.setTranslateY(20);
        // The finished row goes into column 1, row 4 of the FXML grid, shifted 20 pixels down.
        statusView_gridPane.add(hBox, 1, row);

    }

    /**
     * Each of these three methods forwards to the relays controller taken from config in
     * setupConfig.
     */
    private void switchDryerToHighTemp(){
        relaysController.setHighTemperature();
    }

    private void switchDryerToMediumTemp(){
        relaysController.setMediumTemperature();
    }

    private void switchDryerToLowTemp(){
        relaysController.setLowTemperature();
    }

    @FXML
    public void backButton_mouseClicked(Event actionEvent) {
        // This scene holds no audio clip, so going back only switches to the main scene.
        switchToMainScene(config);
    }

    @FXML
    public void backButton_touchPressed(Event actionEvent) {
        // Touch presses reuse the click handler so both input paths behave the same.
        backButton_mouseClicked(actionEvent);
    }


}
