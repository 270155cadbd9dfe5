package renralia.storage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Klasa obs³uguj¹ca plik tekstowy
 */
final class LineFile
{
  /** Obiekt pliku */
  private FileConnection fc;
  /** Œcie¿ka docelowa */
  private String path;
  /** Strumieñ plikowy */
  private DataOutputStream dos;
  /** Strumieñ wejœciowy */
  private DataInputStream dis;
  /** Zakoñczenie strumienia danych */
  public boolean eof = true;

  /**
   * Tworzy obiekt dla wskazanego pliku
   * @param url adres pliku
   */
  public LineFile( String url )
  {
    path = url;
    dos = null;
    dis = null;
  }

  /**
   * Otwiera strumieñ do pliku
   * @param mode tryb, 4 oznacza odczyt, inna wartoœæ zapis
   * @param trunc nieu¿ywany
   * @return 0 gdy sukces, 1 przy b³êdzie
   */
  public final int open( int mode, boolean trunc )
  {
    try
    {
      fc = (FileConnection) Connector.open(path);
      // Mode 4 reads an existing file, and a missing file returns 1. eof is cleared only when the
      // file is non-empty.
      if(mode == 4)
      {
        if(fc.exists())
        {
          dis = new DataInputStream( fc.openInputStream() );
          if(fc.fileSize() > 0L) eof = false;
        }
        else return 1;
      }
      else
      {
        if(!fc.exists()) fc.create();
        // The file is truncated so that no old bytes remain past the new content.
        fc.truncate(0L); // obcinamy plik
        dos = new DataOutputStream( fc.openOutputStream() );
        eof = true;
      }
      return 0;
    }
    catch(IOException e) { return 1; }
  }

  /**
   * Zapisuje dane do pliku
   * @param data zapisywane bajty
   * @return 1 gdy sukces, 0 przy b³êdzie
   */
  public final int write( byte[] data )
  {
    try
    {
      dos.write( data );
    }
    catch(IOException e) { return (0); }

    return (1);
  }

  /**
   * Odczytuje kolejn¹ liniê z pliku
   * @return odczytana linia
   */
  public final String readLine()
  {
    int oneChar;
    ByteArrayOutputStream line = new ByteArrayOutputStream(10);
    String text = "";

    try
    {
      // Lines end at '\r', and '\n' bytes are dropped. A last line without '\r' ends at the end of
      // the file, with eof set.
      while((oneChar = dis.readByte()) != '\r') // koniec linii
      {
        if(oneChar != '\n')
        {
          line.write(oneChar);
        }
      }
      // konwersja znaków
      text = new String(ByteUtil.decodeChars(line.toByteArray()));
      line.close();
    }
    catch(EOFException e) // koniec pliku
    {
      eof = true;
      text = new String(ByteUtil.decodeChars(line.toByteArray()));
    }
    catch(IOException e1) { eof = true; text = ""; }

    return (text);
  }

  /**
   * Zamyka strumienie i plik
   */
  public final void close()
  {
    try
    {
      // Closes the streams before the connection.
      if(dis != null) dis.close();
      if(dos != null) dos.close();
      if(fc != null) fc.close();
      eof = true;
    }
    catch(IOException e) { eof = true; }
  }
}
