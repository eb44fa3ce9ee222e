// Stand-in for the Google Mobile Ads SDK, which is not available here: only the members the app calls.
package Z0;

/** Callbacks of a full-screen ad: b() dismissed, c(error) failed to show, e() shown. */
public abstract class l_2 {
    public void b() {
    }

    public void c(b_2 adError) {
    }

    public void e() {
    }
}
