/*
 * Builds an SQLite schema from a DbSpecAbstract description through Android's SQLiteOpenHelper,
 * which gets the database name and version from the spec. On first creation it runs every table
 * statement, then every index statement, then the optional extra statement. On any version change
 * it drops each table listed by the spec and runs the same creation again, so stored rows do not
 * survive an upgrade.
 */
package mobi.fenririx.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import mobi.fenririx.common.db.DbSpecAbstract.Index;
import mobi.fenririx.common.db.DbSpecAbstract.Table;

public class DbOpenHelperDefault extends SQLiteOpenHelper {
	
	private final DbSpecAbstract mSpec;

	public DbOpenHelperDefault(DbSpecAbstract aSpec, Context aContext) {
		super(aContext, aSpec.name(), null, aSpec.version());
		mSpec = aSpec;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		final Table[] tables = mSpec.tables();
		for ( Table table : tables ) {
			final String query = table.createTableQuerry();
			db.execSQL(query);
		}
		
		// Indexes come after the tables because CREATE INDEX fails on a table that does not exist
		// yet.
		final Index[] indexs = mSpec.indexes();
		for ( Index index : indexs ) {
			final String query = index.createIndexQuerry();
			db.execSQL(query);
		}
		
		if ( mSpec.extra() != null ) {
			db.execSQL(mSpec.extra());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		final Table[] tables = mSpec.tables();
		for ( Table table : tables ) {
			// The table name is concatenated unquoted, so it must be a plain SQL identifier.
			db.execSQL("DROP TABLE IF EXISTS " + table.name);
		}
		onCreate(db);
	}

}
