/*
 * Builds a byte frame for one outgoing command. Each constructor stores destination, source,
 * header and data, then calls createCommand, which lays out destination, length, source, header,
 * the data bytes and a trailing checksum. toString prints the same fields as hex. The frame is
 * built once, at construction: the setters change only their own field and do not rebuild command
 * or checksum.
 */
package cz.jalsanex.damePradlo.models;

import java.util.Arrays;

public class CCTalkMessage {

	private byte destination;
	private byte source;
	private byte dataLength;
	private byte header;
	private byte[] data;
	private byte checksum;
	private byte command[];
	
	public CCTalkMessage(byte destination, byte source, byte header, byte[] data) {
		// Null data counts as no data. The length is stored in a single byte and read unsigned,
		// so up to 255 data bytes fit.
		this.dataLength = (byte)(data==null ? 0 : data.length);
		
		this.destination = destination;
		this.source = source;
		this.header = header;
		this.data = data;
		
		createCommand();
	}
	
	/**
	 * Each int is cast to byte and keeps only its low 8 bits, so 254 and 0x1FE both become
	 * (byte)-2.
	 */
	public CCTalkMessage(int destination, int source, int header, byte[] data) {
		this.dataLength = (byte)(data==null ? 0 : data.length);

		this.destination = (byte)destination;
		this.source = (byte)source;
		this.header = (byte)header;
		this.data = data;
		
		createCommand();
	}

	/**
	 * The frame is 5 bytes plus the data: four leading bytes and one checksum byte. For example, 3
	 * data bytes give an 8-byte frame with the checksum at index 7.
	 */
	private void createCommand()
	{
		// filing command
		command = new byte[5+(dataLength&0xFF)];
		
		// destination
		command[0] = destination;
		
		// data length
		command[1] = dataLength;
		
		// source
		command[2] = source;
		
		// header
		command[3] = header;
		
		// data
		for (int n=0; n<(this.dataLength&0xFF); n++)
		{
			// data must hold at least dataLength bytes; null is accepted only when the length is
			// 0.
			command[4+n] = data[n];
		}
		
		// checksum
		byte[] c = Arrays.copyOf(command, command.length-1);
		checksum = calculateChecksum(c);
		command[command.length-1] = checksum;
	}

	// calculate checksum
	private byte calculateChecksum(byte[] command)
	{
		// Bytes are added as signed values. For example, 02 00 01 FE sums to 2+0+1-2 = 1, so the
		// checksum is 256-1 = 255 (FF), and the whole frame sums to 0 modulo 256.
		int sum = 0;
		for (int n=0; n<command.length; n++)
		{
			sum += command[n];
		}
		// A negative remainder still gives the right byte: a sum of -10 gives 256+10 = 266, which
		// casts to 10. A remainder of 0 gives 256, which casts to 0.
		return (byte)(256-(sum%256));
	}
	
    @Override
    public String toString() 
    { 
    	// Each byte is printed as two lowercase hex digits and a space, with a leading zero for
    	// single digits (10 becomes "0a "), so the string ends with a space.
    	String string = "";
		
    	// destination
    	string = string + (Integer.toString(destination&0xFF, 16).length() > 1 ? Integer.toString(destination&0xFF, 16)+" " : "0"+Integer.toString(destination&0xFF, 16)+" ");
    	
    	// data length
    	string = string + (Integer.toString(dataLength&0xFF, 16).length() > 1 ? Integer.toString(dataLength&0xFF, 16)+" " : "0"+Integer.toString(dataLength&0xFF, 16)+" ");
    	
    	// source
    	string = string + (Integer.toString(source&0xFF, 16).length() > 1 ? Integer.toString(source&0xFF, 16)+" " : "0"+Integer.toString(source&0xFF, 16)+" ");
    	
    	// header
    	string = string + (Integer.toString(header&0xFF, 16).length() > 1 ? Integer.toString(header&0xFF, 16)+" " : "0"+Integer.toString(header&0xFF, 16)+" ");
    	
    	for (int n=0; n<(dataLength&0xFF); n++) {
    		string = string + (Integer.toString(data[n]&0xFF, 16).length() > 1 ? Integer.toString(data[n]&0xFF, 16)+" " : "0"+Integer.toString(data[n]&0xFF, 16)+" ");
    	}
    	
    	// checksum 
    	string = string + (Integer.toString(checksum&0xFF, 16).length() > 1 ? Integer.toString(checksum&0xFF, 16)+" " : "0"+Integer.toString(checksum&0xFF, 16)+" ");
    	
    	return string;
    }

	public byte getDestination() {
		return destination;
	}

	public void setDestination(byte destination) {
		this.destination = destination;
	}

	public byte getSource() {
		return source;
	}

	public void setSource(byte source) {
		this.source = source;
	}

	public byte getDataLength() {
		return dataLength;
	}

	public void setDataLength(byte dataLength) {
		this.dataLength = dataLength;
	}

	public byte getHeader() {
		return header;
	}

	public void setHeader(byte header) {
		this.header = header;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte getChecksum() {
		return checksum;
	}

	public void setChecksum(byte checksum) {
		this.checksum = checksum;
	}

	/**
	 * Returns the internal array itself, so a caller that changes it changes this message's frame.
	 */
	public byte[] getCommand() {
		return command;
	}

	public void setCommand(byte[] command) {
		this.command = command;
	}
}
