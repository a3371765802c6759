package cz.jalsanex.damePradlo;

import com.fazecast.jSerialComm.SerialPort;

import cz.jalsanex.damePradlo.models.ElectroluxAnswer;
import cz.jalsanex.damePradlo.models.ElectroluxMessage;

import java.math.BigInteger;
import java.util.Arrays;

public class ElectroluxController extends SerialPortController {

    //region Static members.
    protected static int RETRY_TIMES = 3;
    protected static String PROTOCOL_IDENTIFICATION_STRING;

    protected static int RETRY_WAIT_TIME = 300;
    protected static int BEFORE_READ_WAIT_TIME = 70;
    protected static int READ_TIMEOUT = 10000;

    //endregion

    //region Members.

    public ElectroluxMessage lastSentMessage;
    public byte[] lastSentCommand;

    //endregion

    public ElectroluxController(String portPath, int baudRate, int dataBits, int stopBits) {

        this.portPath = portPath;
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;

        // In semi-blocking mode a read returns once at least one byte arrives, or empty after the
        // timeout, so each of the RETRY_TIMES attempts waits its share of READ_TIMEOUT.
        this.connection = SerialPort.getCommPort(this.portPath);

        this.connection.setBaudRate(this.baudRate);
        this.connection.setNumDataBits(this.dataBits);
        this.connection.setNumStopBits(this.stopBits);
        this.connection.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, READ_TIMEOUT / RETRY_TIMES, 0);

        if (!this.connection.openPort()) {
            throw new IllegalStateException("Cannot open serial port " + this.portPath);
        }

        this.input = this.connection.getInputStreamWithSuppressedTimeoutExceptions();
        this.output = this.connection.getOutputStream();

        // Every answer is read into this fixed 64-byte buffer, so a single read returns at most 64
        // bytes.
        this.buffer = new byte[64];
    }

    //region Methods

    /**
     * Send generic message.
     *
     * @param machineAddress   - destination of message (machine id).
     * @param commandCode      - command code of message.
     * @param data             - data to be sent.
     * @param standardChecksum - passed on to the message; true for standard checksum handling.
     * @throws Exception if the address or data is invalid or the command could not be sent.
     */
    protected ElectroluxMessage sendMessage(int machineAddress, String commandCode, byte[] data, boolean standardChecksum) throws Exception {

        // Addresses above 127 are rejected. Data may be null (no payload) or at most 7 bytes long.
        if (machineAddress > 127) {
            throw new Exception("Invalid byte value.");
        }

        if (data != null && data.length > 7) {
            throw new Exception("Data array too long.");
        }

        boolean done = false;
        int currentRetry = 0;
        // The timestamp is taken once, so READ_TIMEOUT bounds all attempts together rather than
        // each attempt on its own.
        long waitStamp = System.currentTimeMillis();

        int waitTime = READ_TIMEOUT;

        while (!done && currentRetry < RETRY_TIMES && (System.currentTimeMillis() - waitStamp < waitTime)) {

            // The message is rebuilt on every attempt, and lastSentMessage and lastSentCommand
            // always reflect the most recent attempt.
            ElectroluxMessage msg = new ElectroluxMessage(PROTOCOL_IDENTIFICATION_STRING, machineAddress, commandCode, data, standardChecksum);

            this.lastSentMessage = msg;
            this.lastSentCommand = msg.getCommand();

            this.output.write(this.lastSentCommand);

            // Gives the machine time to answer before the read. Without this pause the read could
            // return only part of the reply.
            Thread.sleep(BEFORE_READ_WAIT_TIME);

            int read = this.input.read(buffer);

            // Only the bytes read in this call are parsed; a timed-out read gives none.
            ElectroluxAnswer ans = parseMessages(Arrays.copyOf(buffer, Math.max(read, 0)));

            // If answer is returned, we're done here.
            if (ans != null) {

                done = true;

                // The command code bytes are read as a signed big-endian number, so the status
                // hook runs only when they equal 10 (a single byte 0x0A).
                if (new BigInteger(ans.getCommandCode()).intValue() == 10) {
                    verifyMessageStatus(ans);
                }

            } else {

                currentRetry++;

                if (currentRetry < RETRY_TIMES) {
                    Thread.sleep(RETRY_WAIT_TIME);
                } else {
                    throw new Exception("Not able to send command: " + msg.toString() + ". Check connection.");
                }
            }
        }

        return null;
    }

    /**
     * Send generic message with standard Checksum handling.
     *
     * @param machineAddress - destination of message (machine id).
     * @param commandCode    - command code of message.
     * @param data           - data to be sent.
     * @throws Exception if the address or data is invalid or the command could not be sent.
     */
    protected ElectroluxMessage sendMessage(int machineAddress, String commandCode, byte[] data) throws Exception {
        return sendMessage(machineAddress, commandCode, data, true);
    }

    //region Methods to be overridden.

    public ElectroluxAnswer parseMessages(byte[] bytes) {

        // Layout: byte 0 is the slave ID, byte 1 the machine address, then the command code, then
        // data, with the last two bytes as checksum. A shorter input than 5 bytes, or 6 with a
        // two-byte code, is no whole answer and gives null.
        if (bytes.length < 5 || (Byte.toUnsignedInt(bytes[2]) == 0x15 && bytes.length < 6)) {
            return null;
        }
        ElectroluxAnswer answer = new ElectroluxAnswer();

        answer.setTotalLength(bytes.length);

        answer.setChecksumBytes(Arrays.copyOfRange(bytes, bytes.length - 2, bytes.length));

        answer.setSlaveID(bytes[0]);

        answer.setMachineAddress(bytes[1]);

        int offset = 1;

        // A 0x15 at index 2 marks a two-byte command code. Data then starts at index 4 instead of
        // 3, so it is one byte shorter.
        if (Byte.toUnsignedInt(bytes[2]) == 0x15) {
            offset = 2;
        }

        answer.setCommandCode(Arrays.copyOfRange(bytes, 2, 2 + offset));
        answer.setData(Arrays.copyOfRange(bytes, 2 + offset, bytes.length - 2));

        answer.setDataLength(answer.getData().length);

        return answer;
    }

    public void verifyMessageStatus(ElectroluxAnswer answer) {
        // Nothing to verify by default.
    }

    //endregion

    protected byte getBit(byte value, int bitPosition) {
        // The byte is sign-extended before the shift, but masking with 1 still yields the right
        // bit for positions 0..7. Example: 0x05 at position 2 gives 1.
        int bit = value >> bitPosition;
        return (byte) (bit & 1);
    }

    public static byte setBit(byte store, int indexStart, int bit) {
        return setBit(store, indexStart, (byte) bit);
    }

    /**
     * Only bitValue 1 sets the bit; any other value clears it. Indexes 8..31 fall outside the byte
     * after the cast and leave store unchanged.
     */
    protected static byte setBit(byte store, int indexStart, byte bitValue) {
        if (bitValue == 1) {
            return (byte) (store | (1 << indexStart));
        } else {
            return (byte) (store & ~(1 << indexStart));
        }
    }

    public enum REQUEST_FLAGS {
        SHORT_DESCRIPTION_PROGRAM,
        LONG_DESCRIPTION_PROGRAM,
        CURRENT_TIME,
        TIME_FOR_LAST_POWER_UP,
        TIME_FOR_LAST_POWER_DOWN,
        NOT_OUT_OF_OPERATION,
        OUT_OF_OPERATION,
    }

    //endregion
}
