/*
 * Tests CCTalkController on the ccTalk port of the shared DRIVERS process. One controller is
 * opened at 9600 baud before all tests and closed after them, and the tests check the echo and
 * reply pair, the frame length, failure when no reply comes, and the channel values PaymentUtils
 * derives.
 */
package cz.jalsanex.damePradlo;

import cz.jalsanex.damePradlo.models.CCTalkMessage;
import cz.jalsanex.damePradlo.utils.PaymentUtils;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CoinAcceptorTest {
    private static CCTalkController ccTalk;

    @BeforeAll
    static void open() throws Exception {
        ccTalk = new CCTalkController(Devices.DRIVERS.start().port("cctalk"), 9600, 8, 1);
    }

    @AfterAll
    static void close() throws IOException {
        ccTalk.close();
    }

    @Test
    void aFrameComesBackAsEchoThenReply() throws IOException {
        // The echo of the sent frame comes first, then the reply, with source and destination
        // swapped and header 0.
        List<CCTalkMessage> frames = ccTalk.sendMessage(2, 1, 231, new byte[]{0x07, 0x00});
        assertEquals(2, frames.size());
        assertEquals((byte) 231, frames.get(0).getHeader());
        assertArrayEquals(new byte[]{0x07, 0x00}, frames.get(0).getData());
        assertEquals(1, frames.get(1).getDestination());
        assertEquals(2, frames.get(1).getSource());
        assertEquals(0, frames.get(1).getHeader());
    }

    @Test
    void aFrameCarriesUpTo255DataBytes() throws IOException {
        List<CCTalkMessage> frames = ccTalk.sendMessage(2, 1, 254, new byte[200]);
        // 205 is the 200 data bytes plus destination, length, source, header and checksum.
        assertEquals(205, frames.get(0).getCommand().length);
        assertEquals(200, frames.get(0).getData().length);
    }

    @Test
    void noReplyThrows() {
        // Address 3 has no device: only the echo comes back.
        assertThrows(IOException.class, () -> ccTalk.sendMessage(3, 1, 254, null));
    }

    @Test
    void coinIdsGiveChannelValuesByScale() throws IOException {
        // With scale 100, channel 1 reads 0.01 and channel 6 reads 0.5, while channel 7 has no
        // three-digit value and reads 0.0.
        Double[] values = PaymentUtils.getCoinValuesInChannels(ccTalk, 100);
        assertEquals(16, values.length);
        assertEquals(0.01, values[0]);
        assertEquals(0.5, values[5]);
        assertEquals(0.0, values[6]);
    }
}
