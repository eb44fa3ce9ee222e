// Stand-in for the Google Mobile Ads SDK, which is not available here: only the members the app calls.
package Z0;

/** The error of an ad that failed to load. */
public class m_2 extends b_2 {
}
