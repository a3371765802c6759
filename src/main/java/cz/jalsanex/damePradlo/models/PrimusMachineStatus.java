/*
 * Interprets a list of hexadecimal status fields for one washer or dryer and decides whether the
 * machine is available. The constructor parses fields 0, 2, 3, 4 and 6 as base-16 integers, looks
 * up a text for the status code and picks the availability rule by machine type; fields 1 and 5
 * are not read. Any parsing failure is rethrown as IllegalArgumentException carrying the input
 * list.
 */
package cz.jalsanex.damePradlo.models;

import java.util.HashMap;
import java.util.List;

public class PrimusMachineStatus {
    public static enum MACHINE_TYPE{
        WASHER,
        DRYER;
    }
    /**
     * The fields are volatile, so each single read or write is visible across threads, but a
     * reader can still see a mix of values from two different updates.
     */
    private volatile int machineAddress;
    private volatile int machineStatusCode;

    private volatile int errorCode;
    private volatile int selectedProgramNr;
    private volatile int blockNrInExecution;
    private volatile int estimatedRestTimeInSeconds;
    private volatile int timeCountingInHoldMode;
    private volatile int errorCounter;
    private volatile String machineStatusMessage;
    private volatile String swVersionAndControllerType;
    private volatile String machineTypeSelected;
    private volatile String standardModeSelected;
    private volatile HashMap<Integer,String> machineStatusCodeMessagesMap;
    private volatile boolean machineAvailable;

    /**
     * Leaves the message map empty and every field at its default, so machineAvailable reads false
     * and the message reads null.
     */
    public PrimusMachineStatus() {
        machineStatusCodeMessagesMap = new HashMap<Integer, String>();

    }

    public PrimusMachineStatus(List<String> fields, MACHINE_TYPE machineType){
        try{
            machineStatusCodeMessagesMap = new HashMap<Integer, String>();
            // Status codes 0 to 11 have texts; any other code yields a null message rather than an
            // error.
            machineStatusCodeMessagesMap.put(0,"Machine is busy with power-up");
            machineStatusCodeMessagesMap.put(1,"Machine Free");
            machineStatusCodeMessagesMap.put(2,"Machine busy with wash");
            machineStatusCodeMessagesMap.put(3,"Machine in pause mode");
            machineStatusCodeMessagesMap.put(4,"Machine in stop / continue mode");
            machineStatusCodeMessagesMap.put(5,"Machine Done and  in error mode");
            machineStatusCodeMessagesMap.put(6,"Machine Done (waiting for door open)");
            machineStatusCodeMessagesMap.put(7,"Machine in external communication locking  (for program data downloading)");
            machineStatusCodeMessagesMap.put(8,"Machine is in Menu mode");
            machineStatusCodeMessagesMap.put(9,"Machine is busy with restarting from power-down");
            machineStatusCodeMessagesMap.put(10,"Machine Free with error");
            machineStatusCodeMessagesMap.put(11,"Machine start delayed");

            // Needs at least seven entries, since index 6 is read. Each entry is parsed in base
            // 16, so a rest time of "1E" becomes 30 seconds and "G1" throws.
            this.machineStatusCode = Integer.parseInt(fields.get(0),16);
            this.machineStatusMessage = getMachineStatusMessage(machineStatusCode);
            this.selectedProgramNr = Integer.parseInt(fields.get(2),16);
            this.blockNrInExecution = Integer.parseInt(fields.get(3),16);
            this.estimatedRestTimeInSeconds = Integer.parseInt(fields.get(4),16);
            this.errorCode = Integer.parseInt(fields.get(6), 16);
            // A washer is available only when free (code 1) with error code 0; a dryer only when
            // no rest time remains, whatever its status code. A null type matches neither branch
            // and leaves availability false.
            if (machineType == MACHINE_TYPE.WASHER){
                this.machineAvailable = ((machineStatusCode == 1) && (errorCode == 0));

            } else if (machineType == MACHINE_TYPE.DRYER){
                this.machineAvailable = (estimatedRestTimeInSeconds == 0);
            }
        }
        catch (Exception e){
            // Null lists, short lists and non-hex entries all end up here alike.
            throw new IllegalArgumentException("Invalid machine status fields: " + fields, e);
        }
    }
    private String getMachineStatusMessage(int machineStatusCode){
        return machineStatusCodeMessagesMap.get(machineStatusCode);
    }

    public int getMachineStatusCode() {
        return machineStatusCode;
    }

    public void setMachineStatusCode(int machineStatusCode) {
        this.machineStatusCode = machineStatusCode;
    }

    public String getMachineStatusMessage() {
        return machineStatusMessage;
    }

    public void setMachineStatusMessage(String machineStatusMessage) {
        this.machineStatusMessage = machineStatusMessage;
    }

    public boolean isMachineAvailable() {
        return machineAvailable;
    }

    public void setMachineAvailable(boolean machineAvailable) {
        this.machineAvailable = machineAvailable;
    }

    public int getSelectedProgramNr() {
        return selectedProgramNr;
    }

    public void setSelectedProgramNr(int selectedProgramNr) {
        this.selectedProgramNr = selectedProgramNr;
    }

    public int getBlockNrInExecution() {
        return blockNrInExecution;
    }

    public void setBlockNrInExecution(int blockNrInExecution) {
        this.blockNrInExecution = blockNrInExecution;
    }

    public int getEstimatedRestTimeInSeconds() {
        return estimatedRestTimeInSeconds;
    }

    public void setEstimatedRestTimeInSeconds(int estimatedRestTimeInSeconds) {
        this.estimatedRestTimeInSeconds = estimatedRestTimeInSeconds;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
