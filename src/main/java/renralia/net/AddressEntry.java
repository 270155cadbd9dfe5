/*
 * Public-field record of one search result or profile, filled by PacketCodec.parseFmResponse; only
 * fmNumber goes through accessors.
 */
package renralia.net;

public class AddressEntry {
    public String nickname;
    private int fmNumber;
    public byte gender;
    public int uin;
    public String lastName;
    public String age;
    public int status;
    public String city;
    public String firstName;

    /**
     * Zero is ignored: the earlier value stays and a console line is printed instead.
     */
    public final void setFmNumber(int number) {
        if (number != 0) {
            this.fmNumber = number;
            return;
        }

        System.out.println("nie zapisuje ");
    }

    public final int getFmNumber() {
        return this.fmNumber;
    }
}
