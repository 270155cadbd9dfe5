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
  public String description;
  /** Nazwa grupy */
  public String name;
  /** Status widocznoœci */
  public boolean archives;
  /** Znacznik zaznaczenia */
  public boolean friendsOnly;
  /** Aktywnoœæ kontaktu */
  public boolean savePassword;
  /** Zmiana atrybutów kontaktu */
  public boolean pubdirPending;
  /** Kontakt jest ukryty na liœcie kontaktów */
  public boolean hidden = false;
  /** Rozwiniêta lista member'ów */
  public boolean showUnknown = true;
  /** Zakodowany tekst */
  private byte[] payload;
  /** Indeks */
  public int index = 0;
  /** Sk³adniki */
  public String[] descriptionHistory;

  /**
   * Tworzy grupê
   * @param names nazwy istniej¹cych grup
   */
  public ChatTab( Vector names )
  {
    // Set before setText because the encoding takes uin.
    uin = -1;
    name = StartupThread.defaultName;
    setPassword("");
    description = StartupThread.defaultDescription;
    archives = true;
    friendsOnly = false;
    setFmNumber( Messenger.mapStateWithText(2,
      description) );
    pubdirPending = false;
    name = StartupThread.defaultName;
    int idx;
    int postfix = 1;
    // On a duplicate, a number is appended and the scan restarts, because idx = -1 becomes 0. With
    // names "X" and "X1" and default "X", the title becomes X1 and then X2.
    if(names != null)
      for(idx = 0; idx < names.size(); idx++) // na wszelki wypadek coby siê duplikat nie wkrad³
    if(name.equals((String) names.elementAt(idx)))
    {
      // dodajemy numer i sprawdzamy listê od pocz¹tku
      name = StartupThread.defaultName+postfix;
      postfix++;
      idx = -1;
    }
    // Four slots for the parts.
    descriptionHistory = new String[4];
    savePassword = true;
  }

  /**
   * Koduje i zapisuje tekst
   * @param t tekst do zapisania
   */
  public final void setPassword(String t)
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
  public final String getPassword()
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

  /** Status code of the account (the status field of the entry). */
  public final void setStatusCode(int code)
  {
    setFmNumber(code);
  }

  public final int getStatusCode()
  {
    return getFmNumber();
  }
}

