package cz.jalsanex.damePradlo.utils;

import cz.jalsanex.damePradlo.CCTalkController;
import cz.jalsanex.damePradlo.models.EnabledChannels;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class PaymentUtils {

    /**
     * Asks the coin acceptor (header 184, request coin id) for channels 1 to 16. A coin id such as
     * "CZ010A" is country, three-digit value and issue; the value divided by scale is the
     * channel's value, 0.0 for an empty channel.
     */
    public static Double[] getCoinValuesInChannels(CCTalkController ccTalkController, int scale) throws IOException {
        Double[] values = new Double[16];
        for (int channel = 1; channel <= 16; channel++) {
            byte[] reply = ccTalkController.sendMessage(2, 1, 184, new byte[]{(byte) channel}).get(1).getData();
            String coinId = new String(reply, StandardCharsets.US_ASCII);
            boolean hasValue = coinId.length() >= 5 && coinId.substring(2, 5).matches("\\d{3}");
            values[channel - 1] = hasValue ? Integer.parseInt(coinId.substring(2, 5)) / (double) scale : 0.0;
        }
        return values;
    }

    /**
     * The inhibit mask for header 231 as 16 binary digits: the first byte holds channels 1 to 8,
     * the second channels 9 to 16, bit 0 of each being its lowest channel.
     */
    public static String getChannelsBinaryString(EnabledChannels channels) {
        boolean[] enabled = {channels.isChannel1(), channels.isChannel2(), channels.isChannel3(), channels.isChannel4(),
                channels.isChannel5(), channels.isChannel6(), channels.isChannel7(), channels.isChannel8(),
                channels.isChannel9(), channels.isChannel10(), channels.isChannel11(), channels.isChannel12(),
                channels.isChannel13(), channels.isChannel14(), channels.isChannel15(), channels.isChannel16()};
        StringBuilder mask = new StringBuilder();
        for (int bit = 7; bit >= 0; bit--) {
            mask.append(enabled[bit] ? '1' : '0');
        }
        for (int bit = 15; bit >= 8; bit--) {
            mask.append(enabled[bit] ? '1' : '0');
        }
        return mask.toString();
    }
}
