package mobi.fenririx.mobile.db;

import android.content.Context;

import mobi.fenririx.common.db.DbSpecAbstract;

/**
 * The app's database helper: creation comes from the spec, upgrades from DbOpenHelperCommon.
 */
public class DbOpenHelper extends DbOpenHelperCommon {

    /**
     * aSpec supplies the tables to create; this class adds nothing of its own.
     */
    public DbOpenHelper(DbSpecAbstract aSpec, Context aContext) {
        super(aSpec, aContext);
    }
}
