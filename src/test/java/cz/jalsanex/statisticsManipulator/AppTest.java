/*
 * Runs the statistics tool as its own JVM process, with the test class path and a temporary folder
 * as the working directory, and returns its combined output. Each test writes statistics XML at
 * the tool's fixed path inside that folder, runs the tool, and inspects the output and the files
 * it leaves.
 */
package cz.jalsanex.statisticsManipulator;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The tool as its users run it, in the folder holding the file at its fixed path.
 */
class AppTest {
    private static final String FILE = "C:\\Users\\user\\Downloads\\Statistics_Fix\\Second run\\PL3\\Statistics.xml";

    /**
     * Uses the same java binary and class path as the tests, merges stderr into stdout so
     * exceptions show up in the output, and reads the stream to its end before waiting for the
     * process to exit.
     */
    private static String run(Path folder) throws Exception {
        Process tool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), App.class.getName()).directory(folder.toFile()).redirectErrorStream(true).start();
        String output = new String(tool.getInputStream().readAllBytes());
        tool.waitFor();
        return output;
    }

    private static String cycle(int id, String beginDate) {
        return "<Cycle id=\"" + id + "\"><BeginDate>" + beginDate + "</BeginDate><TotalPrice>20</TotalPrice>"
                + "<Payment><Insert type=\"Coin\">20.0</Insert></Payment><ExitStatus>Successful</ExitStatus></Cycle>";
    }

    @Test
    void duplicateCyclesAreDroppedAfterABackup(@TempDir Path folder) throws Exception {
        // Cycles 1 and 3 share a begin date, so one duplicate is found, 1 is kept and 3 is
        // dropped.
        String original = "<Statistics MachineName=\"KIOSK01CZ\">" + cycle(1, "2026-12-01 10:00:00") + cycle(2, "2026-12-01 11:00:00")
                + cycle(3, "2026-12-01 10:00:00") + "</Statistics>";
        Files.writeString(folder.resolve(FILE), original);

        String output = run(folder);
        assertTrue(output.contains("Checked 3 cycles.") && output.contains("Found 1 duplicates."), output);
        String cleaned = Files.readString(folder.resolve(FILE));
        assertTrue(cleaned.contains("id=\"1\"") && cleaned.contains("id=\"2\"") && !cleaned.contains("id=\"3\""), cleaned);
        assertTrue(cleaned.contains("MachineName=\"KIOSK01CZ\"") && cleaned.contains("<Insert type=\"Coin\">20.0</Insert>"), cleaned);
        // The backup beside the file, named with an _old.xml suffix, holds the original text
        // unchanged.
        assertEquals(original, Files.readString(folder.resolve(FILE + "_old.xml")));

        // A second run stops at the existing backup and leaves the file alone.
        assertTrue(run(folder).contains("FileAlreadyExistsException"));
        // The cleaned file is left as it was after the first run.
        assertEquals(cleaned, Files.readString(folder.resolve(FILE)));
    }

    @Test
    void aMissingFileIsReported(@TempDir Path folder) throws Exception {
        // With no file at the fixed path, the tool reports that path in its output.
        assertTrue(run(folder).contains("File not found: " + FILE));
    }
}
