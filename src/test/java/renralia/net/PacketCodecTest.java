package renralia.net;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

import renralia.storage.ByteUtil;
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

    /** A public-directory reply (packet 14): the kind at 8, then NUL-separated names and values from 13. */
    private static byte[] directoryReply(int kind, String text) {
        byte[] chars = ByteUtil.encodeChars(text.toCharArray(), true);
        byte[] packet = new byte[13 + chars.length];
        packet[0] = 14;
        ByteUtil.writeInt(packet, 4, 5 + chars.length);
        packet[8] = (byte) kind;
        System.arraycopy(chars, 0, packet, 13, chars.length);
        return packet;
    }

    @Test
    public void ownEntryReadAfterASearchHoldsNoFoundUser() {
        PacketCodec codec = new PacketCodec();
        assertEquals(1, codec.parseFmResponse(directoryReply(5, "FmNumber\u00001003\u0000FmStatus\u00001\u0000firstname\u0000Carol\u0000")));
        assertEquals(1, codec.takeEntries().size());

        assertEquals(2, codec.parseFmResponse(directoryReply(3, "firstname\u0000Alice\u0000city\u0000Warszawa\u0000")));
        Vector own = codec.takeEntries();
        assertEquals(1, own.size());
        assertEquals("Alice", ((AddressEntry) own.elementAt(0)).firstName);
    }
}
