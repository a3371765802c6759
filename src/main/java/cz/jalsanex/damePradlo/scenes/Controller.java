/*
 * Base class for the kiosk's FXML scene controllers. It swaps the stage's root for another FXML
 * view and prepares the new view's controller by calling setupStage, setupStrings and setupConfig,
 * in that order. setupStage copies the shared Config and the hardware controllers it carries,
 * loads logos and language strings, and reinstalls the stage-wide filters for idle tracking and
 * keyboard shortcuts. Static fields hold the inactivity state and one ring indicator, so every
 * controller shares them. resetToMainScene stops payment threads and the bill acceptor before
 * returning to the main view, and resetConfig reloads config.json while keeping the hardware
 * handles and washer status.
 */
package cz.jalsanex.damePradlo.scenes;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.exc.StreamReadException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DatabindException;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.jalsanex.damePradlo.CCTalkController;
import cz.jalsanex.damePradlo.ExceptionHandler;
import cz.jalsanex.damePradlo.MDBController;
import cz.jalsanex.damePradlo.PrimusProtocolController;
import cz.jalsanex.damePradlo.RelaysController;
import cz.jalsanex.damePradlo.elements.ProgressIndicator.RingProgressIndicator;
import cz.jalsanex.damePradlo.elements.ProgressIndicator.RingProgressIndicatorSkin;
import cz.jalsanex.damePradlo.models.Config;
import cz.jalsanex.damePradlo.models.FontSizes;
import cz.jalsanex.damePradlo.models.Language;
import cz.jalsanex.damePradlo.models.PrimusMachineStatus;
import cz.jalsanex.damePradlo.utils.ResourceUtils;
import cz.jalsanex.damePradlo.utils.ThreadUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Controller {
  /**
   * Static and non-final, so every subclass logs under this class's name unless it reassigns the
   * field.
   */
  protected static Logger LOGGER = LoggerFactory.getLogger(Controller.class);

  protected Stage stage;
  protected volatile Config config;
  /**
   * Language strings parsed from the selected language's JSON file by loadStrings; it stays an
   * empty map if loading fails.
   */
  protected HashMap<String, Object> strings = new HashMap<>();

  protected MDBController mdbController;
  protected CCTalkController ccTalkController;
  protected PrimusProtocolController primusProtocolController;
  protected RelaysController relaysController;

  protected double mainButtonFontSize;
  protected Font mainButtonFont;
  protected double backButtonFontSize;
  protected Font backButtonFont;
  protected double sceneTitleFontSize;
  protected Font sceneTitleFont;
  protected double sceneSubtitleFontSize;
  protected Font sceneSubtitleFont;
  protected double programTimeFontSize;
  protected Font programTimeFont;
  protected double programVolumeFontSize;
  protected Font programVolumeFont;
  protected double programPriceFontSize;
  protected Font programPriceFont;
  protected double totalPriceFontSize;
  protected Font totalPriceFont;
  protected double yesNoButtonFontSize;
  protected Font yesNoButtonFont;

  protected double phoneNumberLabelFontSize;
  protected Font phoneNumberLabelFont;
  protected double phoneNumberInputFontSize;
  protected Font phoneNumberInputFont;
  protected double phoneNumberKeysFontSize;
  protected Font phoneNumberKeysFont;

  protected DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.GERMANY);
  /**
   * German symbols give a comma decimal separator and at most two fraction digits, so 12.5 formats
   * as "12,5" and 3.456 as "3,46".
   */
  protected DecimalFormat decimalFormat = new DecimalFormat("#.##", otherSymbols);

  /**
   * Reset interval in seconds, which the timeout listener multiplies by 1000 to compare with
   * millisecond values; setupStage overwrites it from the config's general reset time.
   */
  protected static int resetInterval = 120;
  /**
   * Shared by all controllers because it is static; the stage's mouse-press filter refreshes it on
   * every press anywhere in the window.
   */
  protected static long lastPressTime = System.currentTimeMillis();
  /**
   * Elapsed milliseconds since the last press; its start value is close to zero because both clock
   * reads happen during class initialisation.
   */
  protected static LongProperty timeToTimeout = new SimpleLongProperty(System.currentTimeMillis() - lastPressTime);
  /**
   * One indicator shared by all scenes; setupStage hides it and gives it a new skin whenever it
   * runs.
   */
  protected static RingProgressIndicator timeoutRpi = new RingProgressIndicator();
  protected static RingProgressIndicatorSkin timeoutRpiSkin;
  /**
   * The listener and stage filters that setupStage put in place last. The next scene's controller
   * replaces them, so one press or shortcut reaches only the current controller.
   */
  protected static ChangeListener<Number> timeToTimeoutListener;
  protected static EventHandler<MouseEvent> pressFilter;
  protected static EventHandler<KeyEvent> shortcutFilter;

  /**
   * Reusable zero padding for layout code.
   */
  protected Insets zeroInsets = new Insets(0);

  protected Image mainLogoImage;
  protected Image logoImage;

  /**
   * Copied from the Primus config on each setupStage, so they follow the latest Config passed in.
   */
  protected boolean smallWasherEnabled = false;
  protected boolean largeWasherEnabled = false;

  /**
   * Must run before setupStrings and setupConfig, because both read the config and fonts that this
   * method sets or loads.
   */
  public void setupStage(Stage stage, Config config) {
    this.stage = stage;
    this.config = config;

    this.mdbController = config.getMdbController();
    this.ccTalkController = config.getCcTalkController();
    this.primusProtocolController = config.getPrimusProtocolController();
    this.relaysController = config.getRelaysController();

    // The indicator is static, so these settings and the new skin below apply to the ring that
    // every scene shares, not to a per-scene copy.
    timeoutRpi.setRingWidth(200);
    timeoutRpi.setVisible(false);

    timeoutRpiSkin = new RingProgressIndicatorSkin(timeoutRpi, 1, false);
    timeoutRpiSkin.setLabelFormat("%d");
    timeoutRpi.setSkin(timeoutRpiSkin);

    // Remaining time until reset, as a percentage of the reset interval
    if (timeToTimeoutListener != null) {
      timeToTimeout.removeListener(timeToTimeoutListener);
    }
    timeToTimeoutListener = (observable, oldValue, newValue) -> {
      // The listener reads timeToTimeout directly instead of newValue and turns elapsed time into
      // percent remaining. With resetInterval 120 and 30000 ms elapsed: 30000 / 120000 = 0.25, so
      // 100 - 25 = 75. Past the interval the value goes negative.
      int percentLeft = (int) (100.0 - ((timeToTimeout.get() / (resetInterval * 1000.0)) * 100.0));
      timeoutRpi.setProgress(percentLeft);
    };
    timeToTimeout.addListener(timeToTimeoutListener);

    // Set global event handler
    if (pressFilter != null) {
      // Removing the previous filter before adding a new one keeps a single press handler on the
      // stage however many scene switches happen.
      this.stage.removeEventFilter(MouseEvent.MOUSE_PRESSED, pressFilter);
    }
    pressFilter = new EventHandler<MouseEvent>() {
      @Override
      public void handle(MouseEvent event) {
        lastPressTime = System.currentTimeMillis();
      }
    };
    this.stage.addEventFilter(MouseEvent.MOUSE_PRESSED, pressFilter);

    if (shortcutFilter != null) {
      this.stage.removeEventFilter(KeyEvent.KEY_RELEASED, shortcutFilter);
      // Cleared here so that, on the main scene, where no shortcut filter is added, the next
      // setupStage has no stale handler to remove.
      shortcutFilter = null;
    }

    // The shortcuts are installed only when the current root is not the main scene's grid pane.
    if (!(this.stage.getScene().getRoot().getId().equals("mainScene_gridPane"))) {
      KeyCodeCombination resetStageKeyCombination = new KeyCodeCombination(
          KeyCode.F5, KeyCombination.CONTROL_DOWN);

      KeyCodeCombination rejectBillKeyCombination = new KeyCodeCombination(
          KeyCode.F11, KeyCombination.CONTROL_DOWN);

      shortcutFilter = new EventHandler<KeyEvent>() {
        @Override
        public void handle(KeyEvent event) {
          if (resetStageKeyCombination.match(event)) {
            // Deferred to the FX thread, and the event is consumed so no other handler sees the
            // Ctrl+F5 release. The Ctrl+F11 branch below calls the bill acceptor directly and lets
            // the event continue.
            Platform.runLater(() -> {
              Controller.this.resetToMainScene();
            });
            event.consume();
          } else if (rejectBillKeyCombination.match(event)) {
            Controller.this.mdbController.rejectBill(false);
          }
        }
      };
      this.stage.addEventFilter(KeyEvent.KEY_RELEASED, shortcutFilter);
    }

    resetInterval = this.config.getResetTimes().getGeneral();

    // Language setup must come before loadStrings, since loadStrings falls back to the default
    // language that setupLanguage picks when no language is selected.
    setupLanguage();
    loadStrings();

    smallWasherEnabled = this.config.getPrimusConfig().isSmallWasherEnabled();
    largeWasherEnabled = this.config.getPrimusConfig().isLargeWasherEnabled();
  }

  /**
   * Does nothing when the main scene is already shown. Otherwise it stops coin and balance threads
   * and the bill acceptor before switching, so no payment work keeps running behind the main view.
   */
  protected void resetToMainScene() {
    if (!"mainScene_gridPane".equals(this.stage.getScene().getRoot().getId())) {
      if (this.config.getPaymentMethods().getCoins().isMasterEnabled()) {
        Thread ccTalkThread = getThreadByName("ccTalkThread");
        if (ccTalkThread != null) {
          ccTalkThread.interrupt();
        }
      }
      // Stopping the balance checker ends a cash payment's bill loop too.
      Thread balanceChecker = getThreadByName("balanceCheckThread");
      if (balanceChecker != null) {
        balanceChecker.interrupt();
      }
      if (this.config.getPaymentMethods().getBills().isMasterEnabled()) {
        try {
          // Failures are logged and swallowed, so a faulty bill acceptor does not stop the return
          // to the main scene.
          this.mdbController.disableBillAcceptor(false);
        } catch (Exception ex) {
          ExceptionHandler.logException(ex);
        }
      }

      // Restores the default language before switching, so the main scene's setupStage loads the
      // default strings. Enum valueOf throws if the language name matches no APP_LANG constant.
      this.config.setSelectedLanguage(Config.APP_LANG.valueOf(this.config.getDefaultLanguage().getName()));
      switchToMainScene(true, this.config);
    }
  }

  /**
   * Scans every live thread in the JVM and returns the first whose name matches, or null. If
   * several threads share a name, which one is returned depends on the map's iteration order.
   */
  public Thread getThreadByName(String threadName) {
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (t.getName().equals(threadName))
        return t;
    }
    return null;
  }

  /**
   * Only the first enabled language marked as default is taken. If none qualifies, the config's
   * existing default language is left as it is.
   */
  public void setupLanguage() {
    List<Language> enabledLanguages = this.config.getLanguages().stream().filter(Language::isEnabled).toList();
    for (Language lang : enabledLanguages) {
      if (lang.isDefaultLang()) {
        this.config.setDefaultLanguage(lang);
        return;
      }
    }
  }

  public void loadStrings() {
    // Logos and the language file share one try block, so a missing logo also skips loading the
    // strings, and both the controller's and the config's strings keep their earlier values.
    try {
      this.mainLogoImage = new Image(ResourceUtils.resolveResourceAsURL(this.config.getMainLogoFilePath(), this.config.isDevelopment()).toExternalForm());
      this.logoImage = new Image(ResourceUtils.resolveResourceAsURL(this.config.getLogoFilePath(), this.config.isDevelopment()).toExternalForm());

      // Load Lang file
      InputStream is = ResourceUtils.resolveResourceAsStream(
          this.config.getSelectedLanguage() != null ? this.config.getSelectedLanguage().getFileName()
              : Config.APP_LANG.valueOf(this.config.getDefaultLanguage().getName()).getFileName(),
          this.config.isDevelopment());
      ObjectMapper objectMapper = new ObjectMapper();
      // These visibility settings let Jackson bind protected or public fields and getters or
      // setters of any visibility; they are repeated in getDefaultConfig for Config itself.
      objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.PROTECTED_AND_PUBLIC);
      objectMapper.setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.ANY);
      objectMapper.setVisibility(PropertyAccessor.SETTER, JsonAutoDetect.Visibility.ANY);
      TypeReference<HashMap<String, Object>> stringsType = new TypeReference<>() {
      };

      this.strings = objectMapper.readValue(new InputStreamReader(is), stringsType);
      this.config.setStrings(this.strings);
    } catch (Exception ex) {
      ExceptionHandler.logException(ex);
    }
  }

  /**
   * In this class it only builds fonts. switchToScene calls it after setupStage, when the config
   * is already set.
   */
  public void setupStrings() {
    setupFontSizes();
  }

  /**
   * Empty hook that switchToScene calls last, after setupStage and setupStrings.
   */
  public void setupConfig() {
  }

  public void setupFontSizes() {
    FontSizes fontSizes = this.config.getFontSizes();

    // intValue drops any fraction, so a configured size of 24.7 becomes a 24-point font.
    this.mainButtonFontSize = fontSizes.getMainButtonLabel().intValue();
    this.mainButtonFont = new Font(this.mainButtonFontSize);

    this.backButtonFontSize = fontSizes.getBackButtonLabel().intValue();
    this.backButtonFont = new Font(this.backButtonFontSize);

    this.sceneTitleFontSize = fontSizes.getSceneTitle().intValue();
    this.sceneTitleFont = new Font(this.sceneTitleFontSize);

    this.sceneSubtitleFontSize = fontSizes.getSceneSubtitle().intValue();
    this.sceneSubtitleFont = new Font(this.sceneSubtitleFontSize);

    this.programTimeFontSize = fontSizes.getProgramTimeLabel().intValue();
    this.programTimeFont = new Font(this.programTimeFontSize);

    this.programVolumeFontSize = fontSizes.getProgramVolumeLabel().intValue();
    this.programVolumeFont = new Font(this.programVolumeFontSize);

    this.programPriceFontSize = fontSizes.getProgramPriceLabel().intValue();
    this.programPriceFont = new Font(this.programPriceFontSize);

    this.totalPriceFontSize = fontSizes.getTotalPriceLabel().intValue();
    this.totalPriceFont = new Font(this.totalPriceFontSize);

    this.yesNoButtonFontSize = fontSizes.getYesNoButtonLabel().intValue();
    this.yesNoButtonFont = new Font(this.yesNoButtonFontSize);

    this.phoneNumberLabelFontSize = fontSizes.getPhoneNumberLabel().intValue();
    this.phoneNumberLabelFont = new Font(this.phoneNumberLabelFontSize);

    this.phoneNumberInputFontSize = fontSizes.getPhoneNumberInput().intValue();
    this.phoneNumberInputFont = new Font(this.phoneNumberInputFontSize);

    this.phoneNumberKeysFontSize = fontSizes.getPhoneNumberKeys().intValue();
    this.phoneNumberKeysFont = new Font(this.phoneNumberKeysFontSize);
  }

  /**
   * Any running audio thread is interrupted first, so sound from the previous scene stops at the
   * switch. Only IOException is caught here; runtime exceptions from loading or setup reach the
   * caller.
   */
  protected void switchToScene(String path, Config config) {
    try {
      LOGGER.debug("Switching to scene: " + path);

      if (ThreadUtils.threadExistsAndIsAlive("audioThread")) {
        Thread t = ThreadUtils.getThreadByName("audioThread");
        t.interrupt();
      }

      URL sceneFile = getClass().getResource(path);
      FXMLLoader fxmlLoader = new FXMLLoader(sceneFile);
      // The FXML loader creates the scene's controller, which is then prepared before its root
      // replaces the current one, so the view is fully configured before it is shown.
      Parent scene = fxmlLoader.load();

      Controller controller = fxmlLoader.getController();
      controller.setupStage(stage, config);
      controller.setupStrings();
      controller.setupConfig();

      this.stage.getScene().setRoot(scene);

      if (this.config.isFullscreen()) {
        this.stage.setFullScreen(true);
        // NO_MATCH stops any key from leaving full-screen mode.
        this.stage.setFullScreenExitKeyCombination(KeyCombination.NO_MATCH);
      }
      this.stage.setResizable(false);
    } catch (IOException ex) {
      ExceptionHandler.logException(ex);
    }
  }

  /**
   * Hardware handles, washer status and availability are saved before the reload and copied into
   * the fresh config; inserted funds start as a new empty list. Only this controller's config
   * field is replaced. If getDefaultConfig throws, the old config stays in place.
   */
  public void resetConfig() {
    MDBController mdbController = this.config.getMdbController();
    CCTalkController ccTalkController = this.config.getCcTalkController();
    PrimusProtocolController primusProtocolController = this.config.getPrimusProtocolController();
    RelaysController relaysController = this.config.getRelaysController();
    PrimusMachineStatus smallWasherStatus = this.config.getSmallWasherStatus();
    PrimusMachineStatus largeWasherStatus = this.config.getLargeWasherStatus();
    boolean smallWasherAvailable = this.config.isSmallWasherAvailable();
    boolean largeWasherAvailable = this.config.isLargeWasherAvailable();

    try {
      this.config = getDefaultConfig();
      this.config.setMdbController(mdbController);
      this.config.setCcTalkController(ccTalkController);
      this.config.setPrimusProtocolController(primusProtocolController);
      this.config.setRelaysController(relaysController);
      this.config.setSmallWasherStatus(smallWasherStatus);
      this.config.setLargeWasherStatus(largeWasherStatus);
      this.config.setSmallWasherAvailable(smallWasherAvailable);
      this.config.setLargeWasherAvailable(largeWasherAvailable);
      this.config.setInsertedFunds(new ArrayList<>());
    } catch (Exception ex) {
      ExceptionHandler.logException(ex);
    }
  }

  /**
   * Needs this.config to be set, since the development flag and the default language's name come
   * from the current config, not from the file just read.
   */
  public Config getDefaultConfig() throws StreamReadException, DatabindException, IOException {
    InputStream is = ResourceUtils.resolveResourceAsStream("/config.json", this.config.isDevelopment());
    ObjectMapper objectMapper = new ObjectMapper();

    objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.PROTECTED_AND_PUBLIC);
    objectMapper.setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.ANY);
    objectMapper.setVisibility(PropertyAccessor.SETTER, JsonAutoDetect.Visibility.ANY);

    Config config = objectMapper.readValue(new InputStreamReader(is), Config.class);
    config.setDevelopment(this.config.isDevelopment());
    config.setSelectedLanguage(Config.APP_LANG.valueOf(this.config.getDefaultLanguage().getName()));

    return config;
  }

  protected void switchToPaymentScene(Config config) {
    switchToScene("/cz/jalsanex/damePradlo/scenes/payment/Payment.fxml", config);
  }

  protected void switchToSendSMSScene(Config config) {
    switchToScene("/cz/jalsanex/damePradlo/scenes/sendSMS/SendSMS.fxml", config);
  }

  protected void switchToServiceSelectionScene(Config config) {
    switchToScene("/cz/jalsanex/damePradlo/scenes/serviceSelection/ServiceSelection.fxml", config);
  }

  protected void switchToMainScene(Config config) {
    switchToMainScene(true, config);
  }

  /**
   * Every call returns to the main scene through the same FXML path as the other switch methods.
   */
  protected void switchToMainScene(boolean resetConfig, Config config) {
    switchToScene("/cz/jalsanex/damePradlo/scenes/main/Main.fxml", config);
  }

  protected void switchToProgramSelectionScene(Config config) {
    switchToScene("/cz/jalsanex/damePradlo/scenes/programSelection/ProgramSelection.fxml", config);
  }

  protected void switchToParametersSelectionScene(Config config) {
    switchToScene("/cz/jalsanex/damePradlo/scenes/parametersSelection/ParametersSelection.fxml", config);
  }

  protected void switchToWasherSelectionScene(Config config) {
    switchToScene("/cz/jalsanex/damePradlo/scenes/washerSelection/WasherSelection.fxml", config);
  }

  protected void switchToStatusViewScene(Config config) {
    switchToScene("/cz/jalsanex/damePradlo/scenes/statusView/StatusView.fxml", config);
  }

  protected void switchToConfirmationViewScene(Config config) {
    switchToScene("/cz/jalsanex/damePradlo/scenes/confirmationView/ConfirmationView.fxml", config);
  }

  protected void switchToTemperatureSelectionScene(Config config) {
    switchToScene("/cz/jalsanex/damePradlo/scenes/temperatureSelection/TemperatureSelection.fxml", config);
  }

  protected void switchToDesinfectionInfoScene(Config config) {
    switchToScene("/cz/jalsanex/damePradlo/scenes/desinfectionInfo/DesinfectionInfo.fxml", config);
  }

  protected void switchToReceiptScene(Config config) {
    switchToScene("/cz/jalsanex/damePradlo/scenes/receipt/Receipt.fxml", config);
  }
}
