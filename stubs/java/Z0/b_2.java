// Stand-in for the Google Mobile Ads SDK, which is not available here: only the members the app calls.
package Z0;

/** An ad error. */
public class b_2 {
}
