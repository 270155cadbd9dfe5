/*
 * Holder for a notice's text and code, starting empty and 0.
 */
package renralia.net;

public final class Notice {
    public String text;
    public int code;

    public Notice(GaduConnection connection) {
        this.text = "";
        this.code = 0;
    }
}
