/*
 * Drives a device over a serial port using line-based ASCII commands. The constructor opens the
 * port and registers a listener that splits incoming bytes into lines and appends them to
 * responseStack. sendMessage writes a command ending in CRLF and, when a reply is expected, polls
 * responseStack until the expected line appears or the timeout runs out. Each wrapper pairs a
 * command text with its OK reply, and ack=false sends without waiting. Because responseStack is
 * cleared at every send, only one exchange can be in progress at a time.
 */
package cz.jalsanex.damePradlo;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MDBController extends SerialPortController {
    /**
     * The partial line received so far on this instance's port.
     */
    String combine = "";
    /**
     * Synchronized because the serial listener appends to it on its own callback thread while
     * sendMessage clears and searches it on the caller's thread.
     */
    public List<String> responseStack = Collections.synchronizedList(new ArrayList<>());

    public MDBController(String port, int baudRate, int dataBits, int stopBits){
        this.portPath = port;
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;

        // Port settings are applied before openPort so the port opens with this baud rate and
        // framing; the semi-blocking read timeouts of 0 affect only direct reads from the input
        // stream.
        connection = SerialPort.getCommPort(this.portPath);
        connection.setBaudRate(this.baudRate);
        connection.setNumDataBits(this.dataBits);
        connection.setNumStopBits(this.stopBits);
        connection.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);
        // If the port cannot be opened, the constructor throws before the listener is registered
        // or the streams are set.
        if (!connection.openPort()) {
            throw new IllegalStateException("Cannot open serial port " + this.portPath);
        }
        connection.addDataListener(new SerialPortDataListener() {
            @Override
            public int getListeningEvents() {
                return SerialPort.LISTENING_EVENT_DATA_RECEIVED;
            }

            @Override
            public void serialEvent(SerialPortEvent event) {
                if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_RECEIVED) return;

                byte[] currentResponse;
                currentResponse = event.getReceivedData();

                // The bytes are decoded with the platform default charset; the ASCII command and
                // reply texts decode the same way under common charsets.
                String response = new String(currentResponse);

                // Chunks accumulate; each line feed completes an entry, which is stripped at both
                // ends so the CR is dropped, and what follows it starts the next one. For example,
                // "BILLENA" followed by "BLEOK\r\nBILL" yields "BILLENABLEOK" and keeps "BILL".
                combine = combine + response;
                // The loop repeats while a line feed remains, so one chunk that holds several
                // complete lines adds each of them to responseStack in order.
                for(int end = combine.indexOf('\n'); end >= 0; end = combine.indexOf('\n')){
                    responseStack.add(combine.substring(0, end).strip());
                    combine = combine.substring(end + 1);
                }
            }
        } );
        input = connection.getInputStream();
        output = connection.getOutputStream();
        buffer = new byte[512];
    }

    public boolean sendMessage(String message, String targetString) {
        return sendMessage(message, targetString, 5000, true);
    }

    public boolean sendMessage(String message, String targetString, boolean willGetResponse) {
        return sendMessage(message, targetString, 5000, willGetResponse);
    }

    /**
     * Returns true only when a received line equals expectedResponse exactly after stripping, and
     * false on timeout, IOException or interruption; lines received before this call are discarded
     * by the clear.
     */
    public boolean sendMessage(String command, String expectedResponse, long timeout, boolean willGetResponse) {
        try {
            // Clear previous responses
            responseStack.clear();
            List<String> responses = new ArrayList<>();

            // Send the command with CRLF
            output.write((command + "\r\n").getBytes("US-ASCII"));

            // If no response is expected, return immediately
            if(!willGetResponse){
                // With no response expected, true means only that the write did not throw; the
                // device's reply is neither waited for nor checked.
                return true;
            }

            // Wait for the response
            Thread.sleep(1000); // Adjust timing as necessary
            // Check the responses for the expected response
            long time = System.currentTimeMillis();
            boolean hasResponse = false;
            // The timeout is counted after the fixed one-second sleep, so with the default of 5000
            // ms a call can take about 6000 ms; the loop spins without pausing while it waits.
            while (!hasResponse && System.currentTimeMillis() - time < timeout) {
                if (responseStack.contains(expectedResponse)) {
                    hasResponse = true;
                }
            }
            // The outcome of each awaited exchange is printed to standard output.
            System.out.println(hasResponse);
            return hasResponse;

        } catch (IOException ex) {
            ExceptionHandler.logException(ex);
            return false;
        } catch (InterruptedException ex) {
            ExceptionHandler.logException(ex);
            return false;
        }
    }

    public List<String> parseResponses(byte[] response) {
        // Splitting on "\n" alone keeps any "\r" at the end of each piece and drops trailing empty
        // strings; the returned list has a fixed size.
        return Arrays.asList(new String(response).split("\n"));
    }

    // Enable bill acceptor method
    public boolean enableBillAcceptor() {
        return enableBillAcceptor(true);
    }

    public boolean enableBillAcceptor(boolean ack) {
        return sendMessage("BILLENABLE", "BILLENABLEOK", ack);
    }

    // Enable bill acceptor with escrow
    public boolean enableBillAcceptorEscrow() {
        return enableBillAcceptorEscrow(true);
    }

    public boolean enableBillAcceptorEscrow(boolean ack) {
        return sendMessage("BILLENABLEESCROW", "BILLENABLEESCROWOK", ack);
    }

    // Disable bill acceptor
    public boolean disableBillAcceptor() {
        return disableBillAcceptor(true);
    }

    public boolean disableBillAcceptor(boolean ack) {
        return sendMessage("BILLDISABLE", "BILLDISABLEOK", ack);
    }

    // Enable cashless mode
    public boolean enableCashless() {
        return enableCashless(true);
    }

    public boolean enableCashless(boolean ack) {
        return sendMessage("CSLS1ENABLE", "CSLS1ENABLEOK", ack);
    }

    // Disable cashless mode
    public boolean disableCashless() {
        return disableCashless(true);
    }

    public boolean disableCashless(boolean ack) {
        return sendMessage("CSLS1DISABLE", "CSLS1DISABLEOK", ack);
    }

    // Disable all device types
    public boolean disableAllDevices() {
        return disableAllDevices(true);
    }
    public boolean disableAllDevices(boolean ack) {
        // Both disables are always sent, even when the first fails, with a 500 ms pause between
        // them; the result is true only if both succeed.
        boolean bill = disableBillAcceptor(ack);
        try {
            Thread.sleep(500); // Delay in milliseconds
        } catch (InterruptedException e) {
            ExceptionHandler.logException(e);
        }
        boolean cashless = disableCashless(ack);
        return bill && cashless;
    }

    // Check cashless device is initialized
    public boolean checkCashlessInited() {
        return checkCashlessInited(true);
    }

    public boolean checkCashlessInited(boolean ack) {
        return sendMessage("CSLS1INITED?", "CSLS1INITEDOK", ack);
    }

    // Check cashless mode is active
    public boolean checkCashlessStatus() {
        return checkCashlessStatus(true);
    }

    public boolean checkCashlessStatus(boolean ack) {
        return sendMessage("CSLS1ACTIVE?", "CSLS1ACTIVEOK", ack);
    }

    // Check if bill acceptor is initialized
    public boolean checkBillAcceptorInited() {
        return checkBillAcceptorInited(true);
    }

    public boolean checkBillAcceptorInited(boolean ack) {
        return sendMessage("BILLINITED?", "BILLINITEDOK", ack);
    }

    // Check if bill acceptor is active
    public boolean checkBillAcceptorStatus() {
        return checkBillAcceptorStatus(true);
    }

    public boolean checkBillAcceptorStatus(boolean ack) {
        return sendMessage("BILLACTIVE?", "BILLACTIVEOK", ack);
    }

    public boolean enableCashlessDisableBill(){
        return enableCashlessDisableBill(true);
    }

    public boolean enableCashlessDisableBill(boolean ack){
        // When ack is true, the reply wait in sendMessage already spaces the two commands, so the
        // 500 ms pause is added only when ack is false.
        boolean c = enableCashless(ack);
        if(!ack){
            try {
                Thread.sleep(500); // Delay in milliseconds
            } catch (InterruptedException e) {
                ExceptionHandler.logException(e);
            }
        }
        // The bill disable is always sent with ack false, so e is true whenever the write
        // succeeds, and the result depends on the cashless enable.
        boolean e = disableBillAcceptor(false);
        return c && e;
    }

    public boolean startCashlessTransaction(int articleID, int credit) {
        return startCashlessTransaction(articleID, credit, true);
    }

    public boolean startCashlessTransaction(int articleID, int credit, boolean ack) {
        // Arguments are inserted as decimal text, so articleID 12 and credit 150 send
        // "CSLS1VNDREQ(12,150)".
        return sendMessage("CSLS1VNDREQ(" + articleID + "," + credit + ")", "CSLS1VNDREQOK", ack);
    }

    public boolean confirmVending(int articleID){
        return confirmVending(articleID, true);
    }

    public boolean confirmVending(int articleID, boolean ack){
        return sendMessage("CSLS1VNDSUCC("+ articleID +")", "CSLS1VNDSUCCOK", ack);
    }

    // Accept bill
    public boolean acceptBill() {
        return acceptBill(true);
    }

    public boolean acceptBill(boolean ack) {
        return sendMessage("BILLACCEPT", "BILLACCEPTOK", ack);
    }

    // Reject bill
    public boolean rejectBill() {
        return rejectBill(true);
    }

    public boolean rejectBill(boolean ack) {
        return sendMessage("BILLREJECT", "BILLREJECTOK", ack);
    }

    // Cancel cashless transaction
    public boolean cancelCashlessTransaction() {
        return cancelCashlessTransaction(true);
    }

    public boolean cancelCashlessTransaction(boolean ack) {
        return sendMessage("CSLS1CANCEL", "CSLS1CANCELOK", ack);
    }

    public boolean makeSureCashlessIsEnabled(){
        return makeSureCashlessIsEnabled(true);
    }

    public boolean makeSureCashlessIsEnabled(boolean ack){
        // The enable is sent only if the status check returns false; with ack false the check
        // returns true once its write succeeds, so no enable is sent.
        return checkCashlessStatus(ack) || enableCashless(ack);
    }

    // Close method
    @Override
    public void close() throws IOException {
        // Streams are closed before the port itself is closed.
        input.close();
        output.close();
        connection.closePort();
    }

    // Getter and Setter methods
    public String getPortPath() {
        return portPath;
    }

    public void setPortPath(String portPath) {
        // Like the other setters, this only changes the stored field; the port that is already
        // open keeps the settings it had at construction.
        this.portPath = portPath;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public int getDataBits() {
        return dataBits;
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
    }

    public int getStopBits() {
        return stopBits;
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
    }
}
