package renralia.storage;

import renralia.StartupThread;
import renralia.net.AddressEntry;

import java.util.Vector;

/**
 * Grupa na liœcie kontaktów
 */
public final class ChatTab extends AddressEntry
{
  /** Opis grupy */
  public String label;
  /** Nazwa grupy */
  public String title;
  /** Status widocznoœci */
  public boolean visible;
  /** Znacznik zaznaczenia */
  public boolean selected;
  /** Aktywnoœæ kontaktu */
  public boolean active;
  /** Zmiana atrybutów kontaktu */
  public boolean dirty;
  /** Kontakt jest ukryty na liœcie kontaktów */
  public boolean hidden = false;
  /** Rozwiniêta lista member'ów */
  public boolean expanded = true;
  /** Zakodowany tekst */
  private byte[] payload;
  /** Indeks */
  public int index = 0;
  /** Sk³adniki */
  public String[] parts;

  /**
   * Tworzy grupê
   * @param names nazwy istniej¹cych grup
   */
  public ChatTab( Vector names )
  {
    // Set before setText because the encoding takes uin.
    uin = -1;
    title = StartupThread.defaultName;
    setText("");
    label = StartupThread.defaultDescription;
    visible = true;
    selected = false;
    setPayload( Messenger.mapStateWithText(2,
      label) );
    dirty = true;
    title = StartupThread.defaultName;
    int idx;
    int postfix = 1;
    // On a duplicate, a number is appended and the scan restarts, because idx = -1 becomes 0. With
    // names "X" and "X1" and default "X", the title becomes X1 and then X2.
    if(names != null)
      for(idx = 0; idx < names.size(); idx++) // na wszelki wypadek coby siê duplikat nie wkrad³
    if(title.equals((String) names.elementAt(idx)))
    {
      // dodajemy numer i sprawdzamy listê od pocz¹tku
      title = StartupThread.defaultName+postfix;
      postfix++;
      idx = -1;
    }
    // Four slots for the parts.
    parts = new String[4];
    active = true;
  }

  /**
   * Koduje i zapisuje tekst
   * @param t tekst do zapisania
   */
  public final void setText(String t)
  {
    payload = Messenger.encodeText(t, uin);
  }

  /**
   * Ustawia zawartoœæ pola danych
   * @param data zakodowana zawartoœæ
   */
  public final void setPayload( byte[] data )
  {
    payload = data;
  }

  /**
   * Dekoduje tekst z pola danych
   * @return odkodowany tekst
   */
  public final String getText()
  {
    return Messenger.decodeText(payload, uin);
  }

  /**
   * Podaje zawartoœæ pola danych
   * @return zakodowana zawartoœæ
   */
  public final byte[] getPayload()
  {
    return payload;
  }
}
