package renralia.storage;

import java.util.Vector;

/**
 * Opisuje historiê rozmowy z kontaktem
 * Tymczasowa struktura, reprezentuj¹ca okno czatu
 */
public final class ChatHistory
{
  /** Identyfikator rozmówcy lub konfy */
  public int contactId = -1;
  /** Wskazuje, czy historia nie jest przypiêta do kontaktu */
  public boolean detached = true;
  /** Wskazuje, czy otrzymano ju¿ wiadomoœæ przychodz¹c¹ */
  public boolean loaded = false;
  /** Lista rekordów wiadomoœci */
  public Vector messages;
  /** Zawiera zachowane recordID w indeksie, kiedy zapisywane by³y wiadomoœci */
  public int lastRecord;
  /** Oznacza nieprzeczytan¹ wiadomoœæ */
  public boolean unread = false;
  /** Niedokoñczona wiadomoœæ */
  public String draft;

  /**
   * Wstêpna inicjalizacja obiektu
   */
  public ChatHistory()
  {
    // A lastRecord of 0 makes the first archived message create a new index entry.
    messages = new Vector();
    lastRecord = 0;
  }

  /**
   * Wyrzuca wszystkie wiadomoœci i niedokoñczon¹ wiadomoœæ
   */
  public final void clear()
  {
    messages.removeAllElements();
    // After clear, messages is null, and adding to this history throws until it is rebuilt.
    messages = null;
    draft = null;
  }
}
