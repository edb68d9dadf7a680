/*
 * Tests that a DbSpecAbstract subclass, opened through DbOpenHelperDefault, creates its table,
 * unique constraint, index and seed row, and that opening the same file with a higher version
 * rebuilds it. Spec takes its version as a constructor argument, so the same schema can be opened
 * twice to trigger the upgrade.
 */
package mobi.fenririx.common.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbSpecTest {
	static class Spec extends DbSpecAbstract {
		private final int version;

		Spec(int version) {
			this.version = version;
		}

		@Override
		public String name() {
			return "spec-test.db";
		}

		@Override
		public int version() {
			return version;
		}

		@Override
		protected Table[] createTablesList() {
			// The UNIQUE (title) constraint is what makes the second insert of "a" fail below.
			return new Table[] { new Table("notes", new Col[] { new Col(COL_ID, TYPE_ID), new Col("title", TYPE_TEXT),
					new Col("score", TYPE_FLOAT) }, "UNIQUE (title)") };
		}

		@Override
		protected Index[] createIndexesList() {
			return new Index[] { new Index("notes_score", "notes", new String[] { "score", "title" }) };
		}

		@Override
		protected String createExtra() {
			return "INSERT INTO notes (title, score) VALUES ('seed', 0)";
		}
	}

	/**
	 * Reads the first column of the first row; used with COUNT queries, which always return one
	 * row.
	 */
	private static int count(SQLiteDatabase db, String sql) {
		try (Cursor cursor = db.rawQuery(sql, null)) {
			cursor.moveToFirst();
			return cursor.getInt(0);
		}
	}

	@Test
	public void specCreatesTablesIndexesAndExtraThenAnUpgradeRebuilds() {
		// Creating the database also runs the extra statement, so the table starts with the 'seed'
		// row.
		SQLiteDatabase db = new DbOpenHelperDefault(new Spec(1), RuntimeEnvironment.getApplication()).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("title", "a");
		values.put("score", 2.5);
		db.insertOrThrow("notes", null, values);
		// insert reports the constraint failure by returning -1, where insertOrThrow would throw.
		assertEquals(-1, db.insert("notes", null, values));
		// The seed row plus "a" makes 2.
		assertEquals(2, count(db, "SELECT COUNT(*) FROM notes"));
		assertEquals(1, count(db, "SELECT COUNT(*) FROM sqlite_master WHERE type='index' AND name='notes_score'"));
		db.close();

		// Same file name, higher version, so opening it runs the upgrade path.
		SQLiteDatabase upgraded = new DbOpenHelperDefault(new Spec(2), RuntimeEnvironment.getApplication())
				.getWritableDatabase();
		// The upgrade drops the added row and runs the extra statement again.
		assertEquals(1, count(upgraded, "SELECT COUNT(*) FROM notes"));
		upgraded.close();
	}
}
