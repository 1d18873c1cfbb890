/*
 * Stand-in for the SMS billing sender that GameCanvas's purchase workers call. Billing is not
 * rebuilt: no message is sent and every step answers unpaid. Only a test's own call to setPaid
 * makes it answer paid.
 */
import javax.microedition.midlet.MIDlet;

public class ResourceLoader {
    private static boolean paid = false;

    public ResourceLoader(MIDlet midlet, String path) {
    }

    /**
     * Sends purchase step number step; true once the operator confirmed it.
     */
    public boolean load(int step, boolean confirm) {
        return paid;
    }

    static void setPaid(boolean value) {
        paid = value;
    }
}
