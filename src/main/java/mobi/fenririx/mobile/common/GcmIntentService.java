package mobi.fenririx.mobile.common;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.model.api.Api;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.auth.Auth;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Home of the push handling. Receiving pushes is not done yet: nothing starts this service and
 * onHandleIntent has no work. RegisterOnServerTask tells the app's server the push
 * registration id.
 */
public class GcmIntentService extends IntentService {

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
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
			this.context = context.getApplicationContext();
			this.regId = regId;
		}

		@Override
		protected Void doTask() throws Exception {
			CommonApp app = AppImpl.from(context);
			Auth auth = app.auth();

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
