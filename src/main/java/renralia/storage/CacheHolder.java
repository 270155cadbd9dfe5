package renralia.storage;

import java.util.Vector;

/**
 * Pamiêæ podrêczna rozmów
 */
public final class CacheHolder
{
  /** Przechowuje obiekt rozmowy */
  private static Vector cache = null;

  /**
   * Nie wykonuje ¿adnej operacji
   */
  public final static void flush()
  {
  }
}
