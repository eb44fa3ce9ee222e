// Stand-in for the Google Mobile Ads SDK, which is not available here: only the members the app calls.
package Z0;

/** An ad request, made with new g_2.a_2().g(). */
public class g_2 {

    /** Builder of an ad request. */
    public static class a_2 {
        public g_2 g() {
            return new g_2();
        }
    }
}
