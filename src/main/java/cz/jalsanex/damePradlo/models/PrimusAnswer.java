/*
 * Parses one raw response frame from a device into its parts: an acknowledge byte at index 0, a
 * two-character hex slave address just before the STX byte 0x02, and a two-character command code
 * just after it. Colon-separated data fields run up to the ETX byte 0x03, and a final byte sits at
 * the end. All parsing happens once in the byte-array constructor, which fills the fields and sets
 * isValid; getters and setters only expose or overwrite stored values and never re-parse. Any
 * failure during parsing is logged and leaves isValid false, so callers should check it before
 * reading other fields.
 */
package cz.jalsanex.damePradlo.models;

import cz.jalsanex.damePradlo.ExceptionHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrimusAnswer {
    private static Logger LOGGER = LoggerFactory.getLogger(ExceptionHandler.class);

    private byte[] originalResponse;
    private byte ackByte;
    private byte[] slaveAddressBytes;
    private String slaveAddressString;
    private int slaveAddressInt;
    private byte[] commandCodeBytes;
    private String commandCodeString;
    private byte[] dataBytes;
    private List<String> data;
    private byte[] crc;
    private byte lastByte;
    private int slaveAddressFirstBytePostition;
    private int slaveAddressLastBytePostition;
    private int stxBytePosition;
    private int commandCodeFirstBytePosition;
    private int commandCodeLastBytePosition;
    private int etxBytePosition;
    private int dataFirstBytePosition;
    private int dataLastBytePosition;
    private int dataBytesLength;
    private int dataLength;
    /**
     * Stays false until the constructor reaches its last step, so an object from the no-argument
     * constructor or from a failed parse reports invalid.
     */
    private boolean isValid = false;

    public PrimusAnswer() {

    }

    /**
     * Example: bytes ACK, '0', 'A', 0x02, '1', '2', ':', '3', '4', 0x03, X give STX at 3 and
     * address bytes 1..2 as "0A". The command "12" comes from 4..5. Data bytes 6..8 read ":34",
     * which splits to "" and "34" and ends as the single field "34".
     */
    public PrimusAnswer(byte[] originalResponse) {
        this.originalResponse = originalResponse;
        try {
            this.ackByte = originalResponse[0];

            // Scans the whole array and overwrites the position on every match, so the last 0x02
            // and the last 0x03 win, including any that occur inside the data or after ETX.
            for (int i = 0; i < originalResponse.length; i++) {
                byte currentByte = originalResponse[i];
                if (currentByte == (byte) 0x2) {
                    this.stxBytePosition = i;
                }
                if (currentByte == (byte) 0x3) {
                    this.etxBytePosition = i;
                }
            }
            // If no 0x02 is found the position stays 0, the address range starts at -2 and
            // copyOfRange throws, which lands in the catch and marks the frame invalid.
            this.slaveAddressFirstBytePostition = this.stxBytePosition - 2;
            this.slaveAddressLastBytePostition = this.slaveAddressFirstBytePostition + 1;
            this.slaveAddressBytes = Arrays.copyOfRange(originalResponse, this.slaveAddressFirstBytePostition, this.slaveAddressLastBytePostition + 1);
            this.slaveAddressString = new String(this.slaveAddressBytes);
            // The address is sent as two ASCII hex digits: "0A" gives 10.
            this.slaveAddressInt = Integer.parseInt(this.slaveAddressString, 16);
            this.commandCodeFirstBytePosition = this.stxBytePosition + 1;
            this.commandCodeLastBytePosition = this.commandCodeFirstBytePosition + 1;
            this.commandCodeBytes = Arrays.copyOfRange(originalResponse, this.commandCodeFirstBytePosition, this.commandCodeLastBytePosition + 1);
            this.commandCodeString = new String(commandCodeBytes);
            // Data begins two bytes after the command code's first byte, directly after the code.
            this.dataFirstBytePosition = this.commandCodeFirstBytePosition + 2;
            // If ETX sits right at the data start the range is empty; if it sits any earlier, the
            // end falls below the start and copyOfRange throws, ending in the invalid state.
            this.dataLastBytePosition = this.etxBytePosition - 1;
            // The number of data bytes copied: 6 for data at 6..11.
            this.dataBytesLength = this.dataLastBytePosition - this.dataFirstBytePosition + 1;
            this.dataBytes = Arrays.copyOfRange(originalResponse, dataFirstBytePosition, dataLastBytePosition + 1);
            // A leading colon makes split return an empty first entry, which is removed next;
            // split also drops trailing empty entries. Empty data splits to a single empty string,
            // so after the removal dataLength is 0.
            this.data = new ArrayList<String>(Arrays.asList(new String(this.dataBytes).split(":")));
            if (this.data.get(0).equals("")) {
                this.data.remove(0);
            }
            this.dataLength = this.data.size();
            // Read from the end of the array, independent of where ETX was found.
            this.lastByte = originalResponse[originalResponse.length - 1];
            this.isValid = true;
        } catch (Exception e) {
            this.isValid = false;
            ExceptionHandler.logException(e);
            LOGGER.error(e.getMessage());
            LOGGER.error(Arrays.toString(e.getStackTrace()));
        }

    }

    public byte[] getOriginalResponse() {
        return originalResponse;
    }

    public void setOriginalResponse(byte[] originalResponse) {
        this.originalResponse = originalResponse;
    }

    public byte getAckByte() {
        return ackByte;
    }

    public void setAckByte(byte ackByte) {
        this.ackByte = ackByte;
    }

    public byte[] getSlaveAddressBytes() {
        return slaveAddressBytes;
    }

    public void setSlaveAddressBytes(byte[] slaveAddressBytes) {
        this.slaveAddressBytes = slaveAddressBytes;
    }

    public String getSlaveAddressString() {
        return slaveAddressString;
    }

    public void setSlaveAddressString(String slaveAddressString) {
        this.slaveAddressString = slaveAddressString;
    }

    public int getSlaveAddressInt() {
        return slaveAddressInt;
    }

    public void setSlaveAddressInt(int slaveAddressInt) {
        this.slaveAddressInt = slaveAddressInt;
    }

    public byte[] getCommandCodeBytes() {
        return commandCodeBytes;
    }

    public void setCommandCodeBytes(byte[] commandCodeBytes) {
        this.commandCodeBytes = commandCodeBytes;
    }

    public String getCommandCodeString() {
        return commandCodeString;
    }

    public void setCommandCodeString(String commandCodeString) {
        this.commandCodeString = commandCodeString;
    }

    public byte[] getDataBytes() {
        return dataBytes;
    }

    public void setDataBytes(byte[] dataBytes) {
        this.dataBytes = dataBytes;
    }

    public List<String> getData() {
        return data;
    }

    public void setData(List<String> data) {
        this.data = data;
    }

    public byte[] getCrc() {
        return crc;
    }

    public void setCrc(byte[] crc) {
        this.crc = crc;
    }

    public byte getLastByte() {
        return lastByte;
    }

    public void setLastByte(byte lastByte) {
        this.lastByte = lastByte;
    }

    public int getSlaveAddressFirstBytePostition() {
        return slaveAddressFirstBytePostition;
    }

    public void setSlaveAddressFirstBytePostition(int slaveAddressFirstBytePostition) {
        this.slaveAddressFirstBytePostition = slaveAddressFirstBytePostition;
    }

    public int getSlaveAddressLastBytePostition() {
        return slaveAddressLastBytePostition;
    }

    public void setSlaveAddressLastBytePostition(int slaveAddressLastBytePostition) {
        this.slaveAddressLastBytePostition = slaveAddressLastBytePostition;
    }

    public int getStxBytePosition() {
        return stxBytePosition;
    }

    /**
     * Setters store values as given and don't recompute dependent fields; changing a position
     * leaves the copied bytes and the parsed data untouched.
     */
    public void setStxBytePosition(int stxBytePosition) {
        this.stxBytePosition = stxBytePosition;
    }

    public int getCommandCodeFirstBytePosition() {
        return commandCodeFirstBytePosition;
    }

    public void setCommandCodeFirstBytePosition(int commandCodeFirstBytePosition) {
        this.commandCodeFirstBytePosition = commandCodeFirstBytePosition;
    }

    public int getCommandCodeLastBytePosition() {
        return commandCodeLastBytePosition;
    }

    public void setCommandCodeLastBytePosition(int commandCodeLastBytePosition) {
        this.commandCodeLastBytePosition = commandCodeLastBytePosition;
    }

    public int getEtxBytePosition() {
        return etxBytePosition;
    }

    public void setEtxBytePosition(int etxBytePosition) {
        this.etxBytePosition = etxBytePosition;
    }

    public int getDataFirstBytePosition() {
        return dataFirstBytePosition;
    }

    public void setDataFirstBytePosition(int dataFirstBytePosition) {
        this.dataFirstBytePosition = dataFirstBytePosition;
    }

    public int getDataLastBytePosition() {
        return dataLastBytePosition;
    }

    public void setDataLastBytePosition(int dataLastBytePosition) {
        this.dataLastBytePosition = dataLastBytePosition;
    }

    public int getDataBytesLength() {
        return dataBytesLength;
    }

    public void setDataBytesLength(int dataBytesLength) {
        this.dataBytesLength = dataBytesLength;
    }

    public int getDataLength() {
        return dataLength;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    public boolean isValid() {
        return isValid;
    }

    public void setValid(boolean valid) {
        isValid = valid;
    }
}
