/*
 * Describes the groups table for the database spec: tableSpec lists its columns, keyed by an
 * INTEGER PRIMARY KEY _id, alongside text fields, integer flags, sort order and version numbers.
 */
package mobi.fenririx.mobile.decorations;

import mobi.fenririx.common.db.DbSpecAbstract;

/**
 * Schema of the groups table. parent is 0 filters, 1 frames, 2 hearts, 3 packs; preview_cards
 * holds the card image URLs joined with ';'.
 */
public final class Groups {

    /**
     * The SQL name of the table, used wherever the table is created or queried.
     */
    public static final String TABLE = "groups_table";

    /**
     * Builds a new Table each call, with columns in the order listed here.
     */
    public static DbSpecAbstract.Table tableSpec() {
        return new DbSpecAbstract.Table(TABLE, new DbSpecAbstract.Col[]{
                new DbSpecAbstract.Col("_id", "INTEGER PRIMARY KEY"),
                new DbSpecAbstract.Col("pack", "INTEGER"),
                new DbSpecAbstract.Col("parent", "INTEGER"),
                new DbSpecAbstract.Col("name", "TEXT"),
                new DbSpecAbstract.Col("title", "TEXT"),
                new DbSpecAbstract.Col("version", "INTEGER"),
                new DbSpecAbstract.Col("preview_icon", "TEXT"),
                new DbSpecAbstract.Col("sort", "INTEGER"),
                new DbSpecAbstract.Col("expanded", "INTEGER"),
                new DbSpecAbstract.Col("icon_version", "INTEGER"),
                new DbSpecAbstract.Col("icon_res_id", "TEXT"),
                new DbSpecAbstract.Col("is_purchasable", "INTEGER"),
                new DbSpecAbstract.Col("store_icon", "TEXT"),
                new DbSpecAbstract.Col("preview_cards", "TEXT"),
                new DbSpecAbstract.Col("is_new", "INTEGER"),
                new DbSpecAbstract.Col("is_hidden", "INTEGER"),
        });
    }
}
