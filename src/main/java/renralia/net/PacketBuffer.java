/*
 * Byte stream exposing its internal array uncopied; only the first size() bytes hold written data.
 */
package renralia.net;

import java.io.ByteArrayOutputStream;

final class PacketBuffer extends ByteArrayOutputStream {
    public PacketBuffer(GaduConnection connection, int size) {
        super(size);
    }

    public final byte[] getBuffer() {
        return this.buf;
    }
}
