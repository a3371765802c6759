package cz.jalsanex.damePradlo;

import cz.jalsanex.damePradlo.scenes.loading.LoadingController;

import java.io.IOException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Starts the kiosk: the loading scene checks the configuration and the devices, then opens the
 * main scene on the same stage.
 */
public class App extends Application {

    @Override
    public void start(Stage stage) throws IOException {
        FXMLLoader loader = new FXMLLoader(App.class.getResource("scenes/loading/Loading.fxml"));
        Parent root = loader.load();
        LoadingController controller = loader.getController();
        controller.setup(stage);
        stage.setScene(new Scene(root));
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
