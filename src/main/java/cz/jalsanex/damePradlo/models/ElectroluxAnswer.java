package cz.jalsanex.damePradlo.models;

/**
 * Plain holder for a reply. Nothing here computes or checks dataLength and totalLength against the
 * arrays, so whoever fills it must keep them consistent.
 */
public class ElectroluxAnswer {

	private byte slaveID;
	private byte machineAddress;
	private byte[] commandCode;
	private byte[] data;
	private byte[] checksumBytes;
	/**
	 * Lengths are stored as given. They default to 0, and the arrays to null, until set.
	 */
	private int dataLength, totalLength;

	/**
	 * @return the slaveID
	 */
	public byte getSlaveID() {
		return slaveID;
	}
	/**
	 * @param slaveID the slaveID to set
	 */
	public void setSlaveID(byte slaveID) {
		this.slaveID = slaveID;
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
}
