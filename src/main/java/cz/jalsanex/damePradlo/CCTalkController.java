package cz.jalsanex.damePradlo;

import com.fazecast.jSerialComm.SerialPort;

import cz.jalsanex.damePradlo.models.CCTalkMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ccTalk driver. The bus is a single wire, so every sent frame is read back as an echo before the
 * device's reply. Frames are destination, data length, source, header, data, checksum.
 */
public class CCTalkController extends SerialPortController {
    protected static int REPLY_TIMEOUT = 1000; //ms

    public CCTalkController(String port, int baudRate, int dataBits, int stopBits) {
        this.portPath = port;
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;

        connection = SerialPort.getCommPort(this.portPath);
        connection.setBaudRate(this.baudRate);
        connection.setNumDataBits(this.dataBits);
        connection.setNumStopBits(this.stopBits);
        connection.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
        connection.openPort();

        input = connection.getInputStream();
        output = connection.getOutputStream();
        buffer = new byte[256];
    }

    /**
     * Sends one frame and returns the echo (index 0) and the reply (index 1).
     * @throws IOException when the echo and a reply have not arrived in time
     */
    public synchronized List<CCTalkMessage> sendMessage(int destination, int source, int header, byte[] data) throws IOException {
        // Bytes left over from an earlier exchange would shift the frames.
        for (int stale = connection.bytesAvailable(); stale > 0; stale = connection.bytesAvailable()) {
            input.read(buffer, 0, Math.min(stale, buffer.length));
        }
        byte[] command = new CCTalkMessage(destination, source, header, data).getCommand();
        output.write(command);
        output.flush();

        List<CCTalkMessage> frames = new ArrayList<>();
        byte[] received = new byte[0];
        long deadline = System.currentTimeMillis() + REPLY_TIMEOUT;
        while (frames.size() < 2 && System.currentTimeMillis() < deadline) {
            int available = connection.bytesAvailable();
            int count = available > 0 ? input.read(buffer, 0, Math.min(available, buffer.length)) : 0;
            if (count <= 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("ccTalk exchange interrupted", e);
                }
                continue;
            }
            received = Arrays.copyOf(received, received.length + count);
            System.arraycopy(buffer, 0, received, received.length - count, count);
            // A frame is complete once its length byte says the data and checksum are in.
            while (received.length >= 5 && received.length >= 5 + (received[1] & 0xFF) && frames.size() < 2) {
                int length = 5 + (received[1] & 0xFF);
                frames.add(new CCTalkMessage(received[0], received[2], received[3], Arrays.copyOfRange(received, 4, length - 1)));
                received = Arrays.copyOfRange(received, length, received.length);
            }
        }
        if (frames.size() < 2) {
            throw new IOException("No reply from ccTalk device " + destination + " to header " + header);
        }
        LOGGER.debug("ccTalk sent " + frames.get(0) + "received " + frames.get(1));
        return frames;
    }
}
