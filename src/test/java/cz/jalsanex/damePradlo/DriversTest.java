/*
 * Exercises the serial drivers directly against the shared DRIVERS device process. For a reply
 * split across reads and for a device that never answers, it uses private pseudo-terminal devices
 * scripted in Python instead. It covers Primus status, release, restart and retries; MDB command
 * and reply matching and line splitting; CompassPro and General frame encoding; freeing held
 * ports; password encryption; and error logging. Tests that change static or global state, such as
 * READ_TIMEOUT or System.err, restore it in a finally block.
 */
package cz.jalsanex.damePradlo;

import cz.jalsanex.damePradlo.models.Config;
import cz.jalsanex.damePradlo.models.ElectroluxAnswer;
import cz.jalsanex.damePradlo.models.MySecretKey;
import cz.jalsanex.damePradlo.models.PrimusAnswer;
import cz.jalsanex.damePradlo.models.PrimusMachineStatus;
import cz.jalsanex.damePradlo.scenes.loading.LoadingController;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxToolkit;

import static cz.jalsanex.damePradlo.Devices.DRIVERS;
import static cz.jalsanex.damePradlo.models.PrimusMachineStatus.MACHINE_TYPE.DRYER;
import static cz.jalsanex.damePradlo.models.PrimusMachineStatus.MACHINE_TYPE.WASHER;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The serial drivers on their own against the stand-in devices, the Electrolux drivers, password
 * encryption and error reporting.
 */
class DriversTest {

    @BeforeAll
    static void start() throws Exception {
        // DRIVERS.start is synchronized and does nothing once its process runs, so this class and
        // CoinAcceptorTest share one device process.
        DRIVERS.start();
        FxToolkit.registerPrimaryStage();
    }

    private static long count(String text, String part) {
        // Counts literal matches by splitting on the quoted part. Limit -1 keeps trailing empty
        // strings, so a match at the very end still counts: "aXbX" split on "X" gives a, b and an
        // empty string, and 3 − 1 = 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void primusReleasesStartsAndRestartsAWasher() throws Exception {
        PrimusProtocolController primus = new PrimusProtocolController(DRIVERS.port("primus"), 9600, 8, 1);
        // Address 10 comes back in the answer as the hex string "0A".
        PrimusAnswer answer = primus.sendStatusRequestCommand(10);
        assertTrue(answer.isValid());
        assertEquals("0A", answer.getSlaveAddressString());
        assertEquals("S1", answer.getCommandCodeString());
        assertTrue(new PrimusMachineStatus(answer.getData(), WASHER).isMachineAvailable());

        assertTrue(primus.sendExternalStartReleaseCommand(10, 3).isValid());
        // The stub's log records the release frame exactly as it was received.
        assertTrue(DRIVERS.log().contains("\\x01A\\x02C3:03\\x03"));
        // A control command makes the stub act as if the customer started the released program, so
        // the next status shows code 2 and program 3.
        DRIVERS.command("start small");
        PrimusMachineStatus busy = new PrimusMachineStatus(primus.sendStatusRequestCommand(10).getData(), WASHER);
        assertEquals(2, busy.getMachineStatusCode());
        assertEquals(3, busy.getSelectedProgramNr());
        assertFalse(busy.isMachineAvailable());

        // A busy washer refuses another program: each NACK is retried, then the answer is invalid.
        assertFalse(primus.sendExternalStartReleaseCommand(10, 4).isValid());
        // The frame for program 4 appears three times in the log, so the driver makes three
        // attempts in all before the answer turns invalid.
        assertEquals(3, count(DRIVERS.log(), "C3:04"));

        // After the restart, the status code goes back to 1, the same code a free washer shows.
        primus.sendRestartCommand(10);
        assertEquals(1, new PrimusMachineStatus(primus.sendStatusRequestCommand(10).getData(), WASHER).getMachineStatusCode());
        // Nothing answers at address 5: each of the three tries waits its second for an answer.
        long asked = System.currentTimeMillis();
        // No answer produces null, not an exception.
        assertNull(primus.sendCheckConnectionCommand(5));
        assertTrue(System.currentTimeMillis() - asked >= 3000);
        primus.close();
    }

    @Test
    void availabilityRulesDifferForWasherAndDryer() throws Exception {
        // Seven status fields. A washer with code 01 and last field 00 is available, but a
        // non-zero last field or code 06 makes it unavailable. A dryer with code 02 is available,
        // but one with code 01 and 3C in the fifth field is not.
        assertTrue(new PrimusMachineStatus(List.of("01", "00", "00", "00", "0", "00", "00"), WASHER).isMachineAvailable());
        assertFalse(new PrimusMachineStatus(List.of("01", "00", "00", "00", "0", "00", "05"), WASHER).isMachineAvailable());
        assertFalse(new PrimusMachineStatus(List.of("06", "00", "00", "00", "0", "00", "00"), WASHER).isMachineAvailable());
        assertTrue(new PrimusMachineStatus(List.of("02", "00", "00", "00", "0", "00", "00"), DRYER).isMachineAvailable());
        assertFalse(new PrimusMachineStatus(List.of("01", "00", "00", "00", "3C", "00", "00"), DRYER).isMachineAvailable());
        // A finished simulated program reads as free with rest time 0.
        PrimusProtocolController primus = new PrimusProtocolController(DRIVERS.port("primus"), 9600, 8, 1);
        // A rest time of -5 still yields an estimated rest time of 0, not a negative one.
        PrimusMachineStatus status = new PrimusMachineStatus(primus.generateMockStatusResponse(10, -5).getData(), WASHER);
        primus.close();
        assertTrue(status.isMachineAvailable());
        assertEquals(0, status.getEstimatedRestTimeInSeconds());
    }

    @Test
    void mdbMatchesEachCommandWithItsReply() throws Exception {
        MDBController mdb = new MDBController(DRIVERS.port("mdb"), 115200, 8, 1);
        assertTrue(mdb.checkCashlessInited());
        assertTrue(mdb.enableCashless());
        assertTrue(mdb.checkCashlessStatus());
        // sendMessage returns false when the expected reply does not arrive within the 500 ms.
        // Here the reader was just enabled, so the inactive reply is not what comes.
        assertFalse(mdb.sendMessage("CSLS1ACTIVE?", "CSLS1INACTIVE", 500, true));
        // The stub approves the next card payment. The approval line arrives asynchronously in
        // responseStack, so the loop below polls for up to five seconds.
        DRIVERS.command("card approve");
        assertTrue(mdb.startCashlessTransaction(500, 1));
        long deadline = System.currentTimeMillis() + 5000;
        while (!mdb.responseStack.contains("CSLS1VNDAPP(500)") && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(mdb.responseStack.contains("CSLS1VNDAPP(500)"));
        assertTrue(mdb.cancelCashlessTransaction());
        mdb.close();
    }

    /** A device of its own on a pseudo-terminal, played by a Python script; it prints its port first. */
    private static Process device(String script) throws IOException {
        // The slave side is set raw, so CR LF and other bytes pass through unchanged. The script
        // must keep running, as with time.sleep, or the master closes and the port goes away.
        return new ProcessBuilder("python3", "-c", "import os, time, tty\nmaster, slave = os.openpty()\ntty.setraw(slave)\n"
                + "print(os.ttyname(slave), flush=True)\n" + script).start();
    }

    private static String port(Process device) throws IOException {
        // Reads only the first line, the slave path. Any later output of the process stays unread.
        return new BufferedReader(new InputStreamReader(device.getInputStream())).readLine();
    }

    @Test
    void mdbSplitsWhatArrivesIntoLines() throws Exception {
        // The board's reply and the start of its next line come in one chunk.
        Process board = device("os.read(master, 64)\nos.write(master, b'BILLENABLEOK\\r\\nBILLESC')\n"
                + "time.sleep(0.3)\nos.write(master, b'ROW(100)\\r\\n')\ntime.sleep(30)");
        try {
            MDBController mdb = new MDBController(port(board), 115200, 8, 1);
            // BILLESC has no line end, so it is held until ROW(100) arrives 0.3 s later. The stack
            // then holds the joined line BILLESCROW(100).
            assertTrue(mdb.enableBillAcceptor());
            assertTrue(mdb.responseStack.contains("BILLESCROW(100)"), mdb.responseStack.toString());
            mdb.close();
        } finally {
            // Destroying the script in finally ends it even when an assertion fails.
            board.destroy();
        }
    }

    @Test
    void electroluxFramesCarryChecksumAndCollectorByte() throws Exception {
        CompassProController compass = new CompassProController(DRIVERS.port("electrolux"), 9600, 8, 1);
        // Each call breaks one bound: 56 where 12 is accepted, 3 or 1 bytes where 2 are accepted,
        // and 256 where 200 is accepted.
        assertThrows(IllegalArgumentException.class, () -> compass.sendRemoteProgramSelectionCommand(5, 56, CompassProController.TRIANGLE_PROGRAM.ECO, new byte[2], 30));
        assertThrows(IllegalArgumentException.class, () -> compass.sendRemoteProgramSelectionCommand(5, 12, CompassProController.TRIANGLE_PROGRAM.ECO, new byte[3], 30));
        assertThrows(IllegalArgumentException.class, () -> compass.sendRemoteProgramSelectionCommand(5, 12, CompassProController.TRIANGLE_PROGRAM.ECO, new byte[1], 30));
        assertThrows(IllegalArgumentException.class, () -> compass.sendRemoteProgramSelectionCommand(5, 12, CompassProController.TRIANGLE_PROGRAM.ECO, new byte[2], 256));
        compass.sendRemoteProgramSelectionCommand(5, 12, CompassProController.TRIANGLE_PROGRAM.ECO, new byte[]{(byte) 0x81, 0x00}, 200);
        // Data bytes go out with bit 7 cleared; the collector byte after them holds those bits.
        byte[] frame = compass.lastSentCommand;
        assertEquals(5, frame[1]);
        assertEquals(0x17, frame[2]);
        // 0x81 goes out as 0x01.
        assertEquals(0x01, frame[6]);
        // 200, or 0xC8, goes out as 72.
        assertEquals(200 - 128, frame[8]);
        // Bit n of the collector holds bit 7 of data byte n. Of the seven data bytes 00 0c 01 81
        // 00 c8 00, byte 3 (0x81) and byte 5 (0xc8) have that bit set, which gives 0b0010_1000.
        assertEquals(0b0010_1000, frame[10]);
        // The stub puts the high bits back from the collector, so its log shows the original data
        // and a matching checksum.
        assertTrue(DRIVERS.log().contains("machine 5 command 17 data 00 0c 01 81 00 c8 00 checksum ok"), DRIVERS.log());
        compass.close();

        GeneralProtocolController general = new GeneralProtocolController(DRIVERS.port("electrolux"), 9600, 8, 1);
        // Command 00 with no data, which the stub logs as "-".
        general.sendSMIdentificationCommand(3);
        assertTrue(DRIVERS.log().contains("machine 3 command 00 data - checksum ok"), DRIVERS.log());
        general.close();
    }

    @Test
    void electroluxAnswersAreTheBytesReadAndSilenceFailsTheCommand() throws Exception {
        ElectroluxAnswer[] answer = new ElectroluxAnswer[1];
        // The override captures the parsed answer instead of checking it, so the test can inspect
        // the raw lengths.
        CompassProController compass = new CompassProController(DRIVERS.port("electrolux"), 9600, 8, 1) {
            @Override
            public void verifyMessageStatus(ElectroluxAnswer status) {
                answer[0] = status;
            }
        };
        compass.sendMessage(5, "0A", null);
        // The stand-in answers with the header, one status byte and the two checksum bytes.
        assertEquals(6, answer[0].getTotalLength());
        assertArrayEquals(new byte[]{0}, answer[0].getData());
        compass.close();

        int readTimeout = ElectroluxController.READ_TIMEOUT;
        // READ_TIMEOUT is a static field shared by every ElectroluxController. It is shortened
        // here so the silent device fails fast, and it is put back in finally.
        ElectroluxController.READ_TIMEOUT = 3000;
        Process machine = device("time.sleep(30)");
        try {
            CompassProController deaf = new CompassProController(port(machine), 9600, 8, 1);
            // The 10 s preemptive limit turns a read that never ends into a failure instead of a
            // hang. The 3 s read timeout must make sendMessage throw before that.
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(Exception.class, () -> deaf.sendMessage(5, "10", null)));
            deaf.close();
        } finally {
            ElectroluxController.READ_TIMEOUT = readTimeout;
            machine.destroy();
        }
    }

    @Test
    void killingSerialCommunicationFreesTheThreePorts(@TempDir Path folder) throws Exception {
        LoadingController loading = new LoadingController();
        Config config = loading.defaultConfig;
        // The default config starts with no serial sub-configs, so fresh ones are set to give the
        // three ports paths.
        config.setPrimusConfig(config.new PrimusConfig());
        config.setMdbConfig(config.new MDBConfig());
        config.setCcTalkConfig(config.new CCTalkConfig());
        List<Process> holders = new ArrayList<>();
        for (Config.SerialPortConfig port : List.of(config.getPrimusConfig(), config.getMdbConfig(), config.getCcTalkConfig())) {
            Path device = Files.createFile(folder.resolve("port" + holders.size()));
            port.setPort(device.toString());
            // Each port is a plain file that a bash process keeps open read-write on descriptor 3,
            // for up to 60 s.
            holders.add(new ProcessBuilder("bash", "-c", "exec 3<>\"$0\"; sleep 60", device.toString()).start());
        }
        // Gives the holders time to open their files before the ports are freed.
        Thread.sleep(300);
        loading.killAllSerialCommunication();
        for (Process holder : holders) {
            // Passes only if each holder ends within 10 s of killAllSerialCommunication, long
            // before its 60 s sleep would.
            assertTrue(holder.waitFor(10, TimeUnit.SECONDS));
        }
    }

    @Test
    void passwordsEncryptWithAGeneratedKey() throws Exception {
        MySecretKey secretKey = new MySecretKey();
        SecretKeySpec key = secretKey.generateSecretKey("operator".toCharArray(), "kiosk-salt".getBytes(), 1000, 256);
        String encrypted = secretKey.encrypt("smtp-password", key);
        // The same text encrypts differently each time, yet both results decrypt with the same
        // key.
        assertNotEquals(encrypted, secretKey.encrypt("smtp-password", key));
        assertEquals("smtp-password", secretKey.decrypt(encrypted, key));
        // A key made from another password does not decrypt.
        assertThrows(Exception.class, () -> secretKey.decrypt(encrypted, secretKey.generateSecretKey("other".toCharArray(), "kiosk-salt".getBytes(), 1000, 256)));
        // The shipped key is a placeholder: nothing decrypts until the operator puts in the real one.
        assertNull(PasswordDecryptor.decryptPassword(encrypted));
    }

    @Test
    void exceptionsAreLoggedWithTheirStackTrace() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Captures what the handler writes to standard error. The original stream is restored in
        // finally, even if logging throws.
        System.setErr(new PrintStream(log, true));
        try {
            ExceptionHandler.logException(new IllegalStateException("relay board unplugged"));
            new ExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalArgumentException("uncaught in a thread"));
        } finally {
            System.setErr(err);
        }
        String text = log.toString();
        // Each line has the form "ERROR <logger> - <message>". The trace names this test method
        // because the exception is created here.
        assertTrue(text.contains("ERROR cz.jalsanex.damePradlo.ExceptionHandler - relay board unplugged"), text);
        assertTrue(text.contains("at cz.jalsanex.damePradlo.DriversTest.exceptionsAreLoggedWithTheirStackTrace"), text);
        assertTrue(text.contains("uncaught in a thread"), text);
    }
}
