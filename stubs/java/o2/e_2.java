// Stand-in for the consent SDK (UMP), which is not available here: only the members the app calls.
package o2;

/** A consent form error; a() is its message. */
public class e_2 {

    private final String message;

    public e_2(String message) {
        this.message = message;
    }

    public String a() {
        return message;
    }
}
