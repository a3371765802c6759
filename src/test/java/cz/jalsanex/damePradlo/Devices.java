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
 * Runs stubs/devices.py in the folder that config.json names and sends customer actions on its
 * control channel.
 */
public class Devices {
    public static final Path FOLDER = Path.of("/tmp/damePradlo-devices");
    private static Process process;

    public static synchronized void start() throws Exception {
        if (process != null && process.isAlive()) {
            return;
        }
        Files.deleteIfExists(FOLDER.resolve("control"));
        process = new ProcessBuilder("python3", "stubs/devices.py", "--dir", FOLDER.toString())
                .redirectErrorStream(true).redirectOutput(Path.of("target/devices.log").toFile()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(Devices::stop));
        for (int i = 0; i < 100 && !Files.exists(FOLDER.resolve("control")); i++) {
            Thread.sleep(50);
        }
    }

    public static synchronized void stop() {
        if (process != null) {
            process.destroy();
            process = null;
        }
    }

    public static String command(String command) throws IOException {
        try (SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX)) {
            channel.connect(UnixDomainSocketAddress.of(FOLDER.resolve("control")));
            channel.write(ByteBuffer.wrap(command.getBytes(StandardCharsets.UTF_8)));
            ByteBuffer answer = ByteBuffer.allocate(4096);
            channel.read(answer);
            return new String(answer.array(), 0, answer.position(), StandardCharsets.UTF_8).strip();
        }
    }

    public static String log() throws IOException {
        return Files.readString(Path.of("target/devices.log"));
    }
}
