package mobi.fenririx.mobile.decorations;

import mobi.fenririx.common.db.DbSpecAbstract;

/**
 * Schema of the packs table. Packs are now kept as groups with parent 3; this table is only
 * created and cleared.
 */
public final class Packs {

    public static final String TABLE = "packs";

    public static DbSpecAbstract.Table tableSpec() {
        // Only _id and name remain; nothing reads pack data from this table.
        return new DbSpecAbstract.Table(TABLE, new DbSpecAbstract.Col[]{
                new DbSpecAbstract.Col("_id", "INTEGER PRIMARY KEY"),
                new DbSpecAbstract.Col("name", "TEXT"),
        });
    }
}
