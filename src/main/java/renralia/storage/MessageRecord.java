package renralia.storage;

import java.util.Date;

/**
 * Pojedyncza wiadomoœæ
 * <p> Klasa opisuje komunikat w systemie, który jest
 * zapisywany i wczytywany z pliku
 */
public final class MessageRecord
{
  /** Treœæ komunikatu nadawcy */
  public String text;
  /** Czas */
  public long time;
  /** Autor */
  public int sender;
  /** Kierunek transmisji */
  public boolean outgoing;

  /**
   * Inicjalizuje pusty rekord wiadomoœci
   */
  public MessageRecord()
  {
    text = "";
    time = 0L;
    // This is -1 in int.
    sender = 0xFFFFFFFF;
  }

  /**
   * Tworzy rekord wiadomoœci z bie¿¹cym czasem
   * @param txt treœæ wiadomoœci
   * @param sid nadawca lub odbiorca
   * @param out nieu¿ywany, wiadomoœæ jest oznaczana jako przychodz¹ca
   */
  public MessageRecord(String txt, int sid, boolean out)
  {
    // dodajemy offset
    time = (new Date()).getTime();
    // Messenger.timeOffset adjusts the device clock.
    time += Messenger.timeOffset;
    this.text = txt;
    sender = sid;
    // Always marked incoming, whatever out is.
    outgoing = false;
  }
}
