package mobi.fenririx.mobile.common;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gcm.PictureLoaderForGcm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.model.api.Api;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.ui.common.LoadPictureFromUrlCallable;
import mobi.fenririx.mobile.ui.common.PictureFullScreenGenericActivity;
import mobi.fenririx.mobile.ui.conversation.SentLinksActivity;
import mobi.fenririx.mobile.ui.conversation.gallery.PicturesGalleryActivity;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Home of the push handling. The push service starts this service with each message, the
 * message's fields being the intent's extras, under the keys the screens read: CONVERSATION_ID,
 * NOTIFICATION_TYPE, NOTIFICATION_MESSAGE (the text) and image_url. Each message gets a
 * notification whose intent opens, by what the message names, the conversation's pictures, the
 * full-screen viewer of the picture, or else the app's launcher screen; every such intent carries
 * notifications=true and notifications_type (the message's type), which those screens read. A
 * conversation's message is also broadcast as CONVERSATION_NOTIFICATION with the notification's
 * id, so an open conversation list counts it and takes the notification away. A picture the
 * message names is loaded through PictureLoaderForGcm (kept in its memory cache for later
 * messages) and put into the notification once loaded. RegisterOnServerTask tells the app's
 * server the push registration id.
 */
public class GcmIntentService extends IntentService {

	private static final String EXTRA_CONVERSATION_ID = "CONVERSATION_ID";
	private static final String EXTRA_NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE";
	private static final String EXTRA_NOTIFICATION_ID = "NOTIFICATION_ID";
	private static final String ACTION_CONVERSATION_NOTIFICATION = "CONVERSATION_NOTIFICATION";

	/**
	 * Gives every message a new id, so no notification replaces another. The count restarts at 1
	 * with each new process.
	 */
	private static final AtomicInteger lastNotificationId = new AtomicInteger();

	// Used on the main thread only: the loader and the notifications waiting for their picture.
	private static PictureLoaderForGcm pictureLoader;
	/**
	 * Keyed by picture URL, so messages naming the same picture share one entry.
	 */
	private static final HashMap<String, List<PictureNotification>> waitingForPicture = new HashMap<>();

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final Context context = getApplicationContext();
		String type = intent.getStringExtra(SentLinksActivity.NOTIFICATION_TYPE);
		String conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID);
		final String pictureUrl = intent.getStringExtra(PictureFullScreenGenericActivity.IMAGE_URL);
		final int notificationId = lastNotificationId.incrementAndGet();

		Intent screen;
		// A conversation takes precedence. A message with both opens the gallery, yet its picture
		// still goes into the notification.
		if (conversationId != null) {
			screen = new Intent(context, PicturesGalleryActivity.class);
			screen.putExtra(PicturesGalleryActivity.EXTRA_CONVERSATION_ID, conversationId);
		} else if (pictureUrl != null) {
			screen = new Intent(context, PictureFullScreenGenericActivity.class);
			screen.putExtra(PictureFullScreenGenericActivity.IMAGE_URL, pictureUrl);
		} else {
			screen = getPackageManager().getLaunchIntentForPackage(getPackageName());
		}
		screen.putExtra("notifications", true);
		screen.putExtra("notifications_type", type);
		// An activity started from a notification runs outside any of the app's tasks, so it needs
		// a new task.
		screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The notification id doubles as the request code. With one shared code,
		// FLAG_UPDATE_CURRENT would give every earlier notification the latest message's extras.
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_stat_push)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(intent.getStringExtra(EXTRA_NOTIFICATION_MESSAGE))
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, notificationId, screen,
						PendingIntent.FLAG_UPDATE_CURRENT));
		// Posted at once; a picture, when it comes, replaces it under the same id.
		notify(context, notificationId, builder);

		if (conversationId != null) {
			Intent broadcast = new Intent(ACTION_CONVERSATION_NOTIFICATION);
			// Delivered only to receivers in this app.
			broadcast.setPackage(getPackageName());
			broadcast.putExtra(EXTRA_CONVERSATION_ID, conversationId);
			// Only a typed message carries the type: the list counts an untyped one as unread.
			if (type != null) {
				broadcast.putExtra(SentLinksActivity.NOTIFICATION_TYPE, type);
			}
			broadcast.putExtra(EXTRA_NOTIFICATION_MESSAGE, intent.getStringExtra(EXTRA_NOTIFICATION_MESSAGE));
			// Lets the receiving list cancel exactly this notification.
			broadcast.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
			sendBroadcast(broadcast);
		}

		if (pictureUrl != null) {
			// onHandleIntent runs on a worker thread, while the loader and waitingForPicture are
			// used on the main thread only.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// Reuses the same builder, so the picture version keeps the text and the tap
					// intent.
					requestPicture(context, pictureUrl, new PictureNotification(context, notificationId, builder));
				}
			});
		}
	}

	private static void requestPicture(Context context, String pictureUrl, PictureNotification notification) {
		// Built on the first picture request and kept for the life of the process. The listener is
		// registered only once.
		if (pictureLoader == null) {
			pictureLoader = new PictureLoaderForGcm(context, 16, 2);
			pictureLoader.addOnPictureLoadedListener(onPictureLoadedListener);
		}
		Bitmap picture = pictureLoader.getPicture(pictureUrl);
		if (picture != null) {
			// A cached picture is shown at once, with no request and no waiting entry.
			notification.show(picture);
			return;
		}
		List<PictureNotification> waiting = waitingForPicture.get(pictureUrl);
		if (waiting == null) {
			waiting = new ArrayList<>();
			waitingForPicture.put(pictureUrl, waiting);
		}
		// Added before requestPhoto, so the listener finds it even if the loader answers at once.
		waiting.add(notification);
		pictureLoader.requestPhoto(pictureUrl, new LoadPictureFromUrlCallable(pictureUrl, AppImpl.from(context).httpClient()));
	}

	private static final PictureLoaderForGcm.OnPictureLoadedListener onPictureLoadedListener = new PictureLoaderForGcm.OnPictureLoadedListener() {
		@Override
		public void onPictureLoaded(String pictureId, Bitmap bitmap) {
			// Removed even when the load failed. Those notifications stay text-only, and a later
			// message for the URL asks again.
			List<PictureNotification> waiting = waitingForPicture.remove(pictureId);
			if (waiting != null && bitmap != null) {
				for (PictureNotification notification : waiting) {
					notification.show(bitmap);
				}
			}
		}
	};

	private static void notify(Context context, int notificationId, NotificationCompat.Builder builder) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(notificationId, builder.build());
	}

	private static final class PictureNotification {
		final Context context;
		final int id;
		final NotificationCompat.Builder builder;

		PictureNotification(Context context, int id, NotificationCompat.Builder builder) {
			this.context = context;
			this.id = id;
			this.builder = builder;
		}

		void show(Bitmap picture) {
			// The large icon shows when collapsed and the big picture when expanded.
			builder.setLargeIcon(picture);
			builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture));
			GcmIntentService.notify(context, id, builder);
		}
	}

	/**
	 * Sends the registration id of this device to the app's server for the logged-in user, as
	 * the multipart field device_id (the field the logins send it in), with the session cookie of
	 * the shared client, to the user's own resource. Only once the server accepted it is the id
	 * marked as registered on the server; a failure leaves it unmarked, so the next start tries
	 * again.
	 */
	public static class RegisterOnServerTask extends CallbackAsyncTask<Void> {

		private final Context context;
		private final String regId;

		public RegisterOnServerTask(Context context, String regId) {
			// The application context, so the task holds on to no activity.
			this.context = context.getApplicationContext();
			this.regId = regId;
		}

		@Override
		protected Void doTask() throws Exception {
			CommonApp app = AppImpl.from(context);
			Auth auth = app.auth();

			// The user id is read when the task runs, so the registration goes to whoever is
			// logged in then.
			HttpPost request = new HttpPost(Api.BASE_URL + "/users/" + auth.getUserId());
			MultipartEntity entity = new MultipartEntity();
			entity.addPart("device_id", new StringBody(regId));
			request.setEntity(entity);

			// ApiResponseHandler throws on an error reply, so the flag below is only set on success.
			ResponseHandler<Void> responseHandler = new ApiResponseHandler<Void>();
			app.httpClient().execute(request, responseHandler);

			GCMRegistrar.setRegisteredOnServer(context, true);
			return null;
		}
	}
}
