package cz.jalsanex.damePradlo;

import cz.jalsanex.damePradlo.models.BugsnagSingleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs exceptions with their stack trace and reports them to Bugsnag once its client exists.
 * Installed as the default handler of uncaught exceptions by LoadingController.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExceptionHandler.class);

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        logException(throwable);
    }

    public static void logException(Throwable throwable) {
        LOGGER.error(String.valueOf(throwable.getMessage()), throwable);
        BugsnagSingleton bugsnag = BugsnagSingleton.getInstance();
        if (bugsnag != null) {
            bugsnag.notify(throwable);
        }
    }
}
