/*
 * Builds and sends the general-protocol commands: each method picks a fixed hex control code,
 * assembles an optional byte payload and hands both, with a module ID, to the inherited
 * sendMessage. Every overload without a module ID delegates with module 0. Exceptions from
 * building or sending are logged through ExceptionHandler and never reach the caller, so a failed
 * command leaves no trace except the log entry. The static block sets the inherited protocol
 * identification string to "81" when the class is first initialized, which happens before any
 * instance can send.
 */
package cz.jalsanex.damePradlo;

import java.nio.ByteBuffer;
import java.util.HexFormat;

public class GeneralProtocolController extends ElectroluxController{
    /**
     * Passes the serial settings to the superclass unchanged; opening the port and framing
     * messages are left to it.
     */
    public GeneralProtocolController(String port, int baudRate, int dataBits, int stopBits){
        super(port, baudRate, dataBits, stopBits);
    }

    private int RETRY_TIMES = 3;
    static {
        // PROTOCOL_IDENTIFICATION_STRING is a static field not declared here, so this assignment
        // runs once at class initialization and changes the field for every class that reads it.
        PROTOCOL_IDENTIFICATION_STRING = "81";
    }

    /**
     * Control code "00" with no payload; moduleID selects which module the message is addressed
     * to.
     */
    public void sendSMIdentificationCommand(int moduleID){
        String controlChar = "00";
        try {
            this.sendMessage(moduleID, controlChar, null);
        }catch (Exception e){
            ExceptionHandler.logException(e);
        }

    }

    public void sendSMIdentificationCommand(){
        sendSMIdentificationCommand(0);
    }


    public void sendReadArticleNumbersCommand(int moduleID, String text){
        String controlChar = "01";
        try {
            // parseHex needs an even number of hex digits, so "0A1" throws
            // IllegalArgumentException and a null text throws NullPointerException; both are
            // logged and nothing is sent. Like several other commands here, this one uses the
            // four-argument sendMessage with false.
            this.sendMessage(moduleID, controlChar, HexFormat.of().parseHex(text), false);
        }catch (Exception e){
            ExceptionHandler.logException(e);
        }
    }

    public void sendReadArticleNumbersCommand(String text){
        sendReadArticleNumbersCommand(0, text);
    }


    public void sendGetLanguageListCommand(int moduleID){
        String controlChar = "02";
        try {
            this.sendMessage(moduleID, controlChar, null);
        }catch (Exception e){
            ExceptionHandler.logException(e);
        }
    }

    public void sendGetLanguageListCommand(){
        sendGetLanguageListCommand(0);
    }


    /**
     * The caller's byte array is passed through unchanged as the payload, with no length check
     * here.
     */
    public void sendGetTextCommand(int moduleID, byte[] data){
        String controlChar = "03";
        try {
            this.sendMessage(moduleID, controlChar, data);
        }catch (Exception e){
            ExceptionHandler.logException(e);
        }
    }

    public void sendGetTextCommand(byte[] data){
        sendGetTextCommand(0, data);
    }


    public void sendGetFixedTriangleProgramTextIndexCommand(int moduleID){
        String controlChar = "04";
        try{
            this.sendMessage(moduleID, controlChar, null);
        }catch (Exception e){
            ExceptionHandler.logException(e);
        }
    }

    public void sendGetFixedTriangleProgramTextIndexCommand(){
        sendGetFixedTriangleProgramTextIndexCommand(0);
    }


    public void sendGetOptionListCommand(int moduleID){
        String controlChar = "05";
        try{
            this.sendMessage(moduleID, controlChar, null);
        }catch (Exception e){
            ExceptionHandler.logException(e);
        }
    }

    public void sendGetOptionListCommand(){
        sendGetOptionListCommand(0);
    }


    public void sendGetProgramListCommand(int moduleID, byte[] optionsAndFlags, REQUEST_FLAGS mode){
        String controlChar = "06";
        // The request-flag byte starts at zero, and the mode sets exactly one bit in it, bit 4 or
        // bit 5, through setBit.
        byte[] data = new byte[1];
        try{
            // A null mode throws NullPointerException here, and any flag other than the two
            // program-description ones throws; both are logged and nothing is sent.
            if(mode.equals(REQUEST_FLAGS.SHORT_DESCRIPTION_PROGRAM)){
                data[0] = setBit(data[0], 4, 1);
            }
            else if(mode.equals(REQUEST_FLAGS.LONG_DESCRIPTION_PROGRAM)){
                data[0] = setBit(data[0], 5, 1);
            }
            else{
                throw new Exception("Invalid Request Flag.");
            }

            // Fewer than four bytes are right-aligned into 4: {0x12} becomes {0,0,0,0x12}, and an
            // empty array becomes four zeros. More than four bytes overflow the buffer, so the
            // call is logged and nothing is sent. array() returns the whole backing array, so the
            // leading zeros are kept.
            if(optionsAndFlags.length != 4){
                optionsAndFlags = ByteBuffer.allocate(4).position(4 - optionsAndFlags.length).put(optionsAndFlags).array();
            }

            // The payload is the four option bytes followed by the one flag byte, so five bytes in
            // all; for example {0x12} with SHORT_DESCRIPTION_PROGRAM becomes {0,0,0,0x12, flag}.
            this.sendMessage(moduleID, controlChar, ByteBuffer.allocate(optionsAndFlags.length + data.length).put(optionsAndFlags).put(data).array());
        }catch (Exception e){
            ExceptionHandler.logException(e);
        }
    }

    public void sendGetProgramListCommand(byte[] optionsAndFlags, REQUEST_FLAGS mode){
        sendGetProgramListCommand(0, optionsAndFlags, mode);
    }


    public void sendGetActivatedProgramListCommand(int moduleID){
        String controlChar = "07";
        byte[] data = new byte[1];
        // The payload is a single zero byte rather than null, sent through the four-argument
        // sendMessage with false.
        data[0] = 0x00;

        try{
            this.sendMessage(moduleID, controlChar, data, false);
        }catch (Exception e){
            ExceptionHandler.logException(e);
        }
    }

    public void sendGetActivatedProgramListCommand(){
        sendGetActivatedProgramListCommand(0);
    }


    public void sendGetBatchIDCommand(int moduleID){
        String controlChar = "08";

        try{
            this.sendMessage(moduleID, controlChar, null);
        }catch (Exception e){
            ExceptionHandler.logException(e);
        }
    }

    public void sendGetBatchIDCommand(){
        sendGetBatchIDCommand(0);
    }


    public void sendGetErrorCodeCommand(int moduleID){
        String controlChar = "09";
        try{
            this.sendMessage(moduleID, controlChar, null);
        }catch (Exception e){
            ExceptionHandler.logException(e);
        }
    }

    public void sendGetErrorCodeCommand(){
        sendGetErrorCodeCommand(0);
    }


    public void sendGetErrorCode2Command(int moduleID){
        String controlChar = "0A";
        try{
            this.sendMessage(moduleID, controlChar, null);
        }catch (Exception e){
            ExceptionHandler.logException(e);
        }
    }

    public void sendGetErrorCode2Command(){
        sendGetErrorCode2Command(0);
    }


    public void sendSetRTCCommand(int moduleID, byte[] data){
        // The set and read RTC codes share the "15" prefix and differ only in their second byte;
        // here the caller's data is sent as given.
        String controlChar = "1500";
        try{
            this.sendMessage(moduleID, controlChar, data, false);
        }catch(Exception e){
            ExceptionHandler.logException(e);
        }
    }

    public void sendSetRTCCommand(byte[] data){
        sendSetRTCCommand(0, data);
    }


    public void sendReadRTCCommand(int moduleID, REQUEST_FLAGS mode){
        String controlChar = "1501";
        try{
            byte[] timeId;
            // Each time flag maps to one payload byte, so TIME_FOR_LAST_POWER_UP sends {0x01}; any
            // other flag, or a null mode, is logged and nothing is sent.
            if(mode.equals(REQUEST_FLAGS.CURRENT_TIME)){
                timeId = HexFormat.of().parseHex("00");
            }else if(mode.equals(REQUEST_FLAGS.TIME_FOR_LAST_POWER_UP)){
                timeId = HexFormat.of().parseHex("01");
            }
            else if(mode.equals(REQUEST_FLAGS.TIME_FOR_LAST_POWER_DOWN)){
                timeId = HexFormat.of().parseHex("02");
            }
            else{
                throw new Exception("Invalid timeId Request Flag.");
            }
            this.sendMessage(moduleID, controlChar, timeId, false);
        }catch (Exception e){
            ExceptionHandler.logException(e);
        }
    }

    public void sendReadRTCCommand(REQUEST_FLAGS mode){
        sendReadRTCCommand(0, mode);
    }


    public void sendGetSupportedGeneralProtocolRevisionCommand(int moduleID){
        String controlChar = "4F";
        try{
            this.sendMessage(moduleID, controlChar, null);
        }catch (Exception e){
            ExceptionHandler.logException(e);
        }
    }

    public void sendGetSupportedGeneralProtocolRevisionCommand(){
        sendGetSupportedGeneralProtocolRevisionCommand(0);
    }


    public void sendCheckSupportedBaudRateCommand(int moduleID, byte[] data){
        String controlChar = "50";
        try{
            this.sendMessage(moduleID, controlChar, data, false);
        }catch (Exception e){
            ExceptionHandler.logException(e);
        }
    }

    public void sendCheckSupportedBaudRateCommand(byte[] data){
        sendCheckSupportedBaudRateCommand(0, data);
    }


    public void sendEnterNewBaudRateCommand(int moduleID, byte[] data){
        String controlChar = "51";
        try{
            this.sendMessage(moduleID, controlChar, data, false);
        }catch (Exception e){
            ExceptionHandler.logException(e);
        }
    }

    public void sendEnterNewBaudRateCommand(byte[] data){
        sendEnterNewBaudRateCommand(0, data);
    }


    /**
     * No module ID parameter exists for this command, so it is always addressed to module 0.
     */
    public void sendEnterStandardBaudRateCommand() {
        String controlChar = "52";
        try{
            this.sendMessage(0, controlChar, null);
        }catch (Exception e){
            ExceptionHandler.logException(e);
        }
    }


    /**
     * Like the standard baud rate command, the ping is always addressed to module 0 and has no
     * payload.
     */
    public void sendNetworkPingCommand(){
        String controlChar = "53";
        try{
            this.sendMessage(0, controlChar, null);
        }catch(Exception e){
            ExceptionHandler.logException(e);
        }
    }


    public void sendAcknowledgeCommand(int moduleID){
        String controlChar = "65";
        try{
            this.sendMessage(moduleID, controlChar, null);
        }catch(Exception e){
            ExceptionHandler.logException(e);
        }
    }

    public void sendAcknowledgeCommand(){
        sendAcknowledgeCommand(0);
    }


    public void sendNoAcknowledgeCommand(int moduleID){
        String controlChar = "66";
        try{
            this.sendMessage(moduleID, controlChar, null);
        }catch (Exception e){
            ExceptionHandler.logException(e);
        }
    }

    public void sendNoAcknowledgeCommand(){
        sendNoAcknowledgeCommand(0);
    }

    public void sendGetModeCommand(int moduleID){
        String controlChar = "71";
        try{
            this.sendMessage(moduleID, controlChar, null);
        }catch(Exception e){
            ExceptionHandler.logException(e);
        }
    }

    public void sendGetModeCommand(){
        sendGetModeCommand(0);
    }

    public void sendOutOfOperationCommand(int moduleID, REQUEST_FLAGS mode){
        String controlChar = "7F";
        try{
            byte[] selector;
            // NOT_OUT_OF_OPERATION sends {0x00} and OUT_OF_OPERATION sends {0x01}; any other flag
            // is logged and nothing is sent.
            if(mode.equals(REQUEST_FLAGS.NOT_OUT_OF_OPERATION)){
                selector = HexFormat.of().parseHex("00");
            }else if(mode.equals(REQUEST_FLAGS.OUT_OF_OPERATION)){
                selector = HexFormat.of().parseHex("01");
            }
            else{
                throw new Exception("Invalid Request Flag.");
            }
            this.sendMessage(moduleID, controlChar, selector, false);
        }catch (Exception e){
            ExceptionHandler.logException(e);
        }
    }

    public void sendOutOfOperationCommand(REQUEST_FLAGS mode){
        sendOutOfOperationCommand(0, mode);
    }

}
