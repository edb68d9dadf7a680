package mobi.fenririx.editork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import mobi.fenririx.Looping;
import mobi.fenririx.common.segment.PagerAdapter;
import mobi.fenririx.editork.common.App;
import mobi.fenririx.mobile.decorations.DecorationsSyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.Server;

/**
 * Starts the program as Android does: App from the manifest, then the activity the manifest names
 * for MAIN/LAUNCHER, taken to resumed. Writes a screenshot of the window as PNG and prints the page
 * shown. Also the launcher-start test.
 *
 * System properties, all optional, passed the way a launcher or another app passes them:
 *   start.page        the launcher activity's "page" extra (an int)
 *   start.action      the intent's action instead of MAIN (e.g. android.media.action.IMAGE_CAPTURE)
 *   start.screenshot  where the PNG goes (default target/screen.png, relative to the project dir)
 *   start.server.data the stand-in server's data folder (default target/server-data); the server
 *                     (stubs/server) is started on 127.0.0.1 when the JVM has its settings
 *                     (-Djdk.net.hosts.file and the trust store, see stubs/server/make-settings.sh)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		// The server starts only when the JVM has a hosts file. Without one the app runs without
		// it, and nothing waits for the decorations sync.
		Server server = null;
		if (System.getProperty("jdk.net.hosts.file") != null) {
			File data = projectFile(System.getProperty("start.server.data", "target/server-data"));
			data.mkdirs();
			server = new Server(data);
			server.start();
		}
		try {
			start(System.getProperty("start.action", Intent.ACTION_MAIN), System.getProperty("start.page"), server != null);
		} finally {
			if (server != null) {
				server.stop();
			}
		}
	}

	/**
	 * A relative path resolves against the basedir property, or else the working directory. For
	 * example, target/screen.png becomes <basedir>/target/screen.png.
	 */
	private static File projectFile(String path) {
		File file = new File(path);
		return file.isAbsolute() ? file : new File(System.getProperty("basedir", System.getProperty("user.dir")), path);
	}

	private void start(String action, String page, boolean withServer) throws Exception {
		App app = (App) RuntimeEnvironment.getApplication();
		// The device's media store, with the pictures in DCIM and Pictures.
		Robolectric.setupContentProvider(com.android.providers.media.MediaProvider.class, MediaStore.AUTHORITY);
		// The device's cameras: a back and a front one.
		for (int id = 0; id < 2; id++) {
			android.hardware.Camera.CameraInfo camera = new android.hardware.Camera.CameraInfo();
			camera.facing = id;
			// Facing 0 is the back camera, mounted at 90 degrees; facing 1 is the front camera, at
			// 270.
			camera.orientation = id == 1 ? 270 : 90;
			org.robolectric.shadows.ShadowCamera.addCameraInfo(id, camera);
		}

		// The launcher's query: the activity with MAIN/LAUNCHER in this package.
		Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(query, 0);
		// Exactly one launcher activity must exist; its class name comes from the manifest rather
		// than from this test.
		assertEquals(1, found.size());
		ActivityInfo info = found.get(0).activityInfo;

		Intent intent = new Intent(action).setClassName(info.packageName, info.name)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// A launcher sends CATEGORY_LAUNCHER; an implicit start from another app carries
		// CATEGORY_DEFAULT.
		if (Intent.ACTION_MAIN.equals(action)) {
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
		} else {
			intent.addCategory(Intent.CATEGORY_DEFAULT);
		}
		if (page != null && !page.isEmpty()) {
			// A start.page that is not a number throws NumberFormatException and fails the test.
			intent.putExtra("page", Integer.parseInt(page));
		}

		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.name);
		// setup() takes the activity through create, start and resume to visible, so the views are
		// laid out before anything is measured.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		Activity activity = controller.get();
		assertTrue(activity.getWindow().getDecorView().isAttachedToWindow());

		// Android creates the services the activity starts; Robolectric only records them.
		int services = 0;
		// Robolectric only queues each started service. Each one is built and started here, with
		// startId counting from 1.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; services++) {
			@SuppressWarnings("unchecked")
			Class<? extends Service> service = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
			Service created = Robolectric.buildService(service, started).create().startCommand(0, services + 1).get();
			if (withServer && created instanceof DecorationsSyncService) {
				// The decorations sync runs against the server: let it end before the server stops.
				DecorationsSyncService.Binder sync = (DecorationsSyncService.Binder) created.onBind(started);
				// Waits for the sync to end, because the finally block stops the server it talks
				// to.
				Looping.idleUntil(() -> !sync.isRunning());
			}
		}

		ViewPager pager = (ViewPager) activity.findViewById(R.id.content);
		PagerAdapter adapter = (PagerAdapter) pager.getAdapter();
		int current = pager.getCurrentItem();
		View strip = activity.findViewById(R.id.viewpagertab);
		String shown = "page " + current + ": " + adapter.getItem(current).getClass().getName();
		System.out.println(shown);

		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size. At w360dp-h640dp and xhdpi (2x), that
		// is 720 by 1280 px.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = projectFile(System.getProperty("start.screenshot", "target/screen.png"));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 has no effect. A false return means the file
			// was not fully written.
			assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
		}
		System.out.println("screenshot: " + png.getAbsolutePath());

		// The basics: App first, the page asked for (or the launcher default), its view in the pager,
		// the strip shown on every page but the camera.
		assertSame(app, activity.getApplication());
		boolean capture = MediaStore.ACTION_IMAGE_CAPTURE.equals(action);
		// A capture start holds only the camera page; every other start holds five pages.
		assertEquals(capture ? 1 : 5, adapter.getCount());
		// Only a MAIN start starts services, and it starts two. Capture and other actions start
		// none.
		assertEquals(Intent.ACTION_MAIN.equals(action) ? 2 : 0, services);
		// A capture start always opens page 0, whatever its extra says. Any other start opens the
		// page extra, or 0 without one.
		int expected = capture ? 0 : page != null && !page.isEmpty() ? Integer.parseInt(page) : 0;
		assertEquals(expected, current);
		assertNotNull(adapter.getItem(current).getView());
		assertTrue(adapter.getItem(current).getView().isShown());
		// The tab strip is hidden only on page 0.
		assertEquals(current == 0 ? View.GONE : View.VISIBLE, strip.getVisibility());

		// Closed as the user leaves it, so its pages stop listening on the process-wide EventBus.
		controller.pause().stop().destroy();
	}
}
