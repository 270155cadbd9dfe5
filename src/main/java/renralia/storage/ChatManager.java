package renralia.storage;

import renralia.StartupThread;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStoreFullException;

/**
 * Zarz¹dza historiami rozmów
 * <p> Obs³uguje rozmowy wyœwietlane w oknach rozmów</p>
 */
public final class ChatManager
{
  /** Lista historii rozmów */
  private Vector histories;
  /** Listing kontaktów */
  private ContactStore contactList;
  /** Komunikator */
  private Messenger owner;
  /** Czy wiadomoœci s¹ archiwizowane */
  private boolean archiving;

  /**
   * Tworzy obiekt zarz¹dzaj¹cy rozmowami
   * @param in komunikator
   */
  ChatManager( Messenger in )
  {
    owner = in;
    histories = new Vector(5);
  }

  /**
   * Rejestruje skorowidz kontaktów
   * @param in lista kontaktów
   */
  public final void setContactList( ContactStore in )
  {
    contactList = in;
    // This resets the flag without calling ArchiveStore.setKeepOpen, so setArchiving must follow
    // to keep the two in step.
    archiving = false;
  }

  /**
   * Rejestruje stan zapisu archiwum
   * @param isArchived
   */
  public final void setArchiving( boolean isArchived )
  {
    archiving = isArchived;
    ArchiveStore.setKeepOpen(archiving);
  }

  /**
   * Podaje listê historii rozmów
   * @return lista historii
   */
  public final Vector getHistories()
  {
    return histories;
  }

  /**
   * Usuwa historiê rozmowy z kontaktem
   * @param in numer kontaktu
   * @return {@code true} jeœli historiê usuniêto
   */
  public final boolean removeHistory( int in )
  {
    ChatHistory ch = null;

    try
    {
      ch = findHistory(in);
      if(ch == null) return false;

      Contact contact = contactList.getContact(in);

      if(contact != null && contact.details != null)
      {
        // Clearing nulls the history's messages, which were shared through contact.details.
        contact.details.clear();
        contact.details = null;
      }

      histories.removeElement(ch);
    }
    catch(Exception e) { return false; }

    return true;
  }

  /**
   * Odpina historiê od kontaktu i czyœci jej wiadomoœci
   * @param in numer kontaktu
   */
  private void releaseContact( int in )
  {
    Contact contact = contactList.getContact(in);

    if(contact != null)
      if(contact.details != null)
    {
      contact.details.clear();
      contact.details = null;
    }
  }

  /**
   * Usuwa historie o ujemnym identyfikatorze
   */
  public final void compact()
  {
    ChatHistory ch = null;
    Vector fixed = new Vector(histories.size());

    for(int i = 0; i < histories.size(); i++)
    {
      ch = (ChatHistory) histories.elementAt(i);
      // Histories with a negative id are dropped and their contact link is released.
      if(ch.contactId >= 0)
      {
        fixed.addElement(ch);
      }
      else
      {
        releaseContact(ch.contactId);
      }
    }

    ch = null;
    histories.removeAllElements();
    histories = fixed;
    histories.trimToSize();
  }

  /**
   * Usuwa wszystkie historie rozmów
   */
  public final void clearAll()
  {
    for(int i = 0; i < histories.size(); i++)
    {
      releaseContact(((ChatHistory) histories.elementAt(i)).contactId);
    }
    histories.removeAllElements();
  }

  /**
   * Uzyskuje dostêp do zestawu historii kontaktu lub je
   * przygotowuje
   * @param uid numer kontaktu
   * @return historia rozmowy
   */
  public final ChatHistory getOrCreateHistory( int uid )
  {
    ChatHistory chatAccess = findHistory(uid); // czy ju¿ mamy ?

    Contact contact = null;

    try
    {
      // Without a contact list this throws, so a new uid gets no history and null is returned.
      contact = contactList.getContact(uid);

      if(chatAccess == null)
      {
        chatAccess = new ChatHistory();
        chatAccess.contactId = uid;
        if(contact != null)
        {
          // detached false marks a history attached to a contact. A history with no contact stays
          // unattached.
          chatAccess.detached = false;
          contact.details = chatAccess;
        }
        else chatAccess.detached = true;
        histories.addElement(chatAccess);
      }
    }
    catch(Exception e2) { /*nie wyrzuca wyj¹tku */ }

    return chatAccess;
  }

  /**
   * Zapisuje wiadomoœæ do archiwum, jeœli archiwizacja jest w³¹czona
   * @param ch historia rozmowy
   * @param mr zapisywana wiadomoœæ
   */
  private void appendMessage( ChatHistory ch, MessageRecord mr )
  {
    int cid = ch.contactId;

    // Skips negative ids, the system id, contacts with flag 320, and null or empty text.
    if(archiving && cid >= 0) // wykluczmy transakcje systemowe
      if(cid != Messenger.systemUIN)
    {
      Contact contact = owner.getContactById(cid);

      if(contact != null)
      {
        // pomijamy kontakty z flagami 320
        boolean blocked = contact.hasFlag(320);

        if(blocked) return;
      }

      try
      {
        if(mr.text != null)
        {
          if(mr.text.length() == 0)
          {
            return;
          }
          else
          {
            // The returned index id is kept for the next message. A return of 0 makes the next
            // message start a new entry.
            ch.lastRecord = ArchiveStore.saveMessage(ch.lastRecord,
                mr);
          }
        }
      }
      catch(RecordStoreFullException e)
      {
        // On a full store the message is not archived and lastRecord is unchanged. The error names
        // the contact using the most archive space.
        IndexEntry ie = null;
        ie = ArchiveStore.findLargest();
        if(ie != null)
        {
          contact = owner.getContactById(ie.contactId);
          String ent = "";

          if(contact != null) ent = contact.description;
          else ent = Integer.toString(ie.contactId);

          owner.showError(StartupThread.archiveFull1 +
            ent + StartupThread.archiveFull2);
        }
        return;
      }
      catch(Exception e2) { /*nie wyrzuca wyj¹tku */ }

    }
  }

  /**
   * Dodaje wiadomoœæ do historii w pamiêci
   * @param ch historia rozmowy
   * @param mr dodawana wiadomoœæ
   */
  private void addToMemory( ChatHistory ch, MessageRecord mr )
  {
    // po przekroczeniu 50 wiadomoœci usuwamy 10 najstarszych
    if(ch.messages.size() > 50)
    {
      for(int i = 0; i < 10; i++) ch.messages.removeElementAt(0);
      ch.messages.addElement(mr);
      owner.notifyListener(48, null);
    }
    else
    {
      ch.messages.addElement(mr);
    }
  }

  /**
   * Dodaje wiadomoœæ wychodz¹c¹ do historii i archiwum
   * @param contactId numer kontaktu
   * @param mr wiadomoœæ
   * @return historia rozmowy lub {@code null} przy b³êdzie
   */
  public final ChatHistory addOutgoing( int contactId, MessageRecord mr )
  {
    ChatHistory chatStore = null;

    try
    {
      chatStore = getOrCreateHistory(contactId);

      chatStore.draft = null; // czyœcimy niedokoñczon¹ wiadomoœæ
      // The message goes to memory before the archive, so an archive failure still leaves it
      // displayed.
      addToMemory(chatStore, mr);
      appendMessage(chatStore, mr);
    }
    catch(Exception e2) { return null; }

    return chatStore;
  }

  /**
   * Dodaje wiadomoœæ przychodz¹c¹ do historii i archiwum
   * @param uid numer nadawcy
   * @param mr wiadomoœæ
   * @return historia rozmowy lub {@code null} przy b³êdzie
   */
  public final ChatHistory addIncoming( int uid, MessageRecord mr )
  {
    ChatHistory ch = null;

    try
    {
      ch = getOrCreateHistory(uid);

      Contact contact = null;

      contact = owner.getContactById(uid);

      // An unknown sender other than 0 is added with flag 1 and its number as its name.
      if(contact == null && uid != 0)
      {
        // dodajemy nieznany kontakt
        contact = new Contact(uid, String.valueOf(uid), false);
        contact.setFlag(1);
        owner.addContact(contact);
      }

      addToMemory(ch, mr);

      // unread is raised only until the first incoming message marks the history loaded.
      if(!ch.loaded) ch.unread = true;
  
      ch.loaded = true;

      appendMessage(ch, mr);
    }
    catch(Exception e2) { return null; }

    return ch;
  }

  /**
   * Przypina historiê rozmowy do kontaktu
   * @param contactId numer kontaktu
   */
  public final void contactAdded( int contactId )
  {
    ChatHistory ch = null;
    Contact contact = null;

    try
    {
      // Without a contact list this returns silently.
      if(contactList == null) return;
  
      contact = contactList.getContact(contactId);
      if(contact != null)
      {
        ch = findHistory(contactId);
        if(ch != null)
        {
          ch.detached = false;
          contact.details = ch;
        }
      }
    }
    catch(Exception e2) { }
  }

  /**
   * Oznacza historiê rozmowy jako odpiêt¹ od kontaktu
   * @param cid numer kontaktu
   */
  public final void contactRemoved( int cid )
  {
    ChatHistory ch = null;

    try
    {
      ch = findHistory(cid);
      if(ch != null)
      {
        ch.detached = true;
      }
    }
    catch(Exception e2) { }
  }

  /**
   * Wyszukuje historiê rozmowy z kontaktem
   * @param contactId numer kontaktu
   * @return historia rozmowy lub {@code null}
   */
  private ChatHistory findHistory( int contactId )
  {
    ChatHistory ch = null;

    try
    {
      // poszukujemy
      for(Enumeration enu = histories.elements();
        enu.hasMoreElements();)
      {
        ch = (ChatHistory) enu.nextElement();
        if(ch != null)
        {
          if(ch.contactId != contactId)
          {
            ch = null;
          }
          else
          {
            return ch;
          }
        }
        else return null;
      }
    }
    catch(Exception e2) { }

    return null;
  }
}
