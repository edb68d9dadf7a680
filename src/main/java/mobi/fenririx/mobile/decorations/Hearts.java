package mobi.fenririx.mobile.decorations;

import mobi.fenririx.common.db.DbSpecAbstract;

/**
 * Schema of the hearts table, joined with decorations on _id. Its type column (0 flesh, 1 stone)
 * comes after the decorations columns in the join, so loadHearts reads this one.
 */
public final class Hearts {

    public static final String TABLE = "hearts";

    public static DbSpecAbstract.Table tableSpec() {
        // Renaming type, or putting hearts before decorations in the join, changes which type
        // column loadHearts reads.
        return new DbSpecAbstract.Table(TABLE, new DbSpecAbstract.Col[]{
                new DbSpecAbstract.Col("_id", "INTEGER PRIMARY KEY"),
                // Decoded GLSL source.
                new DbSpecAbstract.Col("shader", "TEXT"),
                new DbSpecAbstract.Col("type", "INTEGER"),
        });
    }
}
