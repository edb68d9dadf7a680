package mobi.fenririx.editork.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gcm.GCMRegistrar;

import java.util.HashSet;
import java.util.Set;

import mobi.fenririx.common.FileDir;
import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.decorations.Effect;
import mobi.fenririx.mobile.gl.Program;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Application is created from the manifest and runs every step of its onCreate. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void freshApp() throws ReflectiveOperationException {
		// Singletons are reset so each test sees a freshly created App, not one left over from
		// another test.
		AppSingletons.reset();
	}


	@Test
	public void onCreateOpensTheDatabaseLoadsShadersAndRegistersForPush() {
		App app = (App) RuntimeEnvironment.getApplication();
		assertSame(app, App.context());
		assertSame(app, AppImpl.from(app));
		assertNotNull(app.getCallbackManager());
		assertNotNull(FileDir.permanent());

		// The database "coloredwithme.db" v15 with every table of the spec.
		Set<String> tables = new HashSet<String>();
		// sqlite_master lists every table the database holds, including ones added by upgrades.
		Cursor cursor = app.db().rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
		while (cursor.moveToNext()) {
			tables.add(cursor.getString(0));
		}
		cursor.close();
		for (String table : new String[] {"queued_cards", "decorations", "frames", "hearts", "groups_table", "packs", "cards"}) {
			assertTrue(table + " in " + tables, tables.contains(table));
		}
		assertEquals(15, app.db().getVersion());
		assertTrue(app.getDatabasePath("coloredwithme.db").exists());

		// Program.init read the vertex shader; Effect.init read every other shader by its raw id.
		assertTrue(Program.vertexShader, Program.vertexShader.contains("gl_Position"));
		assertTrue(Effect.shaders.get(R.raw.new_blur).contains("gl_FragColor"));
		assertTrue(Effect.shaders.get(R.raw.blend_normal).trim().endsWith("}"));

		// No id at the first start: registration was requested and its id kept; not on the
		// server yet, since nobody is logged in.
		String regId = GCMRegistrar.getRegistrationId(app);
		// The first start has no id stored, so a non-empty id shows that registration ran and kept
		// its result.
		assertFalse(regId.isEmpty());
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));

		// A second start keeps the id it has.
		app.onCreate();
		assertEquals(regId, GCMRegistrar.getRegistrationId(app));
	}

	@Test
	public void aDatabaseOfTheFirstVersionIsUpgraded() {
		App app = (App) RuntimeEnvironment.getApplication();
		// This builds a version 1 database with only queued_cards, so app.db() has to run every
		// upgrade from 1 up to 15.
		app.deleteDatabase("coloredwithme.db");
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("coloredwithme.db"), null);
		old.execSQL("CREATE TABLE queued_cards (_id INTEGER PRIMARY KEY, card BLOB, status INTEGER, params BLOB)");
		old.setVersion(1);
		old.close();

		assertEquals(15, app.db().getVersion());
		// These queries throw if any column added by an upgrade is missing.
		app.db().rawQuery("SELECT icon_size, image_size, watermark_id, watermark_position FROM decorations", null).close();
		app.db().rawQuery("SELECT request_key FROM queued_cards", null).close();
	}
}
