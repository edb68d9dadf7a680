package mobi.fenririx.mobile.decorations;

import mobi.fenririx.common.db.DbSpecAbstract;

/**
 * Schema of the frames table, which holds the frame-only columns of a decorations row with the same
 * _id. No column other than _id may share a name with a decorations column, because loadFrames
 * reads the joined row by column name.
 */
public final class Frames {

    public static final String TABLE = "frames";

    public static DbSpecAbstract.Table tableSpec() {
        // _id takes the value of the matching decorations row rather than a new one. loadFrames
        // reads these columns by name, so renaming one here means renaming it there as well.
        return new DbSpecAbstract.Table(TABLE, new DbSpecAbstract.Col[]{
                new DbSpecAbstract.Col("_id", "INTEGER PRIMARY KEY"),
                new DbSpecAbstract.Col("text_color", "INTEGER"),
                new DbSpecAbstract.Col("text_shadow_color", "INTEGER"),
                new DbSpecAbstract.Col("text_shadow_offset_x", "REAL"),
                new DbSpecAbstract.Col("text_shadow_offset_y", "REAL"),
                new DbSpecAbstract.Col("text_shadow_radius", "REAL"),
                // Ordinal of Frame.Shadow: 0 OUTER, 1 STROKE.
                new DbSpecAbstract.Col("text_shadow_type", "INTEGER"),
                new DbSpecAbstract.Col("typeface", "TEXT"),
                new DbSpecAbstract.Col("text_style", "INTEGER"),
                new DbSpecAbstract.Col("bottom_image", "TEXT"),
                new DbSpecAbstract.Col("bottom_image_res_id", "TEXT"),
                new DbSpecAbstract.Col("bottom_image_version", "INTEGER"),
                new DbSpecAbstract.Col("bottom_image_size", "INTEGER"),
        });
    }
}
