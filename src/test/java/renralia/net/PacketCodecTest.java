package renralia.net;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import renralia.storage.MessageRecord;

/** The protocol text every chat job rests on: a built message packet decodes back. */
public class PacketCodecTest {

    @Test
    public void polishMessageDecodesToSameNumberAndText() {
        String text = "Zażółć gęślą jaźń! ĄĆĘŁŃÓŚŹŻ";
        byte[] packet = PacketCodec.buildTextMessage(text.toCharArray(), 1234);

        MessageRecord decoded = PacketCodec.decodeMessage(packet, true);

        assertEquals(1234, decoded.sender);
        assertEquals(text, decoded.text);
    }
}
