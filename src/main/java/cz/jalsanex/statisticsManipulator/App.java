/*
 * Reads one statistics XML file with JAXB, copies it to a backup beside it, then rewrites the
 * original in place, keeping only the first cycle for each begin date. The machine name is carried
 * over, and dropped cycles are only counted and reported. JAXB failures go to the exception
 * handler; a missing file only prints an error.
 */
package cz.jalsanex.statisticsManipulator;

import cz.jalsanex.damePradlo.ExceptionHandler;
import cz.jalsanex.damePradlo.models.statistics.Cycle;
import cz.jalsanex.damePradlo.models.statistics.Statistics;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

/**
 * Merge statistics.xml.
 *
 * Inspect it, make backup and filter duplicates.
 */
public class App
{
    public static void main( String[] args ) throws IOException {
        String filename = "C:\\Users\\user\\Downloads\\Statistics_Fix\\Second run\\PL3\\Statistics.xml";
        File input = new File(filename);
        File backupFile = new File(filename + "_old.xml");
        // Same path as the input, so marshalling overwrites the original.
        File output = new File(filename);

        Statistics mergedStatistics = new Statistics();
        mergedStatistics.Cycle = new ArrayList<>();
        List<String> scannedBdate = new ArrayList<>();
        List<Cycle> dupDetected = new ArrayList<>();

        if(input.exists()) {
            // Runs before parsing; without a replace option, an existing backup makes this throw
            // and nothing is rewritten.
            Files.copy(input.toPath(), backupFile.toPath());
            try {
                JAXBContext jaxbContext = JAXBContext.newInstance(Statistics.class);
                JAXBElement<Statistics> root = jaxbContext.createUnmarshaller().unmarshal(new StreamSource(input), Statistics.class);
                Statistics statistics = root.getValue();
                mergedStatistics.MachineName = statistics.MachineName;

                // Cycles are identified by their begin date; later ones with the same date are duplicates
                for (Cycle cycle : statistics.Cycle) {
                    String currentBDate = cycle.BeginDate;
                    // Linear list lookup; a null begin date also matches an earlier null. Example:
                    // dates A, B, A keep A and B and record one duplicate.
                    if (scannedBdate.contains(currentBDate)) {
                        dupDetected.add(cycle);
                        continue;
                    }
                    mergedStatistics.Cycle.add(cycle);
                    scannedBdate.add(currentBDate);
                }

                Marshaller marshaller = jaxbContext.createMarshaller();
                marshaller.marshal(mergedStatistics, output);

                // Counts every input cycle, duplicates included, so checked minus duplicates
                // equals cycles written.
                System.out.println("Checked " + statistics.Cycle.size() + " cycles.");
                System.out.println("Found " + dupDetected.size() + " duplicates.");
                System.out.println("Written to file: " + output);
            } catch (JAXBException e) {
                ExceptionHandler.logException(e);
            }
        }
        else {
            System.err.println("File not found: " + filename);
        }
    }
}
