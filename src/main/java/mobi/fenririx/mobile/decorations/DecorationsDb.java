/*
 * Names the decorations table, its columns and the type values stored in it. It also builds the
 * table and index specs that both fresh installs and DbOpenHelperCommon use. Filters, frames and
 * hearts share this one table and are told apart by the type column. A new column must be added
 * both to tableSpec and to a guarded ALTER in onUpgrade, with a version bump in DbSpec. Otherwise
 * existing databases will lack it.
 */
package mobi.fenririx.mobile.decorations;

import mobi.fenririx.common.db.DbSpecAbstract;

public final class DecorationsDb {

    public static final String TABLE = "decorations";

    public static final String ID = "_id";
    /**
     * Added to existing tables by the version-4 upgrade step.
     */
    public static final String GROUP = "group_id";
    /**
     * Stored as a BLOB, in contrast to the single INTEGER group_id.
     */
    public static final String PACKS = "packs";
    public static final String TYPE = "type";

    public static final String NAME = "name";
    public static final String TITLE = "title";
    public static final String ICON = "icon";
    public static final String ICON_RES_ID = "icon_res_id";
    /**
     * The icon and image versions come from the version-5 step, and the sizes below come from the
     * version-10 step. The sizes let hasImage check a downloaded file's length.
     */
    public static final String ICON_VERSION = "icon_version";
    public static final String IMAGE = "image";
    public static final String IMAGE_RES_ID = "image_res_id";
    public static final String IMAGE_VERSION = "image_version";
    public static final String SORT_ORDER = "sort";
    public static final String AVAILABLE = "available";
    public static final String LOG_IN_TO_UNLOCK = "log_in_to_unlock";
    public static final String VERSION = "version";
    public static final String IS_FREE = "is_free";
    public static final String CREATED_ON = "created";
    public static final String UPDATED_ON = "updated";

    public static final String ICON_SIZE = "icon_size";
    public static final String IMAGE_SIZE = "image_size";

    /**
     * The watermark columns come from upgrade steps 14 and 15.
     */
    public static final String WATERMARK_ID = "watermark_id";
    public static final String WATERMARK_POSITION = "watermark_position";

    /**
     * Values of the type column.
     */
    public static final int TYPE_FILTER = 0;
    public static final int TYPE_FRAME = 1;
    public static final int TYPE_HEART = 2;

    /**
     * Name of the index. It happens to equal the column name it covers.
     */
    private static final String TYPE_INDEX = "type";

    /**
     * A new Table and Col array is built on each call, listing every current column. The upgrade
     * code relies on this list when it creates the table directly.
     */
    public static DbSpecAbstract.Table tableSpec() {
        return new DbSpecAbstract.Table(TABLE, new DbSpecAbstract.Col[]{
                new DbSpecAbstract.Col(ID, "INTEGER PRIMARY KEY"),
                new DbSpecAbstract.Col(GROUP, "INTEGER"),
                new DbSpecAbstract.Col(PACKS, "BLOB"),
                new DbSpecAbstract.Col(TYPE, "INTEGER"),
                new DbSpecAbstract.Col(NAME, "TEXT"),
                new DbSpecAbstract.Col(TITLE, "TEXT"),
                new DbSpecAbstract.Col(ICON, "TEXT"),
                new DbSpecAbstract.Col(ICON_RES_ID, "TEXT"),
                new DbSpecAbstract.Col(ICON_VERSION, "INTEGER"),
                new DbSpecAbstract.Col(IMAGE, "TEXT"),
                new DbSpecAbstract.Col(IMAGE_RES_ID, "TEXT"),
                new DbSpecAbstract.Col(IMAGE_VERSION, "INTEGER"),
                new DbSpecAbstract.Col(SORT_ORDER, "INTEGER"),
                new DbSpecAbstract.Col(AVAILABLE, "INTEGER"),
                new DbSpecAbstract.Col(LOG_IN_TO_UNLOCK, "INTEGER"),
                new DbSpecAbstract.Col(VERSION, "INTEGER"),
                new DbSpecAbstract.Col(IS_FREE, "INTEGER"),
                new DbSpecAbstract.Col(CREATED_ON, "INTEGER"),
                new DbSpecAbstract.Col(UPDATED_ON, "INTEGER"),
                new DbSpecAbstract.Col(ICON_SIZE, "INTEGER"),
                new DbSpecAbstract.Col(IMAGE_SIZE, "INTEGER"),
                new DbSpecAbstract.Col(WATERMARK_ID, "INTEGER"),
                new DbSpecAbstract.Col(WATERMARK_POSITION, "INTEGER"),
        });
    }

    /**
     * Indexes only the type column, which supports looking up rows of one decoration kind.
     */
    public static DbSpecAbstract.Index indexSpec() {
        return new DbSpecAbstract.Index(TYPE_INDEX, TABLE, new String[]{TYPE});
    }
}
