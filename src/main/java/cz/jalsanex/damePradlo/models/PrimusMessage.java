/*
 * Builds one framed byte command from a destination header and a data payload. Both constructors
 * store the two parts and then call createCommand, which sizes the array, copies each part in and
 * appends a checksum that calculateCrc computes over the bytes already written. commandToString
 * renders the finished array as spaced hex. The setters change only their own field and leave the
 * built command as it was, until setCommand replaces it.
 */
package cz.jalsanex.damePradlo.models;

import cz.jalsanex.damePradlo.ExceptionHandler;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HexFormat;

public class PrimusMessage {
    /**
     * Each parseHex call yields a one-byte array whose single element is taken, giving framing
     * bytes 0x01, 0x02, 0x03 and 0x0D.
     */
    private byte soh = HexFormat.of().parseHex("01")[0];
    private byte destinationHeader[];
    private byte stx = HexFormat.of().parseHex("02")[0];
    private byte data[];
    private byte etx = HexFormat.of().parseHex("03")[0];
    private byte crc[];
    private byte cr = HexFormat.of().parseHex("0D")[0];
    private byte command[];
    /**
     * Length of command as built, used as the loop bound in commandToString.
     */
    private int totalLength;

    public PrimusMessage(byte[] destinationHeader, byte[] data) {
        this.destinationHeader = destinationHeader;
        this.data = data;
        createCommand();
    }

    public PrimusMessage(String destinationHeader, String data) {
        try {
            // US-ASCII encodes one byte per character, so the header length in bytes equals its
            // character count.
            this.destinationHeader = destinationHeader.getBytes("US-ASCII");
            this.data = data.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            ExceptionHandler.logException(e);
        }
        createCommand();
    }

    // Layout: SOH, destination header, STX, data, ETX, two ASCII hex checksum chars, CR
    private void createCommand(){
        int i = 0;
        int startDh = 1;
        int lengthDh = destinationHeader.length;
        int startStx = startDh + lengthDh;
        int lengthD = data.length;
        int startD = startStx + 1;
        int startEtx = startD + lengthD;
        int lengthCrc = 2;
        int startCrc = startEtx + 1;
        int startCr = startCrc + lengthCrc;
        // For a one-byte header and one-byte data this gives 1+1+1+1+1+2+1 = 8 bytes.
        totalLength = 1 + lengthDh + 1 + lengthD + 1 + lengthCrc + 1;
        command = new byte[totalLength];
        //add soh
        command[0] = soh;

        i = startDh;
        //dh
        for (byte b : destinationHeader) {
            command[i] = b;
            i++;
        }
        //stx
        command[startStx] = stx;

        i = startD;
        //data
        for (byte b : data) {
            command[i] = b;
            i++;
        }

        //etx
        command[startEtx] = etx;

        //crc
        crc = calculateCrc(startCrc);
        // The checksum is computed only after ETX is written, because calculateCrc sums command up
        // to startCrc; the two returned characters then fill startCrc and startCrc+1, leaving the
        // last slot for CR.
        i = startCrc;
        for (byte b : crc) {
            command[i] = b;
            i++;
        }

        //cr
        command[startCr] = cr;
    }

    // Sum of all bytes before the checksum position, modulo 256, as upper-case ASCII hex
    private byte[] calculateCrc(int crcPos){
        // Only the copy's length is used; the loop reads command directly, so every position
        // before crcPos must already be filled.
        byte[] crcUnsignedBytes = Arrays.copyOfRange(command, 0, crcPos);
        int commandNumber = 0;
        for (int i = 0; i < crcUnsignedBytes.length; i++) {

            commandNumber = commandNumber + Byte.toUnsignedInt(command[i]);
        }

        byte[] newCrc = new byte[2];
        // Example: header "A" and data "B" give bytes 01 41 02 42 03 hex, a sum of 137, which is
        // 89 hex, so the checksum is the characters '8' and '9'; %02X pads sums below 16 with a
        // leading zero so two characters always result.
        String crcHex = String.format("%02X", commandNumber%256);
        try {
            newCrc = crcHex.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            ExceptionHandler.logException(e);
        }
        return newCrc;
    }

    public String commandToString(){
        String msgString = "";
        for (int i = 0; i < totalLength; i++) {
            // Each byte is masked to 0-255 and printed in base 16, with a zero added before single
            // digits; the example above prints as 01 41 02 42 03 38 39 0D after upper-casing and
            // trimming the final space.
            msgString = msgString + (Integer.toString((command[i]&0xff), 16).length()>1 ? (Integer.toString((command[i]&0xff), 16)+ " ") : "0" + Integer.toString((command[i]&0xff), 16)+ " ");
        }

        return msgString.toUpperCase().trim();
    }

    public byte[] getDecimalASCIICodeBytes(String word) {
        // The digit string is encoded with the platform default charset.
        return getDecimalASCIICode(word).getBytes();
    }

    public String getDecimalASCIICode(String word) {
        char[] chars = word.toCharArray();
        StringBuilder asciiRepresentation = new StringBuilder();
        // Each char widens to its code and is appended in decimal with no separator, so "AB" gives
        // "6566".
        for (int value : chars) {
            asciiRepresentation.append(value);
        }

        return asciiRepresentation.toString();
    }

    public byte[] getHexASCIICodeBytes(String word) {
        return getHexASCIICode(word).getBytes();
    }

    public String getHexASCIICode(String word) {
        char[] chars = word.toCharArray();
        StringBuilder asciiRepresentation = new StringBuilder();
        for (int value : chars) {
            // Hex codes are appended without padding or separator, so "AB" gives "4142" but a char
            // below 0x10 adds one digit.
            asciiRepresentation.append(Integer.toHexString(value));
        }

        return asciiRepresentation.toString();
    }

    public byte getSoh() {
        return soh;
    }

    public void setSoh(byte soh) {
        this.soh = soh;
    }

    public byte[] getDestinationHeader() {
        return destinationHeader;
    }

    public void setDestinationHeader(byte[] destinationHeader) {
        this.destinationHeader = destinationHeader;
    }

    public byte getStx() {
        return stx;
    }

    public void setStx(byte stx) {
        this.stx = stx;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte getEtx() {
        return etx;
    }

    public void setEtx(byte etx) {
        this.etx = etx;
    }

    public byte[] getCrc() {
        return crc;
    }

    public void setCrc(byte[] crc) {
        this.crc = crc;
    }

    public byte getCr() {
        return cr;
    }

    public void setCr(byte cr) {
        this.cr = cr;
    }

    public byte[] getCommand() {
        return command;
    }

    public void setCommand(byte[] command) {
        this.command = command;
    }

}
