/*
 * Sets the schema version to 15, the highest step onUpgrade handles.
 */
package mobi.fenririx.mobile.db;

public class DbSpec extends DbSpecCommon {

    @Override
    public int version() {
        return 15;
    }
}
