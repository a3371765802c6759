package cz.jalsanex.damePradlo;

import cz.jalsanex.damePradlo.models.Config;
import cz.jalsanex.damePradlo.scenes.loading.LoadingController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The kiosk, started once per test run as App.start does, with the device stand-ins at the ports
 * config.json names. Keeps the loading controller's config, which every scene is handed on.
 */
public class Kiosk {
    public static final Devices DEVICES = new Devices("/tmp/damePradlo-devices");
    public static final FxRobot robot = new FxRobot();
    public static Config config;
    public static Stage stage;

    public static synchronized void start() throws Exception {
        if (config != null) {
            return;
        }
        DEVICES.start();
        stage = FxToolkit.registerPrimaryStage();
        LoadingController[] loading = new LoadingController[1];
        FxToolkit.setupFixture(() -> {
            try {
                FXMLLoader loader = new FXMLLoader(App.class.getResource("scenes/loading/Loading.fxml"));
                Parent root = loader.load();
                loading[0] = loader.getController();
                loading[0].setup(stage);
                stage.setScene(new Scene(root));
                stage.show();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        waitFor(90, () -> "mainScene_gridPane".equals(rootId()));
        config = loading[0].defaultConfig;
        config.setStatisticsFileLocation("target/Statistics.xml");
    }

    public static String rootId() {
        Scene scene = stage.getScene();
        return scene == null || scene.getRoot() == null ? null : scene.getRoot().getId();
    }

    public static void waitFor(int seconds, BooleanSupplier condition) throws Exception {
        WaitForAsyncUtils.waitFor(seconds, TimeUnit.SECONDS, condition::getAsBoolean);
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** Ctrl+F5, the operator's way back to the main scene. */
    public static void toMain() throws Exception {
        if (!"mainScene_gridPane".equals(rootId())) {
            robot.press(KeyCode.CONTROL, KeyCode.F5).release(KeyCode.F5, KeyCode.CONTROL);
            waitFor(20, () -> "mainScene_gridPane".equals(rootId()));
        }
    }

    /** Clicks the node with that id and waits until the scene with that root id shows. */
    public static void click(String query, String nextRootId) throws Exception {
        robot.clickOn(query);
        if (nextRootId != null) {
            waitFor(30, () -> nextRootId.equals(rootId()));
        }
    }

    public static String file(String name) throws Exception {
        Path path = Path.of("target", name);
        return Files.exists(path) ? Files.readString(path) : "";
    }
}
