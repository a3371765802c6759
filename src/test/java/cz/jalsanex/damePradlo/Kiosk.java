package cz.jalsanex.damePradlo;

import cz.jalsanex.damePradlo.models.Config;
import cz.jalsanex.damePradlo.models.statistics.Cycle;
import cz.jalsanex.damePradlo.models.statistics.Insert;
import cz.jalsanex.damePradlo.models.statistics.Statistics;
import cz.jalsanex.damePradlo.scenes.loading.LoadingController;

import jakarta.xml.bind.JAXBContext;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import javax.xml.transform.stream.StreamSource;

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

    public static void waitFor(int seconds, Callable<Boolean> condition) throws Exception {
        WaitForAsyncUtils.waitFor(seconds, TimeUnit.SECONDS, condition);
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

    /** Main, Drying, 10 min for 20 Kč, low temperature: the payment screen, ready for a method. */
    public static void toDryingPayment() throws Exception {
        toMain();
        click("#mainScene_startButton", "gridPane");
        robot.clickOn("#serviceDrying_button");
        waitFor(10, () -> robot.lookup(node -> "program_10_20.0".equals(node.getId())).tryQuery().isPresent());
        robot.clickOn(robot.lookup(node -> "program_10_20.0".equals(node.getId())).queryButton());
        waitFor(10, () -> robot.lookup("Nízká").tryQuery().isPresent());
        robot.clickOn("Nízká");
        waitFor(20, () -> robot.lookup("#cardButton").tryQuery().isPresent() && !robot.lookup("#cardButton").queryButton().isDisabled());
    }

    /** Cash, then waits until the bill acceptor is enabled and this payment polls the coin acceptor. */
    public static void payCash() throws Exception {
        int masks = DEVICES.log().split("02 02 01 e7").length;
        robot.clickOn("#cashButton");
        waitFor(20, () -> DEVICES.command("status").contains("bills True") && DEVICES.log().split("02 02 01 e7").length > masks);
        Thread.sleep(500);
    }

    /** Ends a released or running program on both washers and waits until the kiosk sees them free. */
    public static void freeWashers() throws Exception {
        DEVICES.command("start small");
        DEVICES.command("start large");
        DEVICES.command("rest small 0");
        DEVICES.command("rest large 0");
        waitFor(30, () -> config.isSmallWasherAvailable() && config.isLargeWasherAvailable());
    }

    /** The last sale recorded in the statistics file. */
    public static Cycle lastCycle() throws Exception {
        Statistics statistics = JAXBContext.newInstance(Statistics.class).createUnmarshaller()
                .unmarshal(new StreamSource(new File(config.getStatisticsFileLocation())), Statistics.class).getValue();
        return statistics.Cycle.get(statistics.Cycle.size() - 1);
    }

    /** The inserts of the last sale, as "type value". */
    public static List<String> lastInserts() throws Exception {
        return lastCycle().Payment.Insert.stream().map((Insert insert) -> insert.type + " " + insert.text).toList();
    }

    public static String file(String name) throws Exception {
        Path path = Path.of("target", name);
        return Files.exists(path) ? Files.readString(path) : "";
    }
}
