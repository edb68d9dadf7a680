/*
 * Describes the database name plus the full schema for a fresh install: tables, indexes and no
 * extra SQL. It shares its table and index specs with the upgrade path. As a result, a new
 * database and an upgraded one should end with the same layout.
 */
package mobi.fenririx.mobile.db;

import mobi.fenririx.common.db.DbSpecAbstract;
import mobi.fenririx.mobile.decorations.DecorationsDb;
import mobi.fenririx.mobile.decorations.Frames;
import mobi.fenririx.mobile.decorations.Groups;
import mobi.fenririx.mobile.decorations.Hearts;
import mobi.fenririx.mobile.decorations.Packs;
import mobi.fenririx.mobile.model.social.bcam.Cards;

public abstract class DbSpecCommon extends DbSpecAbstract {

    @Override
    public String name() {
        return "coloredwithme.db";
    }

    @Override
    protected Table[] createTablesList() {
        // queued_cards is declared inline and already includes request_key, which older databases
        // only gain through the version-9 ALTER.
        return new Table[]{
                new Table("queued_cards", new Col[]{
                        new Col("_id",         "INTEGER PRIMARY KEY"),
                        new Col("card",        "BLOB"),
                        new Col("status",      "INTEGER"),
                        new Col("params",      "BLOB"),
                        new Col("request_key", "TEXT"),
                }),
                DecorationsDb.tableSpec(),
                Frames.tableSpec(),
                Packs.tableSpec(),
                Hearts.tableSpec(),
                Groups.tableSpec(),
                Cards.tableSpec(),
        };
    }

    @Override
    protected Index[] createIndexesList() {
        // Only decorations and cards get an index; these are the same two index specs that the
        // upgrade steps create.
        return new Index[]{
                DecorationsDb.indexSpec(),
                Cards.indexSpec(),
        };
    }

    @Override
    protected String createExtra() {
        return null;
    }
}
