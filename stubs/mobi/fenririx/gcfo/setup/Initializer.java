// Stand-in for the maker's own setup library (mobi.fenririx.gcfo), which is not published
// anywhere and can't be had. Nothing in the app says what it set up and nothing else refers to
// gcfo, so init() has no work to do here.
package mobi.fenririx.gcfo.setup;

import android.content.Context;

public final class Initializer {

    private Initializer() {
    }

    public static void init(Context context) {
    }
}
