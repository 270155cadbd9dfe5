package renralia.storage;

/**
 * Wpis do archiwum wiadomoœci
 * <p> Zawiera parametry rekordu archiwnego zawieraj¹cego
 * rozmowê
 */
public final class IndexEntry
{
  /** Abonent historii */
  public int contactId;
  /** Data pierwszej wpisanej wiadomoœci */
  public long timestamp;
  /** Identyfikator ostatnio zapisanej wiadomoœci, pocz¹tek ³añcucha rekordów */
  public int firstRecord;
  /** Obliczana na bie¿¹co suma bajtów */
  public int byteCount;
  /** Indeks wewnêtrzny pliku indeksów */
  public int recordId;
}
