// Stand-in for the Google Mobile Ads SDK, which is not available here: only the members the app calls.
package f1;

/** Initialization status passed to the initialization listener. */
public class b_2 {
}
