package renralia.storage;

import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Zarz¹dza archiwum wiadomoœci zapisywanym w magazynie rekordów
 */
public final class ArchiveStore
{
  /** Flaga okreœlaj¹ca sposób operowania na plikach archiwum. Jeœli {@code true}
      archiwum pozostaje otwarte, jeœli {@code false} archiwum korzysta z pliku
      tylko do czasu wykonania samej operacji */
  private static boolean keepOpen = false;
  /** Wskazuje na plik z indeksem wiadomoœci */
  private static RecordStore listStore = null;
  /** Dostêp do archiwum wiadomoœci */
  private static RecordStore msgStore = null;
  /** Lista elementów indeksu */
  private static Vector entries = null;

  /**
   * Podaje listê kontaktów, których archiwum zawiera wiadomoœci
   * @return list elementów indeksu archiwum zawieraj¹cy unikalne
   *         kontakty
   */
  public final static Vector getUniqueEntries()
  {
    // Keeps the first index entry met for each contact, in index order.
    boolean found = false;

    if(entries == null) openEntries();
    if(entries == null) return null;

    Vector filtered = new Vector();
    for(int i = 0; i < entries.size(); i++)
    {
      found = false;
      IndexEntry ie = (IndexEntry) entries.elementAt(i);
      for(int j = 0; j < filtered.size(); j++)
      {
        if(((IndexEntry) filtered.elementAt(j)).contactId == ie.contactId)
        {
          found = true;
          break;
        }
      }
      if(!found) filtered.addElement(ie);
    }

    // Returns null rather than an empty Vector when nothing matches, so callers must check for
    // null.
    if(filtered.size() == 0) return null;

    return filtered;
  }

  /**
   * Zwraca listê indeksów wiadomoœci z archiwum, która spe³nia kryteria
   * @param from interesuj¹cy numer kontaktu
   * @return tablica indeksów archiwum uporz¹dkowana chronologicznie
   */
  public final static Vector getEntries( int from )
  {
    if(entries == null) openEntries();
    if(entries == null) return null;

    Vector filtered = new Vector();
    for(int i = 0; i < entries.size(); i++)
    {
      IndexEntry ie = (IndexEntry) entries.elementAt(i);
      if(ie.contactId == from)
      {
        // wstawiamy na pocz¹tek i przesuwamy na w³aœciwe miejsce
        filtered.insertElementAt(ie, 0);
        for(int j = 1; j < filtered.size(); j++)
        {
          IndexEntry other = (IndexEntry) filtered.elementAt(j);
          if(ie.timestamp > other.timestamp)
          {
            filtered.setElementAt(other, j-1);
            filtered.setElementAt(ie, j);
          }
          else break; // nie szukamy dalej
        }
      }
    }

    if(filtered.size() == 0) return null;

    return filtered;
  }

  /**
   * £aduje historiê ze wskazanego indeksu
   * @param ie indeks historii
   * @return ³añcuch rekordów z rozmow¹
   */
  private static ChatHistory loadHistory( IndexEntry ie )
  {
    if(ie == null) return null;

    ChatHistory history = null;

    // otwieramy
    try
    {
      // Opened with create set to false, so a missing message store throws, and the catch returns
      // null.
      if(msgStore == null) msgStore = RecordStore.openRecordStore("archMsg",
        false);

      int rid = ie.firstRecord;
      history = new ChatHistory();
      history.contactId = ie.contactId;
      history.messages = new Vector();

      // przechodzimy po ³añcuchu rekordów
      while(rid != 0)
      {
        byte[] data = msgStore.getRecord(rid);
        MessageRecord mr = new MessageRecord();
        mr.time = ByteUtil.readLong(data, 0);
        // jeœli 1 bajt to 1 - to nasza by³a
        mr.outgoing = false;
        if(data[8] == 1) mr.outgoing = true;
        // The next id must be read before the text, which takes all bytes from offset 13 to the
        // end.
        rid = ByteUtil.readInt(data, 9); // rekord kolejny, mo¿e 0
        mr.text = ByteUtil.readString(data, 13, data.length - 13);
        // rekordy s¹ od najnowszego, wiêc wstawiamy na pocz¹tek
        history.messages.insertElementAt(mr, 0);
      }

      // zamykamy
      if(!keepOpen)
      {
        msgStore.closeRecordStore();
        msgStore = null;
      }
    }
    catch(Exception e){ history = null; }

    return history;
  }

  /**
   * Podaje treœæ rozmowy wskazan¹ przez indeks
   * @param ridx indeks wiadomoœci wg pliku wiadomoœci
   * @return treœæ wskazanej rozmowy, mo¿e wyst¹piæ b³¹d
   *         jeœli {@code null}
   */
  public final static ChatHistory getHistory( int ridx )
  {
    if(entries == null) openEntries();
    if(entries == null) return null;

    for(int i = 0; i < entries.size(); i++)
    {
      IndexEntry ie = (IndexEntry) entries.elementAt(i);
      if(ie.recordId == ridx)
      {
        return loadHistory(ie);
      }
    }

    return null;
  }

  /**
   * Czyœci archiwum z wiadomoœci
   */
  public final static synchronized void clearAll()
  {
    try
    {
      // czyœcimy odczyty
      if(entries != null) entries.removeAllElements();
      entries = null;
      if(listStore != null)
      {
        // A record store must be closed before deleteRecordStore, which throws while it is still
        // open.
        listStore.closeRecordStore();
        listStore = null;
      }
      RecordStore.deleteRecordStore("archList");
      // teraz messages, plik zostanie zamkniêty
      if(msgStore != null)
      {
        msgStore.closeRecordStore();
        msgStore = null;
      }
      RecordStore.deleteRecordStore("archMsg");
      // potrzebujemy odpowiednio otworzyæ pliki!
      setKeepOpen(keepOpen);
    }
    catch(Exception e) { /* brak reakcji */ }
  }

  /**
   * Kasuje wiadomoœci ze wskazanego miejsca
   * @param idx ID w pliku indeksu
   */
  public final static void deleteEntry( int idx )
  {
    IndexEntry ie = null;
    boolean found = false;

    if(entries == null) openEntries();
    if(entries == null) return;

    for(int i = 0; i < entries.size(); i++)
    {
      ie = (IndexEntry) entries.elementAt(i);
      if(ie.recordId == idx)
      {
        found = true;
        break;
      }
    }

    if(found)
    {
      try
      {
        if(listStore == null)
          listStore = RecordStore.openRecordStore("archList", true);
        if(msgStore == null)
          msgStore = RecordStore.openRecordStore("archMsg", false);
        // The store fields are non-null here, because both were opened just above when missing.
        deleteRecords(ie);
        if(!keepOpen)
        {
          msgStore.closeRecordStore();
          msgStore = null;
          listStore.closeRecordStore();
          listStore = null;
        }
      }
      catch(Exception e) { /* brak reakcji */ }
    } // if indeks znaleziony
  }

  /**
   * Kasuje wiadomoœci ze wskazanych pozycji i archiwum
   * @param ie pozycja do skasowania
   */
  private synchronized static void deleteRecords( IndexEntry ie )
  {
    try
    {
      // kasujemy z historii
      int rid = ie.firstRecord;
      byte[] data = null;
      MessageRecord mr = new MessageRecord();
      while(rid != 0)
      {
        // The record is read before it is deleted, so the link to the next record survives the
        // deletion.
        data = msgStore.getRecord(rid);
        msgStore.deleteRecord(rid);
        rid = ByteUtil.readInt(data, 9); // rekord kolejny, mo¿e 0
      }
      // kasujemy z indeksu tak¿e
      entries.removeElement(ie);
      listStore.deleteRecord(ie.recordId);
    }
    catch(Exception e){ /* brak reakcji */ }
  }

  /**
   * Kasuje wiadomoœci z danego kontaktu
   * @param contactId numer kontaktu
   */
  public final static void deleteContact( int contactId )
  {
    IndexEntry ie = null;
    // Matches are collected first because deleteRecords removes items from entries, and removing
    // while iterating would skip elements.
    Vector forgetIt = new Vector();

    if(entries == null) openEntries();
    if(entries == null) return;

    for(int i = 0; i < entries.size(); i++)
    {
      ie = (IndexEntry) entries.elementAt(i);
      if(ie.contactId == contactId)
      {
        forgetIt.addElement(ie);
      }
    }

    try
    {
      if(msgStore == null) msgStore = RecordStore.openRecordStore("archMsg",
        false);
      if(listStore == null) listStore = RecordStore.openRecordStore("archList",
        true);

      for(int x = 0; x < forgetIt.size(); x++)
      {
        ie = (IndexEntry) forgetIt.elementAt(x);
        deleteRecords(ie);
      }
      if(!keepOpen)
      {
        msgStore.closeRecordStore();
        msgStore = null;
        listStore.closeRecordStore();
        listStore = null;
      }
    }
    catch(Exception e) { /* brak obs³ugi */ }
  }

  /**
   * Tworzy nowy wpis lub aktualizuje istniej¹cy
   * @param ridx miejsce, do którego mamy pisaæ lub 0, gdy
   *        ma powstaæ nowy rekord indeksowy
   * @param mr parametry wiadomoœci
   * @return identyfikator wpisu w indeksie lub 0
   */
  final synchronized static int saveMessage( int ridx, MessageRecord mr )
    throws RecordStoreException
  {
    // Writes only in keepOpen mode, since the stores are assumed open. Returning 0 makes the
    // caller start a new index entry next time.
    if(!keepOpen) return 0;

    boolean newEntry = false;
    IndexEntry ie = null;
    if(ridx == 0) // nowy?
    {
      ie = new IndexEntry();
      ie.contactId = mr.sender;
      ie.timestamp = mr.time;
      ie.firstRecord = 0; // brak rekordów wiadomoœci
      // The entry joins the list before it has a recordId. It gets one at addRecord below.
      entries.addElement(ie);
      newEntry = true;
    }
    else
    {
      if(entries != null)
      {
        // The scan runs from the end of the list. An unknown ridx, or one of another contact (the
        // archive was deleted meanwhile), leaves ie null and the message starts a new entry.
        for(int i = entries.size()-1; i >= 0; i--)
        {
          ie = (IndexEntry) entries.elementAt(i);
          if(ie.recordId == ridx && ie.contactId == mr.sender) break;
          else ie = null;
        }
      }
    }

    if(ie == null) return saveMessage(0, mr); // wpis skasowany, zaczynamy nowy

    // poprzednio zapisany rekord rozmowy, mo¿e byæ 0
    int originalRecord = ie.firstRecord;
    byte[] text = ByteUtil.encodeString(mr.text);

    // czas (8 bajtów), kierunek (1), poprzedni rekord (4), treœæ
    byte[] msgData = new byte[13 + text.length];
    ByteUtil.writeLong(msgData, 0, mr.time);
    msgData[8] = (byte) (mr.outgoing ? 1 : 0);
    // The new record links to the previous head and then becomes the head, so the chain runs
    // newest to oldest.
    ByteUtil.writeInt(msgData, 9, originalRecord);
    Messenger.copyBytes(msgData, 13, text, 0, text.length);
    ie.firstRecord = msgStore.addRecord(msgData, 0, msgData.length);
    // The count includes the 13-byte header of every record.
    ie.byteCount += msgData.length;

    // wpis indeksu: kontakt, data, ostatni rekord, liczba bajtów
    byte[] indexData = new byte[20];
    ByteUtil.writeInt(indexData, 0, ie.contactId);
    ByteUtil.writeLong(indexData, 4, ie.timestamp);
    ByteUtil.writeInt(indexData, 12, ie.firstRecord);
    ByteUtil.writeInt(indexData, 16, ie.byteCount);

    if(newEntry)
    {
      ie.recordId = listStore.addRecord(indexData, 0, indexData.length);
    }
    else
    {
      listStore.setRecord(ridx, indexData, 0, indexData.length);
    }

    return ie.recordId;
  }

  /**
   * Wyszukuje wpis indeksu zajmuj¹cy najwiêcej miejsca w archiwum
   * @return wpis indeksu lub {@code null}
   */
  public final static IndexEntry findLargest()
  {
    if(entries == null) openEntries();
    if(entries == null) return null;

    IndexEntry ie = null;
    int large = 0;

    for(int i = 0; i < entries.size(); i++)
    {
      IndexEntry entry = (IndexEntry) entries.elementAt(i);
      if(entry.byteCount > large)
      {
        ie = entry;
        large = ie.byteCount;
      }
    }

    return ie;
  }

  /**
   * Otwiera indeks archiwum i wczytuje jego wpisy do pamiêci
   */
  private final static void openEntries()
  {
    try
    {
      // Created if missing, so a missing archive gives an empty list. If an exception occurs,
      // entries may stay null and callers return null.
      listStore = RecordStore.openRecordStore("archList", true);
      RecordEnumeration re = listStore.enumerateRecords(null, null, false);
      entries = new Vector();

      // czytamy liste na pamiêæ
      while(re.hasNextElement())
      {
        int recordId = re.nextRecordId();
        byte[] data = listStore.getRecord(recordId);
        IndexEntry ie = new IndexEntry();
        ie.contactId = ByteUtil.readInt(data, 0);
        ie.timestamp = ByteUtil.readLong(data, 4);
        ie.firstRecord = ByteUtil.readInt(data, 12);
        ie.byteCount = ByteUtil.readInt(data, 16);
        // This RMS record id is the key used by getHistory, deleteEntry and saveMessage.
        ie.recordId = recordId; // identyfikator rekordu w indeksie
        entries.addElement(ie);
      }
      re.destroy();

      if(!keepOpen)
      {
        listStore.closeRecordStore();
        listStore = null;
      }
    }
    catch(Exception e) { /* brak reakcji */ }
  }

  /**
   * Ustawia tryb pracy na plikach archiwum
   * @param enabled decyduje, jak postêpowaæ z plikami
   */
  public final static void setKeepOpen( boolean enabled )
  {
    keepOpen = enabled;

    try
    {
      if( enabled )
      {
        // The stores are opened only when the index is not already held open. The message store is
        // created if missing.
        if(listStore == null)
        {
          openEntries();
          msgStore = RecordStore.openRecordStore("archMsg", true);
        }
      }
      else
      {
        listStore.closeRecordStore();
        listStore = null;
        msgStore.closeRecordStore();
        msgStore = null;
      }
    }
    catch(Exception e) { /* brak wp³ywu */ }
  }
}
