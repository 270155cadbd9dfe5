package renralia.storage;

/**
 * Klasa dziel¹ca ³añcuch z danymi na tokeny
 * <p>Symbole wykorzystywane przez klasê
 * <p><code>, (0x2C)</code> - oddziela pola rekordu
 * <BR><code>; (0x3B)</code> - oddziela rekordy
 */
public final class TokenReader
{
  /** £añcuch z danymi */
  private String strBuf = "";
  /** Bie¿¹ca pozycja w ³añcuchu */
  private int pos = 0;

  /**
   * Tworzy obiekt pobieraj¹cy dane z ³añcucha
   * @param data ³añcuch z danymi do dalszej obróbki
   */
  public TokenReader( String data )
  {
    strBuf = data;
    // Starts at -1 so that the first pos++ reads from index 0.
    pos = -1;
  }

  /**
   * Pozycjonuje na podany indeks
   * @param position nowa pozycja w ³añcuchu
   */
  public final void setPos( int position )
  {
    pos = position;
  }

  /**
   * Zwraca nastêpny token
   * @return ³añcuch z wartoœci¹ tokenu
   */
  public final String nextToken()
  {
    int start = 0;

    pos++;
    if(pos >= strBuf.length()) return null;

    if(pos > 0) start = pos;

    try
    {
      pos = strBuf.indexOf(";", pos);  // szukajmy kolejnego srednika
    }
    catch(Exception e) { return null; }

    // Without a further ';', the rest of the string is the last token.
    if(pos == -1)
      pos = strBuf.length();
    else
      if(start == -1) return null;

    try
    {
      return strBuf.substring(start, pos);
    }
    catch(Exception e) { return null; }
  }

  /**
   * Pomija nastêpny token
   */
  public final void skipToken()
  {
    pos++;

    if(pos >= strBuf.length()) return;

    try
    {
      pos = strBuf.indexOf(";", pos);
      // the last token has no ';' after it: the next read starts past the end
      if(pos == -1) pos = strBuf.length();
    }
    catch(Exception e) { }
  }

  public final String nextToken( String separator )
  {
    return nextUntil(separator);
  }

  /**
   * Zwraca tekst do najbli¿szego wyst¹pienia separatora
   * @param separator separator, na który ma zwracaæ pole
   * @return wartoœæ pola
   */
  public final String nextUntil( String separator )
  {
    int start = 0;

    pos++;
    if(pos >= strBuf.length()) return null;

    start = pos;

    try
    {
      pos = strBuf.indexOf(separator, pos);
    }
    catch(Exception e) {}

    if(start == -1 || pos == -1) return null;

    String field = strBuf.substring(start, pos);
    // the next read starts after the whole separator
    pos += separator.length() - 1;
    return field;
  }

  /**
   * Zwraca kolejne pole rekordu oddzielone przecinkiem
   * @param fi nieu¿ywany
   * @return kolejne pole
   */
  public final String nextField( char fi )
  {
    int start = 0;

    pos++;
    if(pos >= strBuf.length()) return null;

    start = pos;

    try
    {
      // szuka przecinka
      pos = strBuf.indexOf(',', pos);
      if(pos == -1)
      {
        // A field with no comma after it runs to the end of the string, and the next call then
        // returns null.
        pos = strBuf.length(); // ju¿ koniec rekordu
      }
    }
    catch(Exception e) {}

    if(start == -1 || pos == -1) return null;

    return strBuf.substring(start, pos);
  }
}
