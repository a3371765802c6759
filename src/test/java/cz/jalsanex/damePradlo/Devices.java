/*
 * Runs the device-stub Python process once per instance in its own folder, then talks to it.
 * port(device) gives the path a driver opens, command sends one text over the Unix socket named
 * control and returns the stripped reply, and log reads the process output collected under target.
 * start must come first, because command needs the control socket that start waits for.
 */
package cz.jalsanex.damePradlo;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Runs stubs/devices.py in a folder and sends customer actions on its control channel.
 */
public class Devices {
    /** For the drivers tested on their own, apart from the ports the kiosk holds. */
    public static final Devices DRIVERS = new Devices("/tmp/damePradlo-devices-drivers");
    public final Path folder;
    private Process process;

    public Devices(String folder) {
        this.folder = Path.of(folder);
    }

    public synchronized Devices start() throws Exception {
        if (process == null) {
            // Deleting a leftover control socket first means the wait below sees only the socket
            // the new process creates.
            Files.deleteIfExists(folder.resolve("control"));
            process = new ProcessBuilder("python3", "stubs/devices.py", "--dir", folder.toString()).redirectErrorStream(true)
                    .redirectOutput(Path.of("target", folder.getFileName() + ".log").toFile()).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            // Waits at most 100 × 50 ms, about five seconds. If the socket never appears, start
            // still returns, and command fails later when it cannot connect.
            for (int i = 0; i < 100 && !Files.exists(folder.resolve("control")); i++) {
                Thread.sleep(50);
            }
        }
        return this;
    }

    public String port(String device) {
        return folder.resolve(device).toString();
    }

    public String command(String command) throws IOException {
        try (SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX)) {
            channel.connect(UnixDomainSocketAddress.of(folder.resolve("control")));
            channel.write(ByteBuffer.wrap(command.getBytes(StandardCharsets.UTF_8)));
            ByteBuffer answer = ByteBuffer.allocate(4096);
            // One read only, so the answer is whatever arrives in that read, up to 4096 bytes.
            channel.read(answer);
            return new String(answer.array(), 0, answer.position(), StandardCharsets.UTF_8).strip();
        }
    }

    /** What the devices logged so far. */
    public String log() throws IOException {
        return Files.readString(Path.of("target", folder.getFileName() + ".log"));
    }
}
