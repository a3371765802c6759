package cz.jalsanex.damePradlo.utils;

import cz.jalsanex.damePradlo.ExceptionHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Resolves a resource path such as "/config.json". Outside development, a file at that path
 * under the working directory (the kiosk's own folder) wins over the bundled resource.
 */
public class ResourceUtils {

    public static InputStream resolveResourceAsStream(String path, boolean development) {
        File file = workingDirectoryFile(path, development);
        if (file != null) {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                ExceptionHandler.logException(e);
            }
        }
        return ResourceUtils.class.getResourceAsStream(path);
    }

    public static URL resolveResourceAsURL(String path, boolean development) {
        File file = workingDirectoryFile(path, development);
        if (file != null) {
            try {
                return file.toURI().toURL();
            } catch (IOException e) {
                ExceptionHandler.logException(e);
            }
        }
        return ResourceUtils.class.getResource(path);
    }

    private static File workingDirectoryFile(String path, boolean development) {
        File file = new File(System.getProperty("user.dir"), path);
        return !development && file.isFile() ? file : null;
    }
}
