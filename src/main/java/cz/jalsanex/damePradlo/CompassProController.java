/*
 * Builds command frames for a protocol variant identified by "A9" and sends them through the
 * serial link that ElectroluxController opens. Each command has a method that takes an address and
 * passes a hex command code and optional data to the inherited sendMessage, which writes the
 * frame, retries and parses the reply. Overloads without an address use 0. Typed overloads first
 * pack enum values and numbers into raw data bytes, then call the raw-byte overload. Send failures
 * are logged and swallowed, so callers never see an exception from sendMessage.
 */
package cz.jalsanex.damePradlo;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CompassProController extends ElectroluxController {

    static {
        // PROTOCOL_IDENTIFICATION_STRING is a static field of the superclass, so this write is
        // shared by every ElectroluxController subclass; sendMessage reads it each time it builds
        // a frame.
        PROTOCOL_IDENTIFICATION_STRING = "A9";
    }

    /**
     * The superclass opens the port here and throws IllegalStateException if it cannot be opened,
     * so a constructed controller always holds an open connection.
     */
    public CompassProController(String portPath, int baudRate, int dataBits, int stopBits) {
        super(portPath, baudRate, dataBits, stopBits);
    }

    //region "0x10" - Message status command.

    public void sendMessageStatusCommand(int machineAddress) {
        String commandCode = "10";

        // sendMessage throws when the address is above 127, when data is longer than 7 bytes, or
        // when no answer arrives within RETRY_TIMES attempts; the catch only logs, so the method
        // returns normally in every case.
        try {
            sendMessage(machineAddress, commandCode, null);
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }
    }

    /**
     * Address 0 is the default target for every overload without an address.
     */
    public void sendMessageStatusCommand() {
        sendMessageStatusCommand(0);
    }

    //endregion

    //region "0x11" - Program selection / start acceptance command.
    /**
     * Program selection / start acceptance command.
     */
    public void sendProgramSelectionStartAcceptanceCommand(int machineAddress, MACHINE_STATUS_BP1 statusBP1, MACHINE_STATUS_BP2[] statusBP2) {
        String commandCode = "11";

        // Byte 0 carries the BP1 flag and byte 1 the BP2 flags; both start at zero, so only the
        // chosen bits end up set.
        byte[] statusBytes = new byte[2];

        try {
            // NONE has index 99, and Java masks an int shift count to its low 5 bits, so 1 << 99
            // equals 1 << 3; without this check NONE would set bit 3.
            if (statusBP1 != MACHINE_STATUS_BP1.NONE) {
                statusBytes[0] = setBit(statusBytes[0], statusBP1.getBitIndex(), 1);
            }

            // BP2 flags are OR-ed together; PAUSE_DISABLED (2) plus ABORT_PROGRAM_DISABLED (5)
            // gives 0b00100100 = 0x24. A null array throws NullPointerException inside the try, so
            // it is only logged.
            for (MACHINE_STATUS_BP2 status : statusBP2) {
                if (status != MACHINE_STATUS_BP2.NONE) {
                    statusBytes[1] = setBit(statusBytes[1], status.getBitIndex(), 1);
                }
            }

            sendMessage(machineAddress, commandCode, statusBytes);

        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }
    }

    public void sendProgramSelectionStartAcceptanceCommand(MACHINE_STATUS_BP1 statusBP1, MACHINE_STATUS_BP2[] statusBP2) {
        sendProgramSelectionStartAcceptanceCommand(0, statusBP1, statusBP2);
    }

    public void sendProgramSelectionStartAcceptanceCommand(int machineAddress, MACHINE_STATUS_BP1 statusBP1, MACHINE_STATUS_BP2 statusBP2) {
        // A single flag is wrapped in a one-element array so that one bit-packing path serves both
        // overloads.
        sendProgramSelectionStartAcceptanceCommand(machineAddress, statusBP1, new MACHINE_STATUS_BP2[]{statusBP2});
    }

    public void sendProgramSelectionStartAcceptanceCommand(MACHINE_STATUS_BP1 statusBP1, MACHINE_STATUS_BP2 statusBP2) {
        sendProgramSelectionStartAcceptanceCommand(0, statusBP1, statusBP2);

    }


    //endregion

    //region "0x12" - Read detergent status of machine command.

    public void sendGetDetergentStatusCommand(int machineAddress) {
        String commandCode = "12";

        try {
            sendMessage(machineAddress, commandCode, null);
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }
    }

    public void sendGetDetergentStatusCommand() {
        sendGetDetergentStatusCommand(0);
    }

    //endregion

    //region "0x13" - Read current weight of clothes / laundry in machine command.

    public void sendGetActualWeightCommand(int machineAddress) {
        String commandCode = "13";

        try {
            sendMessage(machineAddress, commandCode, null);
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }
    }

    public void sendGetActualWeightCommand() {
        sendGetActualWeightCommand(0);
    }

    //endregion

    //region "0x14" - Read machine error code command.

    public void sendGetErrorCodeCommand(int machineAddress) {
        String commandCode = "14";

        try {
            sendMessage(machineAddress, commandCode, null);
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }
    }

    public void sendGetErrorCodeCommand() {
        sendGetErrorCodeCommand(0);
    }

    //endregion

    //region "0x15" - Read machine batch command.

    public void sendGetBatchIDCommand(int machineAddress) {
        String commandCode = "15";

        try {
            sendMessage(machineAddress, commandCode, null);
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }
    }

    public void sendGetBatchIDCommand() {
        sendGetBatchIDCommand(0);
    }

    //endregion

    //region "0x16" - Read Machine Program Information Command.

    public void sendGetMachineProgramInformationCommand(int machineAddress) {
        String commandCode = "16";

        try {
            sendMessage(machineAddress, commandCode, null);
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }
    }

    public void sendGetMachineProgramInformationCommand() {
        sendGetMachineProgramInformationCommand(0);
    }

    //endregion

    //region "0x17" - Remote Program Selection Command.

    /**
     * Remote Program Selection Command.
     */
    public void sendRemoteProgramSelectionCommand(int machineAddress, byte[] data) {
        String commandCode = "17";

        try {
            sendMessage(machineAddress, commandCode, data);
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }
    }


    public void sendRemoteProgramSelectionCommand(byte[] data) {
        sendRemoteProgramSelectionCommand(0, data);
    }

    public void sendRemoteProgramSelectionCommand(int machineAddress, int activeProgramNumber, TRIANGLE_PROGRAM triangleProgram, byte[] optionButtons, int extraDryingTime) {

        // This is an 11-byte scratch buffer. Only indexes 2..8 are sent, which gives 7 bytes,
        // exactly the longest data sendMessage accepts.
        byte[] data = new byte[11];

        // These argument checks run outside any try, so an IllegalArgumentException reaches the
        // caller, unlike send failures.
        if (activeProgramNumber > 55) {
            throw new IllegalArgumentException("Active program number too high");
        }

        // Exactly two option bytes are required because they fill indexes 5 and 6. A null array
        // fails here with NullPointerException.
        if (optionButtons.length < 2) {
            throw new IllegalArgumentException("Option buttons byte array is too short. It should be exactly 2 bytes long.");
        }

        if (optionButtons.length > 2) {
            throw new IllegalArgumentException("Option buttons byte array is too long. It should be exactly 2 bytes long.");
        }

        // Values up to 255 fit in the single byte written at index 7.
        if (extraDryingTime > 255) {
            throw new IllegalArgumentException("Extra drying time is too high. It should be less than 255.");
        }

        // putInt writes big-endian into indexes 0..3; program 42 gives 00 00 00 2A, so the sent
        // slice starts with the high and low bytes 00 2A.
        ByteBuffer.wrap(data).position(0)
                .putInt(activeProgramNumber);

        // Each wrap is a fresh view over the same array with its own position, so the writes land
        // in data at the stated index.
        ByteBuffer.wrap(data).position(4)
                .put(triangleProgram.getByteValue());

        ByteBuffer.wrap(data).position(5)
                .put(optionButtons);

        // This takes the last byte of the big-endian int, its low byte; 200 becomes C8 at index 7.
        // Index 8 is never written and stays zero.
        ByteBuffer.wrap(data).position(7)
                .put(Arrays.copyOfRange(ByteBuffer.allocate(4).putInt(extraDryingTime).array(), 3, 4));

        // Bytes 2..8: program number (hi, lo), triangle program, option buttons, extra drying time, zero.
        sendRemoteProgramSelectionCommand(machineAddress, Arrays.copyOfRange(data, 2, 9));
    }

    public void sendRemoteProgramSelectionCommand(int activeProgramNumber, TRIANGLE_PROGRAM triangleProgram, byte[] optionButtons, int extraDryingTime) {
        sendRemoteProgramSelectionCommand(0, activeProgramNumber, triangleProgram, optionButtons, extraDryingTime);
    }

    //endregion

    //region "0x18" - Set Machine Configuration Command.

    public void sendSetMachineConfigurationCommand(int machineAddress, byte[] data) {
        String commandCode = "18";

        try {
            sendMessage(machineAddress, commandCode, data);
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }
    }

    public void sendSetMachineConfigurationCommand(byte[] data) {
        sendSetMachineConfigurationCommand(0, data);
    }

    public void sendSetMachineConfigurationCommand(int machineAddress, CONFIGURATION_PARAMETER configurationParameter, CONFIGURATION_ACTION configurationAction) {

        // Data is the parameter byte followed by the action byte; RAPID_ADVANCE_ALLOWED with
        // YES_ACTIVE_DURING_ALL_PROGRAM_RUN gives 01 02.
        byte[] data = new byte[2];

        ByteBuffer.wrap(data).position(0)
                .put(configurationParameter.getByteValue());

        ByteBuffer.wrap(data).position(1)
                .put(configurationAction.getByteValue());

        sendSetMachineConfigurationCommand(machineAddress, data);
    }

    public void sendSetMachineConfigurationCommand(CONFIGURATION_PARAMETER configurationParameter, CONFIGURATION_ACTION configurationAction) {
        sendSetMachineConfigurationCommand(0, configurationParameter, configurationAction);
    }

    //endregion

    //region "0x19" - Read Machine Configuration Command.

    public void sendGetMachineConfigurationCommand(int machineAddress, byte[] data) {
        String commandCode = "19";

        try {
            sendMessage(machineAddress, commandCode, data);
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }
    }

    public void sendGetMachineConfigurationCommand(byte[] data) {
        sendGetMachineConfigurationCommand(0, data);
    }

    public void sendGetMachineConfigurationCommand(int machineAddress, CONFIGURATION_PARAMETER configurationParameter) {

        // The read request carries only the parameter byte, with no action.
        byte[] data = new byte[1];

        ByteBuffer.wrap(data).position(0)
                .put(configurationParameter.getByteValue());

        sendGetMachineConfigurationCommand(machineAddress, data);
    }

    public void sendGetMachineConfigurationCommand(CONFIGURATION_PARAMETER configurationParameter) {
        sendGetMachineConfigurationCommand(0, configurationParameter);
    }

    //endregion

    //region "0x20" - Send Fixed Text Message.

    public void sendSendFixedTextMessageCommand(int machineAddress, byte[] data) {
        String commandCode = "20";

        try {
            sendMessage(machineAddress, commandCode, data);
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }
    }

    public void sendSendFixedTextMessageCommand(byte[] data) {
        sendSendFixedTextMessageCommand(0, data);
    }

    public void sendSendFixedTextMessageCommand(int machineAddress,
                                                TEXT_MESSAGE_LANGUAGE language,
                                                TEXT_MESSAGE_CONTENT content,
                                                int value,
                                                TEXT_MESSAGE_DECIMAL decimal) {

        // Layout: language, content, value high byte, value low byte, decimal flag.
        byte[] data = new byte[5];

        ByteBuffer.wrap(data).position(0)
                .put(language.getByteValue());

        ByteBuffer.wrap(data).position(1)
                .put(content.getByteValue());

        // Only the low 16 bits of value are kept, big-endian; 1250 (0x04E2) becomes 04 E2, and
        // 70000 (0x11170) becomes 11 70.
        ByteBuffer.wrap(data).position(2)
                .put(Arrays.copyOfRange(ByteBuffer.allocate(4).putInt(value).array(), 2, 4));

        ByteBuffer.wrap(data).position(4)
                .put(decimal.getByteValue());

        sendSendFixedTextMessageCommand(machineAddress, data);
    }

    public void sendSendFixedTextMessageCommand(TEXT_MESSAGE_LANGUAGE language,
                                                TEXT_MESSAGE_CONTENT content,
                                                int value,
                                                TEXT_MESSAGE_DECIMAL decimal) {
        sendSendFixedTextMessageCommand(0, language, content, value, decimal);
    }

    //endregion

    //region "0x21" - Read Internal Filter Remaining Time To Error Command

    public void sendGetInternalFilterRemainingTimeToErrorCommand(int machineAddress) {
        String commandCode = "21";

        try {
            sendMessage(machineAddress, commandCode, null);
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }
    }

    public void sendGetInternalFilterRemainingTimeToErrorCommand() {
        sendGetInternalFilterRemainingTimeToErrorCommand(0);
    }

    //endregion

    //region "0x4F" - Read Supported Protocol Revision Command.

    public void sendGetSupportedProtocolRevisionCommand(int machineAddress) {
        String commandCode = "4F";

        try {
            sendMessage(machineAddress, commandCode, null);
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }
    }

    public void sendGetSupportedProtocolRevisionCommand() {
        sendGetSupportedProtocolRevisionCommand(0);
    }

    //endregion

    //region Enums

    public enum MACHINE_STATUS_BP1 {
        /**
         * Each constant's number is the bit position it sets in the first status byte of command
         * 0x11.
         */
        SELECTED_PROGRAM_ALLOWED_TO_START(0),
        SELECTED_PROGRAM_NOT_ALLOWED_TO_START_TOO_LONG_PROGRAM_TIME(1),
        SELECTED_PROGRAM_NOT_ALLOWED_TO_START_NOT_ENOUGH_MONEY(2),
        SELECTED_PROGRAM_NOT_ALLOWED_TO_START_START_NOT_ALLOWED(3),
        SELECTED_PROGRAM_NOT_ALLOWED_TO_START_MACHINE_NOT_RESERVED(4),
        RESET_OF_PROGRAM_SELECTION(5),
        ABORT_DRIER_PROGRAM(6),
        /**
         * 99 is a sentinel meaning no flag; it must never reach setBit.
         */
        NONE(99);

        /**
         * Used with setBit as 1 << bitIndex.
         */
        private final int bitIndex;

        MACHINE_STATUS_BP1(int bitIndex) {
            this.bitIndex = bitIndex;
        }

        public int getBitIndex() {
            return this.bitIndex;
        }
    }

    /**
     * Each constant's number is the bit position it sets in the second status byte of command
     * 0x11; several can be combined in one byte.
     */
    public enum MACHINE_STATUS_BP2 {
        INTERRUPT_REGRET_MENU_TIME(0),
        INTERRUPT_REGRET_TIME(1),
        PAUSE_DISABLED(2),
        RAPID_ADVANCE_DISABLED(3),
        PROGRAM_CHANGE_ALLOWED_DISABLED(4),
        ABORT_PROGRAM_DISABLED(5),
        /**
         * 99 is a sentinel, skipped by the packing loop for the same shift-masking reason as the
         * BP1 sentinel.
         */
        NONE(99);

        private final int bitIndex;

        MACHINE_STATUS_BP2(int bitIndex) {
            this.bitIndex = bitIndex;
        }

        public int getBitIndex() {
            return this.bitIndex;
        }
    }

    /**
     * The value is written as one byte between the program number and the option buttons of
     * command 0x17.
     */
    public enum TRIANGLE_PROGRAM {
        NONE(0),
        ECO(1),
        TIME(2),
        PERFORMANCE_CARE(3);

        private final int intValue;

        TRIANGLE_PROGRAM(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return this.intValue;
        }

        /**
         * Returns a new one-element array on each call, which ByteBuffer.put copies into the
         * frame; the cast keeps the low 8 bits.
         */
        public byte[] getByteValue() {
            byte[] value = new byte[1];
            value[0] = (byte) this.intValue;
            return value;
        }
    }

    /**
     * Sent as the first data byte of command 0x18 and as the only data byte of command 0x19.
     */
    public enum CONFIGURATION_PARAMETER {
        PAUSE_ALLOWED(0),
        RAPID_ADVANCE_ALLOWED(1),
        PROGRAM_CHANGE_ALLOWED(2),
        ABORT_PROGRAM_ALLOWED(3),
        SHOW_STATISTICS_MENU(4),
        SHOW_OPERATION_MENU(5),
        SHOW_ADJUST_SPEED_MENU(6);

        private final int intValue;

        CONFIGURATION_PARAMETER(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return this.intValue;
        }

        /**
         * A one-byte array lets ByteBuffer.put(byte[]) place it directly at the chosen index.
         */
        public byte[] getByteValue() {
            byte[] value = new byte[1];
            value[0] = (byte) this.intValue;
            return value;
        }
    }

    /**
     * Sent as the second data byte of command 0x18, after the parameter.
     */
    public enum CONFIGURATION_ACTION {
        NO(0),
        YES_ACTIVE_DURING_REGRET_TIME_ONLY(1),
        YES_ACTIVE_DURING_ALL_PROGRAM_RUN(2);

        private final int intValue;

        CONFIGURATION_ACTION(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return this.intValue;
        }

        public byte[] getByteValue() {
            byte[] value = new byte[1];
            value[0] = (byte) this.intValue;
            return value;
        }
    }

    /**
     * Sent as the first data byte of command 0x20.
     */
    public enum TEXT_MESSAGE_LANGUAGE {
        DEFAULT_LANGUAGE(0),
        SECOND_LANGUAGE(1);

        private final int intValue;

        TEXT_MESSAGE_LANGUAGE(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return this.intValue;
        }

        public byte[] getByteValue() {
            byte[] value = new byte[1];
            value[0] = (byte) this.intValue;
            return value;
        }
    }

    /**
     * Sent as the second data byte of command 0x20, ahead of the two value bytes.
     */
    public enum TEXT_MESSAGE_CONTENT {
        CLEAR_MESSAGE(0),
        CARD_BALANCE_IS_X(1),
        X_PRICE(2),
        LOW_FUNDS(3),
        CARD_ERROR(4),
        PLEASE_PAY(5),
        INSERT_CARD(6),
        OUT_OF_SERVICE(7),
        PRESS_KNOB_TO_START(8);

        private final int intValue;

        TEXT_MESSAGE_CONTENT(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return this.intValue;
        }

        /**
         * Casting to byte keeps the low 8 bits, and every listed value fits.
         */
        public byte[] getByteValue() {
            byte[] value = new byte[1];
            value[0] = (byte) this.intValue;
            return value;
        }
    }

    /**
     * Sent as the fifth and last data byte of command 0x20, after the two value bytes.
     */
    public enum TEXT_MESSAGE_DECIMAL {
        NO(0),
        YES(1);

        private final int intValue;

        TEXT_MESSAGE_DECIMAL(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return this.intValue;
        }

        public byte[] getByteValue() {
            byte[] value = new byte[1];
            value[0] = (byte) this.intValue;
            return value;
        }
    }


    //endregion
}
