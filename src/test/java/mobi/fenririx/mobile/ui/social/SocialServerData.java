package mobi.fenririx.mobile.ui.social;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.imageio.ImageIO;

import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.auth.AuthData;
import mobi.fenririx.mobile.model.auth.FacebookAuthData;

import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Test helper: a data folder for the stand-in server (stubs/server) with Facebook albums and
 * Instagram media per access token, and the state a completed Facebook login leaves behind.
 */
public final class SocialServerData {
	/**
	 * Each token is a folder name: data/graph/<token>/... for Facebook and
	 * data/instagram/<token>/... for Instagram.
	 */
	public static final String FACEBOOK_TOKEN = "fbtoken1";
	public static final String INSTAGRAM_TOKEN = "igtoken1";

	private SocialServerData() {
	}

	/** Albums "Album 01".."Album NN" with one photo each, and "Big" with bigPhotos photos. */
	public static void facebook(File data, int albums, int bigPhotos) throws IOException {
		// The PNG is encoded once and written to every photo.
		byte[] png = png(400, 300);
		File token = new File(data, "graph/" + FACEBOOK_TOKEN);
		for (int i = 1; i <= albums; i++) {
			// Locale.US keeps the digits ASCII whatever the default locale is. For example, i = 3
			// gives "Album 03/cover.png".
			write(new File(token, String.format(Locale.US, "Album %02d/cover.png", i)), png);
		}
		for (int i = 1; i <= bigPhotos; i++) {
			write(new File(token, String.format(Locale.US, "Big/p%02d.png", i)), png);
		}
	}

	public static void instagram(File data, int media) throws IOException {
		byte[] png = png(300, 300);
		for (int i = 1; i <= media; i++) {
			// For example, i = 1 gives "instagram/igtoken1/m01.png".
			write(new File(data, String.format(Locale.US, "instagram/%s/m%02d.png", INSTAGRAM_TOKEN, i)), png);
		}
	}

	/**
	 * What FacebookSessionStatusCallback and Auth leave after a login: the SDK's current token with
	 * the read permissions, the token in Auth's prefs and the own server's session as Facebook's.
	 */
	public static void logInFacebook(Context context) {
		// One hour (3,600,000 ms) ahead, so the token stays valid for the whole test.
		Date expires = new Date(System.currentTimeMillis() + 3600000L);
		SharedPreferences prefs = context.getSharedPreferences(Auth.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		new FacebookAuthData(FACEBOOK_TOKEN, expires.getTime()).persist(context, Auth.PREFERENCES_FILE_NAME);
		BasicClientCookie cookie = new BasicClientCookie("PHPSESSID", "session1");
		cookie.setDomain("fenririx.mobi");
		cookie.setPath("/");
		// Writes to the same prefs file that FacebookAuthData used above.
		new AuthData(Auth.LoginType.FACEBOOK, 7, cookie).persist(prefs);
		// The types are stored by ordinal, so reordering LoginType changes what these values mean.
		// commit() writes synchronously, before any test reads the prefs.
		prefs.edit().putInt("prefs_version", 1).putInt("login_type", Auth.LoginType.FACEBOOK.ordinal())
				.putInt("prev_login_type", Auth.LoginType.FACEBOOK.ordinal()).commit();
		// Uses the same token and expiry as the prefs, so the SDK and Auth agree on the login.
		AccessToken.setCurrentAccessToken(new AccessToken(FACEBOOK_TOKEN, FacebookSdk.getApplicationId(), "100",
				Arrays.asList("user_photos", "email", "user_likes"), null, null, expires, new Date()));
	}

	private static byte[] png(int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Left half one colour and right half the other. At width 400 the split is at x
				// 200.
				image.setRGB(x, y, x < width / 2 ? 0x3366cc : 0xcc6633);
			}
		}
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static void write(File file, byte[] bytes) throws IOException {
		// Creates the album or token folders on first use.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
	}
}
