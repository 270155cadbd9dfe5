/*
 * Wraps one L2CAP channel in a framed packet format. send puts a 12-byte header of three
 * big-endian ints (0, payload length, 0) before the payload and cuts the result into zero-padded
 * chunks of the transmit MTU. receive reads the header from the first chunk and gathers further
 * chunks until the declared length is met.
 */
package renralia.bluetooth;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.bluetooth.L2CAPConnection;

public final class BluetoothConnection
{
  private L2CAPConnection connection = null;

  public final void setConnection(L2CAPConnection connection)
  {
    this.connection = connection;
  }

  public final void send(byte[] data)
  {
    try
    {
      if (data == null) {
        throw new NullPointerException("wywolales write w BluetoothConnection z nullem");
      }
      int length=data.length;
      ByteArrayOutputStream bas=new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bas);
      // The header is a type of 0, the payload length, then a spare 0. receive reads them back in
      // this order and returns the payload only for type 0.
      dos.writeInt(0);
      dos.writeInt(length);
      dos.writeInt(0);
      dos.write(data);

      bas.flush();
      byte[] framed=bas.toByteArray();
      dos.close();
      bas.close();

      byte[] chunk;

      if (framed != null)
      {
        // split the framed packet into MTU-sized chunks, zero-padding the last one
        int i=connection.getTransmitMTU();
        chunk = new byte[i];
        int off = 0;
        // With an MTU of 48 and a 100-byte payload, the 112-byte frame goes out as chunks of 48,
        // 48 and 16 bytes, the last padded with 32 zeros. Every chunk sent is a full MTU.
        while (off < framed.length)
        {
          if (framed.length - off < i) {
            System.arraycopy(framed, off, chunk, 0, framed.length - off);
          }
          else {
            System.arraycopy(framed, off, chunk, 0, i);
          }
          connection.send(chunk);
          off += i;

          // The buffer is zeroed after each send, so the tail of a short last chunk carries no
          // bytes from the chunk before.
          for (int k = 0; k < chunk.length; k++)
            chunk[k] = 0;
        }
      }
    }
    catch (Throwable t)
    {
      throw sneakyThrow(t);
    }
  }

  public final byte[] receive()
  {
    byte[] data = null;
    byte[] b=null;
    try
    {
      // If the MTU cannot be read, the buffer stays null and the receive below fails into the null
      // return.
      data=new byte[connection.getTransmitMTU()];
    }
    catch (Exception e)
    {
    }
    try
    {
      // The first chunk is cut to the length actually received before the header is parsed from
      // it.
      b = new byte[connection.receive(data)];

      System.arraycopy(data, 0, b, 0, b.length);

      ByteArrayInputStream bis=new ByteArrayInputStream(b);
      DataInputStream dis = new DataInputStream(bis);
      int typ = dis.readInt();
      int size = dis.readInt();
      dis.readInt();
      byte[] b2 = new byte[size];
      int got = dis.read(b2, 0, size);
      // a packet longer than one MTU goes on in the next chunks, the last one zero-padded
      while (got < size) {
        int n = connection.receive(data);
        // The min drops zero padding past the declared size. got may then pass size, which ends
        // the loop.
        System.arraycopy(data, 0, b2, got, Math.min(n, size - got));
        got += n;
      }

      dis.close();
      bis.close();

      if (typ == 0) {
        return b2;
      }
      // A frame of any other type is answered with the one-byte array {-1} instead of its payload.
      byte[] err=new byte[1];
      err[0]=(byte)-1;
      return err;
    }catch (Exception e)
    {
    }
    // Any failure while receiving or parsing gives null.
    return null;
  }

  public final void close()
  {
    try
    {
      if (this.connection != null)
        this.connection.close();
    }
    catch (Exception e) {
    }
    if (this.connection != null)
      this.connection = null;
  }

  public final L2CAPConnection getConnection()
  {
    return this.connection;
  }

  /**
   * Rethrows any Throwable without wrapping it. The type parameter lets send pass checked I/O
   * errors to its caller without declaring them.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
