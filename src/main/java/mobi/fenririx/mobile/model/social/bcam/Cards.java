package mobi.fenririx.mobile.model.social.bcam;

import mobi.fenririx.common.db.DbSpecAbstract.Col;
import mobi.fenririx.common.db.DbSpecAbstract.Index;
import mobi.fenririx.common.db.DbSpecAbstract.Table;

/**
 * Schema of the cards table, a store of server cards (BCCard) keyed by their server id. The table
 * and its index are created by the schema; no code reads or writes rows yet.
 */
public final class Cards {

	public static final String TABLE = "cards";

	/**
	 * INTEGER PRIMARY KEY makes this column the SQLite rowid.
	 */
	public static final String _ID = "_id";
	public static final String CARD_ID = "card_id";
	public static final String DATA = "data";

	/**
	 * Must differ from every other index name in the database ("type" is taken by decorations).
	 */
	private static final String CARD_ID_INDEX = "cards_card_id";

	public static Table tableSpec() {
		return new Table(TABLE, new Col[]{
				new Col(_ID, "INTEGER PRIMARY KEY"),
				new Col(CARD_ID, "TEXT"),
				new Col(DATA, "BLOB"),
		});
	}

	public static Index indexSpec() {
		// Speeds lookups by server id. The index is not unique, so the same card_id may appear in
		// more than one row.
		return new Index(CARD_ID_INDEX, TABLE, new String[]{CARD_ID});
	}
}
