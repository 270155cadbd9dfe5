package renralia.storage;

import renralia.StartupThread;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Manages persistent data on disk, using Java RMS.
 */
public final class ContactStore implements Runnable
{    /**
     * Used to detect if there are any changes to the current data that can be saved.
     */
    boolean dirty = false;

    /**
     * Set to true while the data is beeing saved.
     */
    private boolean syncing = false;

    /**
     * Specifies if operation code should be run during the next thread run.
     */
    private static int MODE_IMPORT = 1, MODE_EXPORT = 2, MODE_SAVE = 4, activeTasks = 0;

    /**
     * Exported file object.
     */
    private LineFile exportFile;

    /**
     * Configuration file handle.
     */
    private RecordFile configStore;

    /**
     * Mode used by the thread run() method.
     */
    private int mode;

    /**
     * Result of the last thread call.
     */
    private int result;

    /**
     * Reference to Ui controller.
     */
    private Messenger ui;

    /**
     * File name used when importing or exporting contacts.
     */
    private String filePath;

    /**
     * The list of contacts managed by this store.
     */
    private Vector contacts;

    /**
     * Specifies if contacts are sorted.
     */
    private boolean sorted = false;

    /**
     * The last loaded/selected profile.
     */
    private ChatTab profile;

    /**
     * Notified when contacts are added or removed.
     */
    private ChatManager listener;

    /**
     * Returns a copy of the current list of contacts managed by this store.
     */
    private Vector copyContacts()
    {
        // Shallow copy: the new vector holds the same Contact objects. Saving or exporting can
        // walk it while the live list changes.
        if (contacts == null)
        {
            return null;
        }

        Vector copy = new Vector(contacts.size());

        for (int i = 0; i < contacts.size(); i++)
        {
            copy.addElement(contacts.elementAt(i));
        }

        return copy;
    }

    /**
     * Get all contacts, sorted.
     */
    public final Vector getContacts()
    {
        // Swaps whenever element i compares greater than element j, over every j, including those
        // before i. With a consistent compareContacts this moves elements that compare greater to
        // the front, which is the order reposition() assumes. Cost is n*n comparisons, e.g. 200
        // contacts give 40000.
        if (!sorted)
        {
            try
            {
                Contact contact1, contact2;
                for (int i = 0; i < contacts.size(); i++)
                {
                    for (int j = 0; j < contacts.size(); j++)
                    {
                        contact1 = (Contact)contacts.elementAt(i);
                        contact2 = (Contact)contacts.elementAt(j);

                        if (Contact.compareContacts(contact1, contact2) > 0)
                        {
                            contacts.setElementAt(contact2, i);
                            contacts.setElementAt(contact1, j);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // ignored, the list stays partly sorted
            }

            // Set even after an exception, so a partly sorted list stays as it is until
            // invalidateSort() or another change clears the flag.
            sorted = true;
        }

        // Returns the live vector, sorted in place. A vector returned here is emptied when
        // compact(), purgeDeleted() or setContacts() replace the list.
        return contacts;
    }

    /**
     * Returns a contact with the specified UIN.
     */
    public final Contact getContact(int uin)
    {
        return findById(uin);
    }

    /**
     * Searches for a contact by its description and returns it.
     */
    public final Contact getByKey(String key)
    {
        return findByKey(key);
    }

    /**
     * Adds a contact to the block list.
     */
    public final int blockContact(Contact contact)
    {
        // findById matches UIN or remote IP, so any contact whose UIN or IP equals contact.uin is
        // replaced. Always returns 0.
        Contact existingContact;

        // searching for duplicate entries
        if ((existingContact = findById(contact.uin)) != null)
        {
            // removing old contact
            contacts.removeElement(existingContact);
        }

        // A blocked entry keeps only its UIN as description, type 4 and the single blocked group.
        // Earlier groups are dropped.
        contact.description = String.valueOf(contact.uin);
        contact.type = 4;

        // resets groups and adds a single group type - "blocked".
        if (contact.groups != null)
        {
            contact.groups.removeAllElements();
            contact.groups = null;
        }

        contact.addGroup(StartupThread.blocked);

        contacts.addElement(contact);

        // adds this contact to the "blocked" pseudo-group.
        Messenger.addContactFromLine(StartupThread.blocked);

        // listener is set only by initialize(), which must run before contacts are added or
        // changed.
        listener.contactAdded(contact.uin);
        sorted = false;

        dirty = true;

        return 0;
    }

    /**
     * Replaces an existing contact with the given one, clearing its groups: it leaves the block
     * list.
     */
    public final int unblockContact(Contact contact)
    {
        // Returns 3 when no contact matches the UIN or remote IP, 0 otherwise. The new entry gets
        // type 3 and no groups, and sits at the end of the list until the next sort.
        Contact oldContact;

        if ((oldContact = findById(contact.uin)) == null)
        {
            // the old contact was not found in the list.
            return 3;
        }

        // removing old contact
        contacts.removeElement(oldContact);
        contact.type = 3;

        // resets groups
        if (contact.groups != null)
        {
            contact.groups.removeAllElements();
            contact.groups = null;
        }

        // ALWAYS append
        contacts.addElement(contact);

        listener.contactAdded(contact.uin);
        sorted = false;
        dirty = true;

        return 0;
    }

    /**
     * Stores a contact, replacing an existing entry with the same UIN.
     */
    public final int putContact(Contact contact)
    {
        // Keeps the caller's groups, unlike addContact() and updateContact(), and passes them to
        // the roster.
        Contact existingContact;

        // removes an existing copy of the contact, if there is one.
        if ((existingContact = findById(contact.uin)) != null)
        {
            contacts.removeElement(existingContact);
        }

        contacts.addElement(contact);

        listener.contactAdded(contact.uin);

        Messenger.addAllToRoster(contact.groups);
        sorted = false;
        dirty = true;

        return 0;
    }

    /**
     * Merges a contact into the list: new contacts are added, known ones get their description and
     * groups updated.
     */
    public final int mergeContact(Contact contact)
    {
        // Returns 0 when the contact is new and 2 when it was merged. A known contact changes only
        // its description and groups; its type, flags and status stay.
        Contact existingContact = null;

        if ((existingContact = findById(contact.uin)) == null)
        {
            contacts.addElement(contact);

            // Type 4 is the type addContact() gives blocked entries, so a new one gets the blocked
            // group here too.
            if (contact.type == 4)
            {
                contact.addGroup(StartupThread.blocked);
            }

            Messenger.addAllToRoster(contact.groups);

            return 0;
        }

        // updating description only
        existingContact.description = contact.description;

        // appending to existing groups
        if (contact.groups != null)
        {
            for (int i = 0; i < contact.groups.size(); i++)
            {
                existingContact.addGroup((String)contact.groups.elementAt(i));
            }

            Messenger.addAllToRoster(contact.groups);

            return 2;
        }

        return 2;
    }

    /**
     * Adds a contact and loads the image from the given location.
     */
    public final int addContactWithImage(Contact contact, String url)
    {
        // The loaded image goes into the shared StartupThread.placeholderImage, not into the
        // contact. The contact is appended without looking for an existing UIN, and dirty is left
        // unchanged.
        StartupThread.placeholderImage = ui.getImage(url);
        contacts.addElement(contact);

        Messenger.addAllToRoster(contact.groups);

        sorted = false;

        return 0;
    }

    /**
     * Removes contacts from the index, keeping only contacts with details, with a temporary UIN or
     * with flag 256.
     */
    public final int compact(boolean setDirty)
    {
        // Keeps, in their current order, contacts with details, with a UIN below -1 or with flag
        // 256. A contact without details whose UIN is -1, 0 or above is dropped. Because the order
        // is kept, sorted stays valid.
        Vector newContacts = new Vector(contacts.size());
        Contact contact;

        for (int i = 0; i < contacts.size(); i++)
        {
            contact = (Contact)contacts.elementAt(i);

            if (contact.details != null)
            {
                // known contact
                newContacts.addElement(contact);
            }
            else if (contact.uin < -1 || contact.hasFlag(256))
            {
                // contact with a temporary UIN or flag 256
                newContacts.addElement(contact);
            }
        }

        // shrink buffer
        newContacts.trimToSize();

        // Also empties the old vector, so a vector returned earlier by getContacts() ends up
        // empty.
        contacts.removeAllElements();
        contacts = newContacts;

        // setDirty decides whether the removal is saved later; setContacts() passes false.
        if (setDirty)
        {
            dirty = true;
        }

        return 0;
    }

    /**
     * Removes a contact from the index.
     */
    public final int removeContact(Contact contact)
    {
        // Returns 0 after removing and notifying the listener, 1 when nothing matches. The match
        // compares the argument's UIN with both UIN and remote IP, so the removed object may
        // differ from the argument.
        Contact existingContact;

        if ((existingContact = findById(contact.uin)) != null)
        {
            contacts.removeElement(existingContact);

            listener.contactRemoved(contact.uin);

            dirty = true;

            return 0;
        }

        return 1;
    }

    /**
     * Removes contacts with temporary UINs that carry flag 4.
     */
    public final void purgeDeleted()
    {
        // Drops contacts with a UIN below -1 that carry flag 4 and clears their avatar. The
        // listener is not notified and dirty is not set. The old vector is emptied as in
        // compact().
        Vector newContacts = new Vector(contacts.size());
        int i = 0;
        Contact contact;

        for (i = 0; i < contacts.size(); i++)
        {
            contact = (Contact)contacts.elementAt(i);

            if (contact.uin < -1 && contact.hasFlag(4))
            {
                // delete contact from the index
                contact.avatar = null;
            }
            else
            {
                newContacts.addElement(contact);
            }
        }

        contacts.removeAllElements();
        contacts = newContacts;

        // shrink the contact list
        contacts.trimToSize();
    }

    /**
     * Updates fields only, but does not set the dirty flag.
     */
    public final void updateFields(Contact contact)
    {
        // Flags are ORed in, so this can set bits but never clear them. reposition() finds the
        // right spot without a full sort only if the list is already sorted.
        Contact existingContact = findById(contact.uin);

        if (existingContact != null)
        {
            existingContact.status = contact.status;
            existingContact.displayName = contact.displayName;
            existingContact.flags |= contact.flags;
            existingContact.timestamp = contact.timestamp;

            reposition(existingContact);
        }
    }

    /**
     * Changes UIN. If the new UIN is already present in contact list, that contact is removed.
     */
    public final boolean changeUin(Contact contact)
    {
        // The existing entry is found by the incoming remote IP, matched against either field.
        // Returns false when nothing matches or when the UIN or the remote IP is unchanged.
        Contact oldContact = findById(contact.remoteIp);

        // if there is no old contact or similar UINs or IPs, exit.
        if (oldContact == null || oldContact.uin == contact.uin
                || oldContact.remoteIp == contact.remoteIp)
        {
            return false;
        }

        // finding an existing contact with new UIN.
        Contact newContact = findById(contact.uin);

        // Another entry already holding the new UIN is removed through removeContact(), which
        // notifies the listener and sets dirty. The UIN change itself sets neither dirty nor
        // sorted.
        if (newContact != null && oldContact != newContact)
        {
            // deleting the contact found
            removeContact(newContact);
        }

        // updating UIN
        oldContact.uin = contact.uin;
        oldContact.remoteIp = contact.remoteIp;

        return true;
    }

    /**
     * Resets status and display name of all contacts with a positive UIN.
     */
    public final void markAllPending()
    {
        // Only contacts with a positive UIN are reset to status 1; the others keep their values.
        // An exception stops the loop, but the sort is still invalidated.
        try
        {
            Contact contact;
            for (int i = 0; i < contacts.size(); i++)
            {
                contact = (Contact)contacts.elementAt(i);
                if (contact.uin > 0)
                {
                    // reset status
                    contact.status = 1;
                    contact.displayName = null;
                }
            }
        }
        catch (Exception e)
        {
            // ignored
        }

        sorted = false;
    }

    /**
     * Searches for a contact by UIN/IP.
     */
    public final Contact findById(int id)
    {
        // Linear search in list order, and the first match wins. An id that is one contact's UIN
        // and another's remote IP returns whichever comes first. Returns null on no match or on
        // any exception.
        Contact c;
        try
        {
            Enumeration e = contacts.elements();
            while (e.hasMoreElements())
            {
                c = (Contact)e.nextElement();
                if (c.uin == id || c.remoteIp == id)
                {
                    return c;
                }
            }
        }
        catch (Exception ee)
        {
            // ignored
        }

        return null;
    }

    /**
     * Searches for a contact by its description.
     */
    private Contact findByKey(String key)
    {
        // Exact, case-sensitive match on description. Returns null when nothing matches or the
        // walk throws.
        Contact c;
        try
        {
            Enumeration e = contacts.elements();
            while (e.hasMoreElements())
            {
                c = (Contact)e.nextElement();
                if (c.description.compareTo(key) == 0)
                {
                    return c;
                }
            }
        }
        catch (Exception ee)
        {
            // ignored
        }

        return null;
    }

    /**
     * Forces sorting on the next get.
     */
    public final void invalidateSort()
    {
        sorted = false;
    }

    /**
     * It is called when trying to reposition the received contact. This is often done when changing
     * values on a single contact, but trying to avoid a complete sort of the entire list.
     */
    public final void reposition(Contact reference)
    {
        // A reference not in the list is inserted anyway. It goes before the first element it
        // compares greater than, or at the end if there is none. Example: in [A, B, C], where it
        // compares greater only than C, index ends at 2.
        int index = 0;

        contacts.removeElement(reference);

        try
        {
            for (int i = 0; i < contacts.size(); i++)
            {
                if (Contact.compareContacts(reference, (Contact)contacts.elementAt(i)) > 0)
                {
                    // we found the correct position
                    break;
                }

                index++;
            }

            contacts.insertElementAt(reference, index);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns the last loaded or selected profile.
     */
    public final ChatTab getProfile()
    {
        return profile;
    }

    /**
     * Class constructor.
     */
    public ContactStore(Messenger ui)
    {
        // The list starts empty; listener and configStore stay null until initialize().
        this.ui = ui;

        mode = 0;

        contacts = new Vector();
    }

    /**
     * Initialize ContactStore.
     */
    public final int initialize(ChatManager listener)
    {
        // Returns 0 even when the configuration could not be read.
        this.listener = listener;

        configStore = new RecordFile("configuration");

        // loadConfig() returns 1 for a missing store, a version other than "3.2" or a parse error.
        // The store is then deleted, so the next saveConfig() starts a fresh one.
        if (loadConfig() == 1)
        {
            // delete the configuration
            configStore.delete();
        }

        return 0;
    }

    /**
     * Stores the UINs of contacts carrying flags 256 and 512.
     */
    private void saveEmbeddedContacts()
    {
        // Mode 5 recreates the store, so it holds only the UINs written now. This store is shared
        // by all profiles.
        try
        {
            RecordFile fc = new RecordFile("embeddedContacts");

            if (fc.open(5, false) == 1)
            {
                return;
            }

            // a copy, as in saveContacts(), since the live list can change meanwhile
            Enumeration e = copyContacts().elements();
            Contact c;

            while (e.hasMoreElements())
            {
                // Both flags must be set. Each UIN is written as one decimal string record.
                if ((c = (Contact)e.nextElement()) != null
                        && c.hasFlag(256) && c.hasFlag(512))
                {
                    fc.writeString(String.valueOf(c.uin));
                }
            }

            fc.close();
        }
        catch (Exception e)
        {
            // ignored
        }
    }

    /**
     * Reads the stored UINs and sets flag 512 on the matching contacts.
     */
    public final void loadEmbeddedContacts()
    {
        // The contacts must already be loaded, since lookups go through findById(). IDs of zero or
        // below and unknown IDs are skipped. Flag 512 is set here and never cleared.
        try
        {
            RecordFile fc = new RecordFile("embeddedContacts");

            if (fc.open(4, false) == 1)
            {
                return;
            }

            Contact c;
            String field;
            int id;

            while ( !fc.atEnd )
            {
                field = fc.readNext();

                if ((id = ByteUtil.toInt(field)) > 0)
                {
                    if ((c = findById(id)) != null)
                    {
                        c.setFlag(512);
                    }
                }
            }

            fc.close();
        }
        catch (Exception e)
        {
            // ignored
        }
    }

    /**
     * Call this to mark the current contact data as modified.
     */
    public final int markDirty()
    {
        dirty = true;

        return 0;
    }

    /**
     * Saves contact list to disk.
     */
    public final int save(boolean inBackground)
    {
        // Returns 0 without writing when nothing changed or a save is running; dirty then stays
        // set for the next call.
        if (!dirty || syncing)
        {
            // no modifications were made or there is a saving operation already in progress
            return 0;
        }

        // Cleared before writing, so changes made during the save set it again and are kept for
        // the next save. A failed write does not set it again.
        dirty = false;

        // Starts saving data, alerts user and returns
        if (inBackground)
        {
            // result stays 1 until run() stores the result of saveContacts().
            mode = MODE_SAVE;

            result = 1;

            new Thread(this).start();
        }
        else
        {
            ui.notifyListener(39, StartupThread.saveContacts);

            saveContacts();
        }

        return 0;
    }

    /**
     * Saves contacts of the current profile.
     */
    private int saveContacts()
    {
        // Returns 1 when no profile is selected or the store cannot be opened. The store name is
        // "contacts" plus the profile name, as in deleteProfile().
        if (profile == null)
        {
            return 1;
        }

        // Works on a copy so the live list can change while records are written.
        Vector safeContacts = copyContacts();
        RecordFile f = new RecordFile("contacts" + profile.name);

        int total, saved = 0;
        int error = 0;
        Contact contact;

        try
        {
            syncing = true; // syncing contacts

            ui.notifyListener(9, StartupThread.saveContacts);

            // Mode 5 deletes and recreates the store, so an empty list leaves an empty store.
            if (f.open(5, false) != 0)
            {
                // ends the save, so that the next one runs
                syncing = false;
                ui.notifyListener(10, null);
                ui.notifyListener(38, null);
                return 1;
            }

            total = safeContacts.size();

            Enumeration e = safeContacts.elements();

            while (e.hasMoreElements())
            {
                contact = (Contact)e.nextElement();

                // skipping contacts that are not stored
                if ((contact.hasFlag(1) && !ui.showAlerts)
                        || contact.hasFlag(320)
                        || (contact.hasFlag(128) && contact.uin < 0))
                {
                    continue;
                }

                // Contacts with flag 1024, and those skipped above, count in total but never raise
                // saved, so progress can end below 100.
                if (!contact.hasFlag(1024))
                {
                    String line = null;

                    if ((line = contact.toPacketString()) != null)
                    {
                        f.writeString(line);
                    }

                    saved++;
                }

                // The sleep lets other threads run between records.
                Thread.sleep(1);

                // Progress is saved * 100 / total, e.g. 30 written of 120 gives 25. total is never
                // 0 here, since an empty copy never enters the loop.
                ui.notifyListener(11, new Integer(saved * 100 / total));
            }

            safeContacts.removeAllElements();
        }
        catch (Exception e)
        {
            error = 1;
        }

        f.close();

        // Runs after the contact store is closed, even when writing failed.
        saveEmbeddedContacts();

        ui.notifyListener(10, null);
        ui.notifyListener(38, null);

        syncing = false; // synchronization complete

        return error;
    }

    /**
     * Load contacts from the current selected profile.
     */
    private int loadContacts()
    {
        if (profile == null)
        {
            return 1;
        }

        // Same store name as saveContacts().
        RecordFile f = new RecordFile("contacts" + profile.name);

        Vector loaded;
        int index = 0;
        int recordsTotal;

        try
        {
            loaded = new Vector();

            if (f.open(4, false) != 0)
            {
                return 1;
            }

            // Messenger.running is false while records are read. Both the success path and the
            // exception path set it back to true.
            Messenger.running = false;

            ui.notifyListener(9, StartupThread.importOnGoing);

            // For an empty store, atEnd stays true and the loop is skipped, so a recordsTotal of 0
            // is never a divisor.
            recordsTotal = f.count();
            int lastProgress[] = new int[1];

            while ( !f.atEnd )
            {
                String data = f.readNext();

                loaded.addElement(new Contact(data));

                // E.g. record 45 of 300 gives 15. Listeners are told only on every 15th record
                // (index 0, 15, 30, ...), always with the same array.
                lastProgress[0] = index * 100 / recordsTotal;

                if (index % 15 == 0)
                {
                    Thread.sleep(1);

                    ui.notifyListener(12, lastProgress);
                }

                index++;
            }

            f.close();

            // The list is replaced only after every record is parsed, so a failure before this
            // point leaves the current contacts in place.
            setContacts(loaded);
            sorted = false;

            ui.notifyListener(10, null);

            f = null;

            Messenger.running = true;

            return 0;
        }
        catch (Exception e)
        {
            f.close();
        }

        ui.notifyListener(10, null);

        Messenger.running = true;

        return 1;
    }

    /**
     * Starts exporting contacts to a file named "file".
     */
    public final int startExport(String fileName)
    {
        // mode and filePath are shared fields read by the new thread, so only one background task
        // should be started at a time. result stays 1 until that thread finishes.
        mode = ContactStore.MODE_EXPORT;
        result = 1;

        filePath = fileName;

        // starts export thread
        new Thread(this).start();

        return 0;
    }

    /**
     * Starts importing contacts from file named "file".
     */
    public final int startImport(String fileName)
    {
        mode = ContactStore.MODE_IMPORT;
        result = 1;

        filePath = fileName;

        new Thread(this).start();

        return 0;
    }

    /**
     * Actually imports contacts from "filePath"
     */
    private int readImport()
    {
        String imported = null;
        Vector loaded;
        LineFile imp;
        Contact contact;

        // Keeps only lines whose contact has a positive UIN or flag 8. The whole list is replaced,
        // not merged, and dirty is set so the next save keeps it. Returns 1 when the file cannot
        // be opened or reading fails; the current list then stays.
        loaded = new Vector();
        imp = new LineFile(filePath);

        try
        {
            if (imp.open(4, false) == 1)
            {
                // the file could not be opened
                return 1;
            }

            while ( !imp.eof )
            {
                imported = null;
                imported = imp.readLine();

                if (imported != null)
                {
                    contact = new Contact(imported);

                    if (contact.uin > 0 || contact.hasFlag(8))
                    {
                        loaded.addElement(contact);
                    }
                }
            }

            imp.close();

            setContacts(loaded);

            dirty = true;

            return 0;
        }
        catch (Exception e)
        {
            imp.close();
        }

        return 1;
    }

    /**
     * Writes contacts to file. Each line will contain line text representation for a contact.
     */
    private int writeExport()
    {
        try
        {
            String line;
            Vector exported = null;

            // Unlike saveContacts(), there is no flag filter: every contact with a text form is
            // written.
            exported = copyContacts();

            exportFile = new LineFile(filePath);

            if (exportFile.open(5, false) == 1)
            {
                return 1;
            }

            line = null;

            // Each line ends with CR LF (13, 10).
            byte crlf[] = new byte[2];
            crlf[0] = 13;
            crlf[1] = 10;

            Contact contact;

            Enumeration e = exported.elements();

            while (e.hasMoreElements())
            {
                contact = (Contact)e.nextElement();
                line = null;

                if ((line = contact.toPacketString()) != null)
                {
                    exportFile.write(ByteUtil.toBytes(line.toCharArray(), false));
                    exportFile.write(crlf);
                }
            }

            exportFile.close();

            exported.removeAllElements();

            return 0;
        }
        catch (Exception e)
        {
            exportFile.close();
        }

        return 1;
    }

    /**
     * Replaces existing contacts with given contacts.
     *
     * @param newContacts
     *            The new contacts list.
     */
    private void setContacts(Vector newContacts)
    {
        // compact(false) empties the previous vector without setting dirty. The list then becomes
        // newContacts itself, not a copy. sorted is not reset here; callers do that.
        compact(false);
        contacts = newContacts;

        Contact contact;
        for (Enumeration e = contacts.elements(); e.hasMoreElements();)
        {
            // A null element ends the notifications and skips reloadGroups().
            if ((contact = (Contact)e.nextElement()) == null)
            {
                return;
            }

            listener.contactAdded(contact.uin);
        }

        ui.reloadGroups();
    }

    /**
     * Thread run() method.
     */
    public final void run()
    {
        // activeTasks is static, so it counts running tasks across all instances.
        ++activeTasks;
        try
        {
            // Modes are compared with ==, so each thread runs exactly one task even though the
            // values are distinct bits. If a task throws, result keeps the 1 set by the starter.
            // After an import, the sort is reset and the roster refreshed whether or not the
            // import worked.
            if (mode == ContactStore.MODE_IMPORT)
            {
                result = readImport();

                sorted = false;

                ui.refreshRoster();
            }
            else if (mode == ContactStore.MODE_EXPORT)
            result = writeExport();
            else if (mode == ContactStore.MODE_SAVE)
            result = saveContacts();
            else
            result = 1;
        }
        catch (Exception e)
        {
        }

        --activeTasks;
    }

    /**
     * Saves local configuration state to disk.
     */
    protected final int saveConfig()
    {
        try
        {
            // open for writing
            if (configStore.open(5, false) != 0)
            {
                return 1;
            }

            // open(5) recreates the store, so record ids follow write order from 1 to 17, and
            // loadConfig() reads them by those ids. "3.2" must match the check in loadConfig();
            // any layout change needs a new version in both places.
            configStore.writeString("3.2"); // configuration version
            configStore.writeString(String.valueOf(ui.soundsEnabled));
            configStore.writeString(String.valueOf(ui.vibrationEnabled));
            configStore.writeString(String.valueOf(Messenger.firstRun));
            configStore.writeString(String.valueOf(Messenger.timeOffset));
            configStore.writeString(String.valueOf(ui.showAlerts));
            configStore.writeString(String.valueOf(Messenger.avatarsEnabled));

            if (ui.serverAddress == null)
            {
                ui.serverAddress = "";
            }

            configStore.writeString(ui.serverAddress);
            // A null password becomes an empty record, which readBytes() returns as null.
            configStore.writeBytes(ui.passwordBytes);
            configStore.writeString(String.valueOf(ui.chatActive));

            int profileUin = -1;
            String profileName = null;

            if (profile != null)
            {
                profileUin = profile.uin;
                profileName = profile.name;
            }

            // With no profile selected, -1 and an empty name are stored.
            configStore.writeString(String.valueOf(profileUin));
            configStore.writeString(profileName);

            configStore.writeString(StartupThread.appVersion);
            configStore.writeString(String.valueOf(StartupThread.operatorIndex));
            configStore.writeString(String.valueOf(ui.showTyping));
            // Record 16 always holds false, and loadConfig() does not read it.
            configStore.writeString(String.valueOf(false));
            // Record 17 holds autoLogin inverted; loadConfig() inverts it back.
            configStore.writeString(String.valueOf( !ui.autoLogin ));
            configStore.close();

            return 0;
        }
        catch (Exception e)
        {
            // ignored
        }

        configStore.close();

        return 1;
    }

    /**
     * Loads configuration from RecordStore.
     */
    private int loadConfig()
    {
        // Returns 1 when the store is missing, the version differs or any value fails to parse;
        // initialize() then deletes the store.
        try
        {
            // open for reading
            if (configStore.open(4, false) != 0)
            {
                /* File not found, or not accessible. */
                return 1;
            }

            // reading configuration
            // if the config file is from another version, close it and report failure
            if ( !"3.2".equals(configStore.readString(1)) )
            {
                configStore.close();
                return 1;
            }

            // Booleans were written as "true" or "false"; readBoolean() treats text starting with
            // 't' as true.
            ui.soundsEnabled = configStore.readBoolean(2);
            ui.vibrationEnabled = configStore.readBoolean(3);
            Messenger.firstRun = configStore.readBoolean(4);
            Messenger.timeOffset = Integer.parseInt(configStore.readString(5));
            ui.showAlerts = configStore.readBoolean(6);
            Messenger.avatarsEnabled = configStore.readBoolean(7);
            ui.serverAddress = configStore.readString(8);

            if (ui.serverAddress == null)
            {
                ui.serverAddress = "";
            }

            byte[] password = null;
            if ((password = configStore.readBytes(9)) == null)
            {
                // A missing or empty password record becomes a single zero byte.
                password = new byte[1];
                password[0] = 0;
            }

            ui.passwordBytes = password;
            ui.chatActive = configStore.readBoolean(10);

            // Record 11 holds the profile's number written by saveConfig(), 12 the profile name, 13
            // appVersion and 14 operatorIndex.
            String value = configStore.readString(11);
            ui.profileUin = Integer.parseInt(value);
            ui.currentLogin = configStore.readString(12);
            ui.savedVersion = configStore.readString(13);
            value = configStore.readString(14);

            try
            {
                // A bad operatorIndex keeps the previous value instead of failing the whole load.
                StartupThread.operatorIndex = Integer.parseInt(value);
            }
            catch (Exception e)
            {
                // ignored
            }

            ui.showTyping = configStore.readBoolean(15);

            ui.autoLogin = !configStore.readBoolean(17);

            configStore.close();

            return 0;
        }
        catch (Exception e)
        {
            // ignored
        }

        configStore.close();

        return 1;
    }

    /**
     * Returns the names of all stored profiles.
     */
    public static Vector listProfiles()
    {
        // Profiles are stores named "prof-" plus the profile name, e.g. "prof-main" gives "main".
        // Contact stores do not match this prefix. Returns null when the suite has no record
        // stores.
        String profs[] = RecordStore.listRecordStores();

        if (profs == null)
        {
            return null;
        }

        Vector all = new Vector(5);

        for (int i = 0; i < profs.length; i++)
        {
            if (profs[i].startsWith("prof-"))
            {
                all.addElement(profs[i].substring(("prof-").length()));
            }
        }

        return all;
    }

    /**
     * Saves the given profile.
     */
    protected static int saveProfile(ChatTab p)
    {
        if (p == null)
        {
            return 1;
        }

        // Record order must match loadProfile(): 1 id, 2 name, 3 password, 4 status, 5 status
        // description, 6 to 12 the flags and startupStatus, 13 to 17 the name, city and email
        // fields, 18 the gender byte, 19 birth year, and 20 onward the custom fields.
        RecordFile f = new RecordFile("prof-" + p.name);

        try
        {
            // open for writing
            if (f.open(5, false) != 0)
            {
                // the file could not be opened for writing.
                return 1;
            }

            f.writeString(String.valueOf(p.uin));
            f.writeString(p.name);
            f.writeBytes(p.getPayload());
            // The status is mapped with its description and stored back into p before writing, so
            // saving changes the caller's profile.
            p.setStatusCode(Messenger.mapStateWithText(p.getStatusCode(), p.description));
            f.writeString(String.valueOf(p.getStatusCode()));
            f.writeString(p.description);
            f.writeString(String.valueOf(p.savePassword));
            f.writeString(String.valueOf(p.hidden));
            f.writeString(String.valueOf(p.friendsOnly));
            f.writeString(String.valueOf(p.showUnknown));
            f.writeString(String.valueOf(p.index));
            f.writeString(String.valueOf(p.archives));
            f.writeString(String.valueOf(p.pubdirPending));
            f.writeString(p.firstName);
            f.writeString(p.lastName);
            f.writeString(p.nickname);
            f.writeString(p.city);
            f.writeString("");
            f.writeByte(p.gender);
            f.writeString(p.age);

            // loadProfile() reads as many custom fields as a new Profile holds, so the array
            // length must be the same when loading.
            for (int i = 0; i < p.descriptionHistory.length; i++)
            {
                f.writeString(p.descriptionHistory[i]);
            }

            f.close();

            return 0;
        }
        catch (Exception e)
        {
        }

        f.close();
        return 1;
    }

    /**
     * Loads a profile with the provided name.
     */
    protected final ChatTab loadProfile(String profileName)
    {
        RecordFile f = new RecordFile("prof-" + profileName);
        ChatTab p;
        byte[] b;

        try
        {
            // Returns null when the store is missing or any field fails to parse. Record 2 is not
            // read; profileName is used as the name.
            p = new ChatTab(listProfiles());

            // open for reading
            if (f.open(4, false) != 0)
            {
                return null;
            }

            p.uin = Integer.parseInt(f.readString(1));
            p.name = profileName;
            if ((b = f.readBytes(3)) == null)
            {
                b = new byte[1];
                b[0] = 0;
            }

            p.setPayload(b);
            p.setStatusCode(Integer.parseInt(f.readString(4)));
            p.description = f.readString(5);
            // Uses the same mapping as saveProfile(), so a loaded status matches the saved one.
            p.setStatusCode(Messenger.mapStateWithText(p.getStatusCode(), p.description));
            p.savePassword = f.readBoolean(6);
            p.hidden = f.readBoolean(7);
            p.friendsOnly = f.readBoolean(8);
            p.showUnknown = f.readBoolean(9);
            p.index = ByteUtil.toInt(f.readString(10));
            p.archives = f.readBoolean(11);
            p.pubdirPending = f.readBoolean(12);
            p.firstName = f.readString(13);
            p.lastName = f.readString(14);
            p.nickname = f.readString(15);
            p.city = f.readString(16);
            // readByte() gives -1 when record 18 is missing.
            p.gender = f.readByte(18);
            p.age = f.readString(19);

            for (int i = 0; i < p.descriptionHistory.length; i++)
            {
                p.descriptionHistory[i] = f.readString(20 + i);
            }

            f.close();

            return p;
        }
        catch (Exception e)
        {
        }

        f.close();

        return null;
    }

    /**
     * Deletes a profile.
     */
    public final void deleteProfile(String id)
    {
        RecordFile f, c;

        // id must be the profile name, since both stores are named from it. The shared
        // embeddedContacts store is kept.
        f = new RecordFile("prof-" + id);
        f.delete();

        // deleting contacts as well
        c = new RecordFile("contacts" + id);
        c.delete();
    }

    /**
     * Sets the last selected profile and loads its contacts.
     */
    public final void setProfile(ChatTab p)
    {
        // The profile is set even if its contacts cannot be loaded; the current list then stays.
        // Loading runs on the calling thread.
        profile = p;

        loadContacts();
    }

    /**
     * Deletes the configuration RecordStore.
     */
    public final void flushConfig()
    {
        // The next saveConfig() recreates it.
        configStore.delete();
    }
}
