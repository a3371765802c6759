/*
 * Base class holding serial port settings, the open port, its streams, a read buffer and a logger
 * for subclasses to share. A subclass constructor must assign these fields before close is used.
 */
package cz.jalsanex.damePradlo;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerialPortController {

    protected static Logger LOGGER = LoggerFactory.getLogger(SerialPortController.class);

    protected ScheduledExecutorService threadPool = Executors.newScheduledThreadPool(3);

    protected String portPath;
    protected int baudRate;
    protected int dataBits;
    protected int stopBits;

    protected SerialPort connection;
    protected InputStream input;
    protected OutputStream output;
    protected byte[] buffer;

    /**
     * Close serial connection
     * @throws IOException
     */
    public void close() throws IOException {
        // Streams are closed before the port itself; calling this before a subclass has set the
        // fields throws NullPointerException.
        input.close();
        output.close();
        connection.closePort();
    }

}
