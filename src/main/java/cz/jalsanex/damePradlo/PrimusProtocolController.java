package cz.jalsanex.damePradlo;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.fazecast.jSerialComm.SerialPortMessageListener;

import cz.jalsanex.damePradlo.models.PrimusAnswer;
import cz.jalsanex.damePradlo.models.PrimusMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Class PrimusProtocolController.
 * It provides communication driver for electronic control unit (ECU) of washing/drying machine via serial port.
 */
public class PrimusProtocolController extends SerialPortController {


    protected static int RETRY_TIMES = 3;
    protected static int RETRY_WAIT_TIME = 300; //ms
    protected static int BEFORE_READ_WAIT_TIME = 70; //ms
    protected static int READ_TIMEOUT = 10000; //ms
    protected static int TIME_BETWEEN_COMMANDS = 200; //ms
    public PrimusMessage lastSentMessage;
    public byte[] lastSentCommand;

    private static long lastMessageSentAt = 0;
    /**
     * Filled by the listener thread as delimited answers arrive, and drained by sendMessage, which
     * takes the newest entry after each send.
     */
    private List<PrimusAnswer> responseStack = Collections.synchronizedList(new ArrayList<>());

    /**
     * Prepare everything needed for connecting serial port to the ECU
     */
    public PrimusProtocolController(String portPath, int baudRate, int dataBits, int stopBits) {
        this.portPath = portPath;
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;

        // Line settings are applied before openPort so that the port opens with the given baud
        // rate and framing.
        connection = SerialPort.getCommPort(this.portPath);
        connection.setBaudRate(this.baudRate);
        connection.setNumDataBits(this.dataBits);
        connection.setNumStopBits(this.stopBits);
        if (!connection.openPort()) {
            throw new IllegalStateException("Cannot open serial port " + this.portPath);
        }

        // Incoming bytes reach this class only through this listener; sendMessage never reads the
        // input stream itself.
        MessageListener listener = new MessageListener();
        connection.addDataListener(listener);

        input = connection.getInputStream();
        output = connection.getOutputStream();
        // sendMessage waits for answers only while this buffer is non-null and non-empty.
        buffer = new byte[64];


    }

    /**
     * Used for debugging transmission
     */
    public String commandToString(byte[] cmd) {
        String cmdAsString = "";
        for (int i = 0; i < cmd.length; i++) {

            // Each byte becomes two zero-padded hex digits plus a space, e.g. {0x0A, 0x06, 0x00}
            // gives "a 06 00 " with a leading 0, i.e. "0a 06 00 ".
            cmdAsString += ((0xFF & cmd[i]) != 0) ? ((Integer.toString(0xFF & cmd[i], 16).length() > 1) ? Integer.toString(0xFF & cmd[i], 16) + " " : "0" + Integer.toString(0xFF & cmd[i], 16) + " ")
                    : "0" + Integer.toString(0xFF & cmd[i], 16) + " ";
        }
        // Uppercasing and trimming the trailing space turn that into "0A 06 00"; an empty array
        // gives "".
        return cmdAsString.toUpperCase().trim();
    }

    /**
     * Sends command in communication protocol to electronic control unit
     * @param addr - communication endpoint as 2-chars HEX string representation, e.g. 0x0A for value 10 -> "0A"
     * @param command - command as 2-chars string
     * @return Answer on successful command, or null
     * @throws Exception - throws error in case of error
     */
    protected PrimusAnswer sendMessage(String addr, String command) throws Exception {
        PrimusAnswer responseMessage = null;

        boolean correctResponseReceived = false;
        int retryCount = 0;
        long triedFrom = System.currentTimeMillis();
        int commandTimeout = PrimusProtocolController.READ_TIMEOUT;
        PrimusMessage message;
        // The loop ends on an ACK, after RETRY_TIMES failed attempts (3), or once READ_TIMEOUT (10
        // s) has passed since the first send. Each attempt waits up to 1 s for its answer.
        while (correctResponseReceived == false && retryCount < PrimusProtocolController.RETRY_TIMES
                && (System.currentTimeMillis() - triedFrom) < commandTimeout) {

            // A fresh message is built and sent on every attempt and recorded as the last sent
            // one.
            message = new PrimusMessage(addr, command);
            this.lastSentMessage = message;
            byte[] comMessage = message.getCommand();
            lastSentCommand = comMessage;
            output.write(comMessage);

            lastMessageSentAt = System.currentTimeMillis();
            // Snapshot of the stack size; a larger size afterwards means the listener delivered a
            // new answer.
            int numberOfResponsesBefore = responseStack.size();
            if (buffer != null && buffer.length > 0) {
                while (responseStack.size() == numberOfResponsesBefore
                        && (System.currentTimeMillis() - lastMessageSentAt) < 1000) {
                    Thread.sleep(100);
                }
                if (responseStack.size() == numberOfResponsesBefore) {
                    LOGGER.warn("No response received in time!");
                    retryCount++;
                    if (retryCount > PrimusProtocolController.RETRY_TIMES) {
                        throw new Exception("Machine return NACK response to the command: " + message.toString() + ". Command is most probably invalid.");
                    }
                    Thread.sleep(PrimusProtocolController.RETRY_WAIT_TIME);
                } else if (responseStack.size() > 0) {
                    // Only the newest answer is taken and removed; older answers stay on the
                    // stack.
                    responseMessage = responseStack.get(responseStack.size() - 1);
                    responseStack.remove(responseMessage);
                    // 0x0D is the delimiter the listener splits on, so only answers ending with it
                    // are judged by their ACK byte.
                    if (responseMessage.getLastByte() == 0x0D) {
                        if (responseMessage.getAckByte() == 0x06) { // the lastSentMessage
                            // was successfully
                            // sent, received match
                            // with sent lastSentMessage
                            correctResponseReceived = true;
                            responseMessage.setValid(true);
                        } else if (responseMessage.getAckByte() == 0x19) {
                            // NACK
                            // lastSentMessage
                            // probably not
                            // send correctly,
                            // received
                            // lastSentMessage not
                            // match the sent one
                            responseMessage.setValid(false);
                            retryCount++;
                            if (retryCount > PrimusProtocolController.RETRY_TIMES) {
                                throw new Exception("Machine return NACK response to the command: " + message.toString() + ". Command is most probably invalid.");
                            }
                            Thread.sleep(PrimusProtocolController.RETRY_WAIT_TIME);
                        } else {
                            // Any ack byte other than 0x06 or 0x19 also counts as a failed
                            // attempt.
                            retryCount++;
                            if (retryCount > PrimusProtocolController.RETRY_TIMES) {
                                throw new Exception("Not able to send command: " + message.toString() + ". Check connection.");
                            }
                            Thread.sleep(PrimusProtocolController.RETRY_WAIT_TIME);
                        }
                    } else {
                        // Next part is yet missing
                        buffer = new byte[128];
                        retryCount++;
                        if (retryCount > PrimusProtocolController.RETRY_TIMES) {
                            throw new Exception("Machine return NACK response to the command: " + message.toString() + ". Command is most probably invalid.");
                        }
                        Thread.sleep(PrimusProtocolController.RETRY_WAIT_TIME);
                    }
                }
            } else {
                retryCount++;
                if (retryCount > PrimusProtocolController.RETRY_TIMES) {
                    throw new Exception("Not able to send command: " + message.toString() + ". Check connection.");
                }
                Thread.sleep(PrimusProtocolController.RETRY_WAIT_TIME);
            }
        }

        // Null when no answer was taken; otherwise the last answer taken, which may be a NACK
        // marked invalid, so callers should check both.
        return responseMessage;
    }

    /**
     * Read an HEX ASCII code from a string.
     *
     */
    public String getHexASCIICode(String s) {
        char[] chars = s.toCharArray();
        StringBuilder hex = new StringBuilder();
        for (char ch : chars) {
            // No padding is added: "S1" gives "5331", but a char below 0x10 such as '\n' gives the
            // single digit "a".
            hex.append(Integer.toHexString(ch));
        }
        return hex.toString();
    }

    /**
     * Individual responses are broken into a list of strings, one per line
     */
    public List<String> parseResponses(byte[] bytes) {
        String response = "";
        try {
            // Decodes with the platform default charset; a null array ends in the catch and yields
            // a one-element list holding "".
            response = new String(bytes);
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }

        // String.split drops trailing empty strings, so a final "\n" adds no empty entry; the
        // returned list is fixed-size.
        return Arrays.asList(response.split("\n"));
    }

    /**
     * Check if machine is able to communicate
     * @param addr - communication endpoint as 2-chars HEX string representation, e.g. 0x0A for value 10 -> "0A", see also
     *		toHexStringUppercase() function - returns null if problem occurs during send
     */
    public PrimusAnswer sendCheckConnectionCommand(String addr) {
        // Failures are logged and turned into a null return instead of being thrown.
        try{
            return sendMessage(addr, "S0");
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }
        return null;
    }

    public PrimusAnswer sendCheckConnectionCommand(int addr) {
        return sendCheckConnectionCommand(toHexStringUppercase(addr));
    }

    /**
     * Request status
     * @param addr - communication endpoint as 2-chars HEX string representation, e.g. 0x0A for value 10 -> "0A", see also
     *		toHexStringUppercase() function
     * @throws Exception
     */
    public PrimusAnswer sendStatusRequestCommand(String addr) throws Exception {
        // Exceptions from sendMessage reach the caller here instead of being logged.
        return sendMessage(addr, "S1");
    }

    public PrimusAnswer sendStatusRequestCommand(int addr) throws Exception {
        return sendStatusRequestCommand(toHexStringUppercase(addr));
    }

    /**
     * Request HW SW versions
     * @param addr - communication endpoint as 2-chars HEX string representation, e.g. 0x0A for value 10 -> "0A", see also
     *		toHexStringUppercase() function - returns null if problem occurs during send
     */
    public PrimusAnswer sendHWSWVersionRequestCommand(String addr) {
        try{
            return sendMessage(addr, "S2");
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }
        return null;
    }

    public PrimusAnswer sendHWSWVersionRequestCommand(int addr) {
        return sendHWSWVersionRequestCommand(toHexStringUppercase(addr));
    }

    /**
     * Request advanced status
     * @param addr - communication endpoint as 2-chars HEX string representation, e.g. 0x0A for value 10 -> "0A", see also
     *		toHexStringUppercase() function - returns null if problem occurs during send
     */
    public PrimusAnswer sendAdvanceStatusRequestCommand(String addr) {
        try{
            return sendMessage(addr, "S3");
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }
        return null;
    }

    public PrimusAnswer sendAdvanceStatusRequestCommand(int addr) {
        return sendAdvanceStatusRequestCommand(toHexStringUppercase(addr));
    }

    public PrimusAnswer sendGetOldestFileInfoCommand(String addr) {
        try{
            return sendMessage(addr, "TX");
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }
        return null;
    }

    /**
     * Request get the oldest file info - TX
     * @param addr - communication endpoint as 2-chars HEX string representation, e.g. 0x0A for value 10 -> "0A", see also
     *		toHexStringUppercase() function - returns null if problem occurs during send
     */
    public PrimusAnswer sendGetOldestFileInfoCommand(int addr) {
        return sendGetOldestFileInfoCommand(toHexStringUppercase(addr));
    }

    public PrimusAnswer sendReadChunkFromFileCommand(String addr) {
        try{
            return sendMessage(addr, "TY");
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }
        return null;
    }

    /**
     * Send read chunk from file command - TY
     * @param addr - communication endpoint as 2-chars HEX string representation, e.g. 0x0A for value 10 -> "0A", see also
     *		toHexStringUppercase() function - returns null if problem occurs during send
     */
    public PrimusAnswer sendReadChunkFromFileCommand(int addr) {
        return sendReadChunkFromFileCommand(toHexStringUppercase(addr));
    }

    /**
     * Send enable start button or stop command - C3
     * @param addr - communication endpoint as 2-chars HEX string representation, e.g. 0x0A for value 10 -> "0A", see also
     *		toHexStringUppercase() function - returns null if problem occurs during send
     */
    public PrimusAnswer sendExternalStartReleaseCommand(String addr, String option) {
        try{
            // The option follows a colon, e.g. option "01" sends "C3:01".
            return sendMessage(addr, "C3:"+option);
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }
        return null;
    }

    /**
     * Send enable start button or stop command - C3
     * @param addr - communication endpoint as 2-chars HEX string representation, e.g. 0x0A for value 10 -> "0A", see also
     *		toHexStringUppercase() function - returns null if problem occurs during send
     */
    public PrimusAnswer sendExternalStartReleaseCommand(int addr, int option) {
        String addrHEXString = toHexStringUppercase(addr);
        String optionHEXString = toHexStringUppercase(option);
        // Only the option is zero-padded to two digits, e.g. 3 becomes "03".
        if (optionHEXString.length() < 2) {
            optionHEXString = "0" + optionHEXString;
        }
        return sendExternalStartReleaseCommand(addrHEXString, optionHEXString);
    }

    /**
     * Send restart command - XG
     * @param addr - communication endpoint as 2-chars HEX string representation, e.g. 0x0A for value 10 -> "0A", see also
     *		toHexStringUppercase() function
     */
    public void sendRestartCommand(String addr) {
        try{
            sendMessage(addr, "XG");
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }
    }

    /**
     * Send restart command - XG
     * @param addr - communication endpoint as 2-chars HEX string representation, e.g. 0x0A for value 10 -> "0A", see also
     *		toHexStringUppercase() function
     */
    public void sendRestartCommand(int addr) {
        sendRestartCommand(toHexStringUppercase(addr));
    }

    /**
     * Converts integer value representing communication address of the endpoint into HEX STRING representation
     * e.g. 10 -> "A"
     */
    public String toHexStringUppercase(int val) {
        // No zero padding: 10 gives "A" and 255 gives "FF"; a negative value gives eight digits,
        // e.g. -1 gives "FFFFFFFF".
        return Integer.toHexString(val).toUpperCase();
    }

    /**
     * Requests status
     * @param addr - communication endpoint as 2-chars HEX string representation, e.g. 0x0A for value 10 -> "0A", see also
     *		toHexStringUppercase() function
     * @throws Exception
     */
    public PrimusAnswer sendInitialStatusRequestCommand(String addr) throws Exception {
        // Sends the same S1 command as sendStatusRequestCommand.
        return sendMessage(addr, "S1");
    }

    public PrimusAnswer sendInitialStatusRequestCommand(int addr) throws Exception {
        return sendInitialStatusRequestCommand(toHexStringUppercase(addr));
    }

    /**
     * Runs on the serial library's event thread; with 0x0D marking the end of a message, each
     * event carries one answer ending in that byte.
     */
    private final class MessageListener implements SerialPortMessageListener {
        @Override
        public int getListeningEvents() { return SerialPort.LISTENING_EVENT_DATA_RECEIVED; }
        @Override
        public byte[] getMessageDelimiter() { return new byte[] { (byte)0x0D }; }
        @Override
        public boolean delimiterIndicatesEndOfMessage() { return true; }
        @Override
        public void serialEvent(SerialPortEvent event) {
            byte[] delimitedMessage = event.getReceivedData();
            LOGGER.debug("Received the following delimited message: " + commandToString(delimitedMessage));
            // Every delimited answer is appended, including ones no send is waiting for.
            responseStack.add(new PrimusAnswer(delimitedMessage));
        }
    }

    public PrimusAnswer generateMockStatusResponse(int endpointNumber, long millisecondsFromStart) {
        PrimusAnswer mockAnswer = new PrimusAnswer();
        ArrayList<String> data = new ArrayList<>();
        // Status field is "01" for zero or negative elapsed time and "02" otherwise.
        if (millisecondsFromStart < 1) {
            data.add("01");
        } else {
            data.add("02");
        }
        data.add("00");
        data.add("00");
        data.add("00");
        // Rest time as unpadded lowercase hex, e.g. 1500 gives "5dc"; a finished program reads 0.
        data.add(Long.toHexString(Math.max(0, millisecondsFromStart)));
        data.add("00");
        data.add("00");
        mockAnswer.setData(data);
        return mockAnswer;
    }

}
