/*
 * Holds one process-wide Bugsnag error-reporting client. createInstance or the two-argument
 * getInstance builds it, and the no-argument getInstance reads it; notify and addToTab pass
 * through to that client.
 */
package cz.jalsanex.damePradlo.models;

import com.bugsnag.Bugsnag;

public class BugsnagSingleton {

    /**
     * Only the three synchronized static methods read or write this field.
     */
    private static BugsnagSingleton single_instance = null;

    private final Bugsnag bugsnag;

    private BugsnagSingleton(String apiKey, String releaseStage) {
        bugsnag = new Bugsnag(apiKey);
        bugsnag.setReleaseStage(releaseStage);
        // Registers a callback that adds the app/version entry to every report this client sends.
        addToTab("app", "version", "0.6.5");
    }

    public void notify(Throwable throwable) {
        if (bugsnag != null) {
            bugsnag.notify(throwable);
        }
    }


    public void addToTab(String tabName, String key, String value) {
        if (bugsnag != null) {
            // Each call registers one more callback, and every registered callback runs for each
            // report.
            bugsnag.addCallback(report -> report.addToTab(tabName, key, value));
        }
    }

    // always replaces any existing instance
    public static synchronized BugsnagSingleton createInstance(String apiKey, String releaseStage) {
        single_instance = new BugsnagSingleton(apiKey, releaseStage);
        return single_instance;
    }

    /**
     * Once an instance exists, both arguments are ignored.
     */
    public static synchronized BugsnagSingleton getInstance(String apiKey, String releaseStage) {
        if (single_instance == null)
            single_instance = new BugsnagSingleton(apiKey, releaseStage);
        return single_instance;
    }

    /**
     * Returns null until an instance has been created.
     */
    public static synchronized BugsnagSingleton getInstance() {
        return single_instance;
    }
}
