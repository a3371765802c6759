package cz.jalsanex.damePradlo.models;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * Builds a frame: protocol id, address, command code, data, an optional collector byte, then two
 * checksum bytes. It is built once in the constructor, and setters do not rebuild it.
 */
public class ElectroluxMessage {

	private byte protocolIdentification;
	private byte machineAddress;
	private byte[] commandCode;
	private byte[] data;
	private byte collectorByte;
	private byte[] checksumBytes;
	private int commandCodeLength, dataLength, totalLength;
	private byte command[];
	private boolean includeCollectorBit = true;
	
	public ElectroluxMessage(String protocolIdentification, int machineAddress, String commandCode, byte[] data) {
		// Only the first parsed byte is used. The string needs an even number of hex digits and at
		// least one byte.
		this.protocolIdentification = HexFormat.of().parseHex(protocolIdentification)[0];
		// Keeps only the lowest byte of the int, e.g. 258 gives 0x02.
		this.machineAddress = ByteBuffer.allocate(4).putInt(machineAddress).array()[3];
		this.commandCode = HexFormat.of().parseHex(commandCode); 
		this.data = data;
		this.commandCodeLength = this.commandCode.length;
		this.dataLength = (data!=null ? data.length : 0);
		// Example: a 1-byte command code with 2 data bytes gives 2+5+1 = 8 bytes. With no data it
		// is 0+4+1 = 5, and no collector byte is added.
		this.totalLength = (dataLength>0 && includeCollectorBit) ? dataLength+5+commandCodeLength : dataLength+4+commandCodeLength;  // 5 = Collector byte bit7 to bit0, Checksum 2 bytes, machine address, protocol identification        +commandCodeLength = X Y where X is command code and Y are the data
		
		createCommand();
	}
	
	public ElectroluxMessage(String protocolIdentification, int machineAddress, String commandCode, byte[] data, boolean includeCollectorBit) {
		this.protocolIdentification = HexFormat.of().parseHex(protocolIdentification)[0];
		this.machineAddress = ByteBuffer.allocate(4).putInt(machineAddress).array()[3];
		this.commandCode = HexFormat.of().parseHex(commandCode); 
		this.data = data;
		this.commandCodeLength = this.commandCode.length;
		this.dataLength = (data!=null ? data.length : 0);
		this.totalLength = (dataLength>0 && includeCollectorBit) ? dataLength+5+commandCodeLength : dataLength+4+commandCodeLength;  // 5 = Collector byte bit7 to bit0, Checksum 2 bytes, machine address, protocol identification        +commandCodeLength = X Y where X is command code and Y are the data
		this.includeCollectorBit = includeCollectorBit;
		
		createCommand();
	}
	
	/**
	 * Arrays are kept by reference. commandCode must not be null.
	 */
	public ElectroluxMessage(byte protocolIdentification, byte machineAddress, byte[] commandCode, byte[] data) {
		this.protocolIdentification = protocolIdentification;
		this.machineAddress = machineAddress;
		this.commandCode = commandCode; 
		this.data = data;
		this.commandCodeLength = this.commandCode.length;
		this.dataLength = (data!=null ? data.length : 0);
		this.totalLength = (dataLength>0 && includeCollectorBit) ? dataLength+5+commandCodeLength : dataLength+4+commandCodeLength;  // 5 = Collector byte bit7 to bit0, Checksum 2 bytes, machine address, protocol identification        +commandCodeLength = X Y where X is command code and Y are the data
		
		createCommand();
	}
	
	public ElectroluxMessage(byte protocolIdentification, byte machineAddress, byte[] commandCode, byte[] data, boolean includeCollectorBit) {
		this.protocolIdentification = protocolIdentification;
		this.machineAddress = machineAddress;
		this.commandCode = commandCode; 
		this.data = data;
		this.commandCodeLength = this.commandCode.length;
		this.dataLength = (data!=null ? data.length : 0);
		this.totalLength = (dataLength>0 && includeCollectorBit) ? dataLength+5+commandCodeLength : dataLength+4+commandCodeLength;  // 5 = Collector byte bit7 to bit0, Checksum 2 bytes, machine address, protocol identification        +commandCodeLength = X Y where X is command code and Y are the data
		this.includeCollectorBit = includeCollectorBit;
		
		createCommand();
	}
	
	private void createCommand()
	{
		// filing command
		command = new byte[totalLength];

		// protocol identification
		command[0] = protocolIdentification;
		
		// address
		command[1] = machineAddress;
		
		// commandCode
		for (int n=0; n<commandCodeLength; n++)
		{
			command[2+n] = commandCode[n];
		}
		
		// data
		for (int n=0; n<dataLength; n++)
		{
			command[2+commandCodeLength+n] = data[n];
		}
				
		// checksum
		checksumBytes = calculateChecksum(command, totalLength);
		// The checksum is computed before bit 7 of the data is cleared, so it covers the data as
		// passed in. checksumBytes[1] goes first; the byte carrying 0xC0 goes last.
		command[totalLength-2] = checksumBytes[1]; 
		command[totalLength-1] = checksumBytes[0]; 
		
		// collector byte
		if (dataLength > 0 && includeCollectorBit) 
		{
			// Only when there is data and the collector is enabled.
			collectorByte = calculateCollectorByte(); 
			command[totalLength-3] = collectorByte;
			
			// set data bit7 to 0
			setDataBits7ToZero();
		}

	}
	
	// set data bit7 to 0
	private void setDataBits7ToZero() {
		for (int n=0; n<dataLength; n++)
		{
			// Writes into the array passed to the constructor, so the caller's array also loses
			// bit 7.
			data[n] = setBit(data[n], 7, 0);
			command[2+commandCodeLength+n] = data[n];
		}
	}

	// calculate collector byte
	private byte calculateCollectorByte()
	{
		byte collectorByte = 0x00;

		// set data.bit7 to collectorBit.bitX
		for (int n=0; n<dataLength; n++)
		{
			// Bit n of the collector holds bit 7 of data[n]. Example: data 85 02 gives collector
			// 01, and data becomes 05 02. Only data[0..7] fit; for n of 8 or more the shifted bit
			// falls outside the byte.
			collectorByte = setBit(collectorByte, n, getBit(data[n],7));

		}

		return collectorByte;
	}
	
	// get bit from byte
	private byte getBit(byte b, int pos) {
		// Masking with 1 removes the sign extension from the shift.
		return (byte)((b>>pos) & 1); 
	}
	

	
	// set bit to byte
	private byte setBit(byte b, int pos, int value) {
		return setBit (b, pos, (byte) value);
	}

	private byte setBit(byte b, int pos, byte value) {
		if (value == 1) {
			return (byte)(b | (1 << pos)); }
		else
		{
			return (byte)(b & ~(1 << pos)); 
		}
	}
	
	// calculate checksum
	private byte[] calculateChecksum(byte[] command, int totalLength)
	{
		int sum = 0, N;
		
		// The sum runs from the protocol id through the last data byte, leaving out the collector
		// and checksum slots.
		N = (dataLength>0 && includeCollectorBit) ? totalLength-3 : totalLength-2;
		
		for (int n=0; n<N; n++)
		{
			sum += Byte.toUnsignedInt(command[n]);
		}
		
		// Big-endian low 16 bits of sum<<1: [sum bits 14..7, sum bits 6..0 shifted left by one].
		byte[] sumBytes = Arrays.copyOfRange(ByteBuffer.allocate(4).putInt(sum << 1).array(), 2, 4);
		
		// Recovers sum & 0x7F.
		int lowSevenBits = (Byte.toUnsignedInt(sumBytes[1]) >> 1);
		
		byte[] checksumPair = Arrays.copyOfRange(ByteBuffer.allocate(4).putInt(lowSevenBits).array(), 2, 4);
		
		
		// Forces the top two bits on.
		sumBytes[0] |= HexFormat.of().parseHex("C0")[0];
		checksumPair[0] = sumBytes[0];
		
		// put(byte[]) copies bytes unchanged, because byte order only affects multi-byte puts. The
		// result is [((sum>>7)&0xFF)|0xC0, sum&0x7F]. Example: sum 421 (0x1A5) gives [C3, 25], so
		// the frame ends 25 C3.
		return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).put(checksumPair).array();
	}
	
	
    /**
	 * @return the protocolIdentification
	 */
	public byte getProtocolIdentification() {
		return protocolIdentification;
	}

	/**
	 * @param protocolIdentification the protocolIdentification to set
	 */
	public void setProtocolIdentification(byte protocolIdentification) {
		this.protocolIdentification = protocolIdentification;
	}

	/**
	 * @return the machineAddress
	 */
	public byte getMachineAddress() {
		return machineAddress;
	}

	/**
	 * @param machineAddress the machineAddress to set
	 */
	public void setMachineAddress(byte machineAddress) {
		this.machineAddress = machineAddress;
	}

	/**
	 * @return the commandCode
	 */
	public byte[] getCommandCode() {
		return commandCode;
	}

	/**
	 * @param commandCode the commandCode to set
	 */
	public void setCommandCode(byte[] commandCode) {
		this.commandCode = commandCode;
	}

	/**
	 * @return the data
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * @param data the data to set
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * @return the collectorByte
	 */
	public byte getCollectorByte() {
		return collectorByte;
	}

	/**
	 * @param collectorByte the collectorByte to set
	 */
	public void setCollectorByte(byte collectorByte) {
		this.collectorByte = collectorByte;
	}

	/**
	 * @return the checksumBytes
	 */
	public byte[] getChecksumBytes() {
		return checksumBytes;
	}

	/**
	 * @param checksumBytes the checksumBytes to set
	 */
	public void setChecksumBytes(byte[] checksumBytes) {
		this.checksumBytes = checksumBytes;
	}

	/**
	 * @return the dataLength
	 */
	public int getDataLength() {
		return dataLength;
	}

	/**
	 * @param dataLength the dataLength to set
	 */
	public void setDataLength(int dataLength) {
		this.dataLength = dataLength;
	}

	/**
	 * @return the totalLength
	 */
	public int getTotalLength() {
		return totalLength;
	}

	/**
	 * @param totalLength the totalLength to set
	 */
	public void setTotalLength(int totalLength) {
		this.totalLength = totalLength;
	}

	public byte[] getCommand() {
		return command;
	}

	public void setCommand(byte[] command) {
		this.command = command;
	}

	/**
	 * Prints checksumBytes in array order, which is the reverse of their order in command. The
	 * collector byte is left out; commandToString gives the exact command bytes.
	 */
	@Override
	public String toString() 
    { 
    	String string = "";
		
    	// protocolIdentification
    	string = string + (Integer.toString(protocolIdentification&0xFF, 16).length() > 1 ? Integer.toString(protocolIdentification&0xFF, 16)+" " : "0"+Integer.toString(protocolIdentification&0xFF, 16)+" ");
    	
    	// address
    	string = string + (Integer.toString(machineAddress&0xFF, 16).length() > 1 ? Integer.toString(machineAddress&0xFF, 16)+" " : "0"+Integer.toString(machineAddress&0xFF, 16)+" ");
    	
    	// commandCode
    	for (int n=0; n<commandCodeLength; n++) {
        	string = string + (Integer.toString(commandCode[n]&0xFF, 16).length() > 1 ? Integer.toString(commandCode[n]&0xFF, 16)+" " : "0"+Integer.toString(commandCode[n]&0xFF, 16)+" ");
    	}
    	
    	// data
    	for (int n=0; n<dataLength; n++) {
    		string = string + (Integer.toString(data[n]&0xFF, 16).length() > 1 ? Integer.toString(data[n]&0xFF, 16)+" " : "0"+Integer.toString(data[n]&0xFF, 16)+" ");
    	}
    	
    	// checksum 
    	string = string + (Integer.toString(checksumBytes[0]&0xFF, 16).length() > 1 ? Integer.toString(checksumBytes[0]&0xFF, 16)+" " : "0"+Integer.toString(checksumBytes[0]&0xFF, 16)+" ");
    	string = string + (Integer.toString(checksumBytes[1]&0xFF, 16).length() > 1 ? Integer.toString(checksumBytes[1]&0xFF, 16)+" " : "0"+Integer.toString(checksumBytes[1]&0xFF, 16)+" ");
    	
    	return string;
    }
	
	/**
	 * Uppercase, single-space separated, no trailing space.
	 */
	public String commandToString()
	{
		String string = "";
		for (int n=0; n<totalLength; n++) {
    		string = string + (Integer.toString(command[n]&0xFF, 16).length() > 1 ? Integer.toString(command[n]&0xFF, 16)+" " : "0"+Integer.toString(command[n]&0xFF, 16)+" ");
    	}
		
		return string.toUpperCase().trim();
	}
	
	
	
}
