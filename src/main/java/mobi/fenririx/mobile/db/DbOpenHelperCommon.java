/*
 * Brings an existing on-device database up to the current schema by running version-gated steps in
 * order, from oldest to newest. Each `if (oldVersion < N)` block moves the schema from version N-1
 * to N. Blocks run in sequence, so a very old database passes through every later block. Tables
 * are created from the same spec methods that DbSpecCommon uses for fresh installs. So an ALTER is
 * guarded by a lower bound when the table already has that column whenever this same run created
 * it.
 */
package mobi.fenririx.mobile.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import mobi.fenririx.common.db.DbOpenHelperDefault;
import mobi.fenririx.common.db.DbSpecAbstract;
import mobi.fenririx.mobile.decorations.DecorationsDb;
import mobi.fenririx.mobile.decorations.Frames;
import mobi.fenririx.mobile.decorations.Groups;
import mobi.fenririx.mobile.decorations.Hearts;
import mobi.fenririx.mobile.decorations.Packs;
import mobi.fenririx.mobile.model.social.bcam.Cards;

public abstract class DbOpenHelperCommon extends DbOpenHelperDefault {

    public DbOpenHelperCommon(DbSpecAbstract aSpec, Context aContext) {
        super(aSpec, aContext);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, int oldVersion,
            final int newVersion) {

        // Tables created here come from the current specs. DecorationsDb.tableSpec() already lists
        // the group, version, size and watermark columns, which is why the later decoration ALTERs
        // need `oldVersion >= 2`.
        if (oldVersion < 2) {
            db.execSQL(DecorationsDb.tableSpec().createTableQuerry());
            db.execSQL(Frames.tableSpec().createTableQuerry());
            db.execSQL(Packs.tableSpec().createTableQuerry());
            db.execSQL(DecorationsDb.indexSpec().createIndexQuerry());
        }

        if (oldVersion < 3) {
            db.execSQL(Hearts.tableSpec().createTableQuerry());
        }

        // Traced for oldVersion 3: skip the first two blocks, clear packs, add group_id to the
        // existing decorations table, then create groups_table.
        if (oldVersion < 4) {
            db.delete("packs", null, null);
            // Below version 2 the decorations table was just created with group_id already
            // present, so adding it again would fail.
            if (oldVersion >= 2) {
                db.execSQL(
                        "ALTER TABLE " + DecorationsDb.TABLE + " ADD COLUMN " + DecorationsDb.GROUP + " INTEGER;");
            }
            db.execSQL(Groups.tableSpec().createTableQuerry());
        }

        // The `>= 4` guard exists because groups_table is created by the version-4 step. A
        // database older than 4 gets that table in this same run.
        if (oldVersion < 5) {
            if (oldVersion >= 2) {
                db.execSQL("ALTER TABLE " + DecorationsDb.TABLE + " ADD COLUMN " + DecorationsDb.ICON_VERSION
                        + " INTEGER;");
                db.execSQL("ALTER TABLE " + DecorationsDb.TABLE + " ADD COLUMN " + DecorationsDb.IMAGE_VERSION
                        + " INTEGER;");
                db.execSQL(
                        "ALTER TABLE frames ADD COLUMN bottom_image_version INTEGER;");
            }
            if (oldVersion >= 4) {
                db.execSQL(
                        "ALTER TABLE groups_table ADD COLUMN icon_version INTEGER;");
            }
            // Cached decoration rows are removed after the new version columns are added, so data
            // stored under the old layout is dropped rather than kept with empty versions.
            db.delete(DecorationsDb.TABLE, null, null);
            db.delete("frames", null, null);
            db.delete("hearts", null, null);
            db.delete("groups_table", null, null);
        }

        if (oldVersion < 6) {
            if (oldVersion >= 4) {
                db.execSQL(
                        "ALTER TABLE groups_table ADD COLUMN icon_res_id TEXT;");
            }
        }

        // Creates the cards table and its index together, because DbSpecCommon lists
        // Cards.indexSpec() beside the table for new installs.
        if (oldVersion < 8) {
            db.execSQL(Cards.tableSpec().createTableQuerry());
            db.execSQL(Cards.indexSpec().createIndexQuerry());
        }

        if (oldVersion < 9) {
            db.execSQL("ALTER TABLE queued_cards ADD COLUMN request_key TEXT;");
        }

        // Both bounds matter: below 2 the decorations table was created in this run with the size
        // columns already present, and from 10 on they already exist.
        if (oldVersion < 10 && oldVersion >= 2) {
            // An exception from adding icon_size is caught, so the upgrade goes on to add
            // image_size and bottom_image_size.
            try {
                db.execSQL("ALTER TABLE " + DecorationsDb.TABLE + " ADD COLUMN " + DecorationsDb.ICON_SIZE
                        + " INTEGER;");
            } catch (Exception e) {
            }
            db.execSQL("ALTER TABLE " + DecorationsDb.TABLE + " ADD COLUMN " + DecorationsDb.IMAGE_SIZE
                    + " INTEGER;");
            db.execSQL("ALTER TABLE frames ADD COLUMN bottom_image_size INTEGER;");
        }

        // Like every groups_table ALTER, this skips databases older than 4, whose table was
        // created in this run.
        if (oldVersion < 11 && oldVersion >= 4) {
            db.execSQL(
                    "ALTER TABLE groups_table ADD COLUMN is_purchasable INTEGER;");
        }

        if (oldVersion < 12 && oldVersion >= 4) {
            db.execSQL("ALTER TABLE groups_table ADD COLUMN store_icon TEXT;");
            db.execSQL("ALTER TABLE groups_table ADD COLUMN preview_cards TEXT;");
        }

        if (oldVersion < 13 && oldVersion >= 4) {
            try {
                db.execSQL("ALTER TABLE groups_table ADD COLUMN is_new INTEGER;");
            } catch (SQLiteException e) {
            }
            db.execSQL("ALTER TABLE groups_table ADD COLUMN is_hidden INTEGER;");
        }

        // The two watermark columns arrive in separate steps, 14 and 15, so a database at version
        // 14 gets only watermark_position.
        if (oldVersion < 14 && oldVersion >= 2) {
            db.execSQL(
                    "ALTER TABLE " + DecorationsDb.TABLE + " ADD COLUMN " + DecorationsDb.WATERMARK_ID + " INTEGER;");
        }

        if (oldVersion < 15 && oldVersion >= 2) {
            db.execSQL(
                    "ALTER TABLE " + DecorationsDb.TABLE + " ADD COLUMN " + DecorationsDb.WATERMARK_POSITION
                            + " INTEGER;");
        }
    }
}
