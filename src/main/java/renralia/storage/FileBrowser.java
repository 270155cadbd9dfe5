package renralia.storage;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Przegl¹darka plików i katalogów
 */
public final class FileBrowser implements Runnable
{
  /** Zawartoœæ aktualnego katalogu */
  private Vector entries;
  /** Bie¿¹ca œcie¿ka */
  private String currentPath;
  /** Œcie¿ka wczeœniejsza */
  private String previousPath;
  /** G³ówna œcie¿ka */
  private static String rootPath = "/";
  /** Odwo³anie do folderu nadrzêdnego */
  private static String parentDir = "..";
  /** Separator katalogów */
  private static char separator = '/';
  /** W¹tek obs³uguj¹cy ¿¹danie */
  private Thread worker;
  /** Rezultat */
  private Object[] result;
  /** Bie¿¹ce ¿¹danie: nazwa i typ elementu */
  private Object[] request = null;
  /** Zakoñczenie obs³ugi ¿¹dania */
  private boolean ready;
  /** Obiekt do oczekiwania na zakoñczenie ¿¹dania */
  private Object lock;

  /**
   * Tworzy kolejny element
   * @param name nazwa pliku bez œcie¿ki (bo jest ju¿ zawarta)
   * @param fileType typ elementu: 1 katalog, 2 plik
   */
  private static Object[] makeItem(String name, int fileType)
  {
    // Item layout is [name, Byte type], where 1 is a directory and 2 is a file. getResult uses the
    // same layout.
    Object[] newItem = new Object[2];
    newItem[0] = name;
    newItem[1] = new Byte((byte) fileType);
    return newItem;
  }

  /**
   * Tworzy przegl¹darkê
   */
  public FileBrowser()
  {
    entries = new Vector();
    lock = new Object();
  }

  /**
   * Rozpoczyna przegl¹danie od listy korzeni systemu plików
   */
  public final void open()
  {
    worker = new Thread(this);
    // currentPath "" differs from rootPath, so navigate appends "/" to give "/", and listDirectory
    // then lists the file system roots.
    result = makeItem("", 1);
    currentPath = "";
    previousPath = "";
    request = makeItem(rootPath, 1);
    worker.start();
  }

  /**
   * Wysy³a ¿¹danie i czeka na jego obs³u¿enie
   */
  public final int enter( Object[] request )
  {
    synchronized(this)
    {
      this.request = request;
      // Each request gets a new worker thread. ready is cleared before the thread starts, and the
      // caller waits on lock until navigate has set it and notified.
      worker = new Thread(this);
      ready = false;
      worker.start();
    }
    try
    {
      synchronized(lock)
      {
        while(!ready) lock.wait(); // czekamy na zakoñczenie
      }
    }
    catch(InterruptedException e) { /* wysy³amy dalej */ }

    return 0;
  }

  /**
   * Ponawia ostatnie ¿¹danie
   */
  public final void reload()
  {
    enter(request);
  }

  /**
   * Oczekuje na zakoñczenie listowania katalogu
   * @return lista wpisów lub {@code null}
   */
  public final Vector getEntries()
  {
    // Polls every 100 ms. i starts at 5 and only grows, so only ready ends the loop.
    for(int i = 5; !ready || i < 0; i++)
    {
      try
      {
        Thread.sleep(100);
      }
      catch(Exception e) { /* w drogê */ }
    }

    if(ready) return entries;

    return null;
  }

  /**
   * Przechodzi do elementu wskazanego w ¿¹daniu i listuje katalog
   */
  private synchronized int navigate()
  {
    // The old path is kept so that listDirectory can go back when the target turns out to be a
    // file or cannot be listed.
    previousPath = currentPath;
    if(currentPath.equals(rootPath))
    {
      if(((String) request[0]).equals(parentDir))
        currentPath = rootPath; // the roots have no parent
      else currentPath = (String) request[0];

      result[0] = request[0];
    }
    else // jesteœmy w katalogu
    {
      if(((String) request[0]).equals(parentDir))
      {
        int pos;
        // The search starts before a trailing separator. "a/b/" gives "a/", and "a/" has no
        // earlier '/' and gives rootPath.
        if((pos = currentPath.lastIndexOf(separator, currentPath.length()-2)) != -1)
        {
          currentPath = currentPath.substring(0, pos+1);
        }
        else currentPath = rootPath;
      }
      else
      {
        currentPath = currentPath + ((String)request[0]);
        result[0] = request[0];
      }
    }

    listDirectory();

    ready = true;
    synchronized(lock)
    {
      lock.notify();
    }

    return 0;
  }

  /**
   * Zwraca bie¿¹c¹ œcie¿kê do aktualnego katalogu
   * @return bie¿¹ca œcie¿ka
   */
  public final synchronized String getPath()
  {
    return currentPath;
  }

  /**
   * Zwraca wynik ostatniego ¿¹dania: nazwê i typ elementu
   * @return wynik ¿¹dania
   */
  public final synchronized Object[] getSelectedEntry()
  {
    return result;
  }

  /**
   * Listuje zawartoœæ bie¿¹cego katalogu
   */
  private void listDirectory()
  {
    FileConnection fc = null;
    Vector filesTmp = new Vector();

    if(request == null) return;

    try
    {
      Enumeration files = null;
      // result[1] okreœla, czy wskazano katalog czy plik
      result[1] = new Byte((byte) 1); // katalog
      if(rootPath.equals(currentPath)) files = FileSystemRegistry.listRoots();
      else
      {
        fc = (FileConnection) Connector.open("file://localhost/"+currentPath);
        if(fc.isDirectory()) files = fc.list();
        else
        {
          // wskazano plik, wracamy do poprzedniej œcie¿ki
          currentPath = previousPath;
          // For a file, entries and the path stay as they were, and only result[1] reports type 2.
          result[1] = new Byte((byte) 2); // plik
          fc.close();
          return;
        }
        filesTmp.addElement(makeItem(parentDir, 1));
      }

      while(files.hasMoreElements())
      {
        String name = (String) files.nextElement();
        
        // nazwy z separatorem to katalogi
        if(name.indexOf(rootPath) != -1) filesTmp.addElement(makeItem(name, 1));
        else filesTmp.addElement(makeItem(name, 2));
      }

      if(fc != null) fc.close();
      // entries is replaced only after a full successful listing.
      entries = filesTmp;
    }
    catch (Exception e)
    {
      // the folder cannot be listed: back to the one whose entries are still shown
      currentPath = previousPath;
      try { if(fc != null) fc.close(); } catch (Exception e2) { }
    }
  }

  /**
   * Obs³uguje ¿¹danie w osobnym w¹tku
   */
  public final void run()
  {
    navigate();
  }
}
