/*
 * Closes the kiosk's Primus controller and waits up to 60 s for another "restart requested" line
 * in restart.log. The occurrences are counted before and after, so restarts already in the log
 * cannot satisfy the check.
 */
package cz.jalsanex.damePradlo.scenes;

import cz.jalsanex.damePradlo.Kiosk;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import static cz.jalsanex.damePradlo.Kiosk.config;
import static cz.jalsanex.damePradlo.Kiosk.waitFor;

/**
 * Closes the kiosk's Primus port, so it runs after every other class (junit-platform.properties).
 */
@Order(Integer.MAX_VALUE)
class PrimusFailureTest {

    @BeforeAll
    static void start() throws Exception {
        Kiosk.start();
    }

    @Test
    void threeFailedStatusRequestsInARowRunTheRestartScript() throws Exception {
        // Split length is occurrences plus one on both sides, so only the comparison matters.
        int restarts = Kiosk.file("restart.log").split("restart requested").length;
        config.getPrimusProtocolController().close();
        waitFor(60, () -> Kiosk.file("restart.log").split("restart requested").length > restarts);
    }
}
