/*
 * Runs a background login against the API and then fetches the logged-in user's profile. doTask
 * builds a POST whose URL depends on the login type and whose multipart body can carry a refresh
 * token, push registration id, referrer, name and avatar. After the request runs, the user id and
 * status are read from the response parser and the PHPSESSID cookie is taken from the client's
 * cookie store. A second request then loads the profile for that id, and all of it is returned as
 * one Result.
 */
package mobi.fenririx.mobile.model.auth;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.api.DataParser;
import mobi.fenririx.mobile.model.api.ResponseParserDefault;
import mobi.fenririx.mobile.model.social.bcam.BCUser;
import mobi.fenririx.mobile.model.social.bcam.Profile;
import mobi.fenririx.mobile.ui.dialogs.invite.InviteUtils;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.codehaus.jackson.JsonParser;

public final class LogInTask extends CallbackAsyncTask<LogInTask.Result> {
	private final HttpClient httpClient;
	private final Context context;
	private final String token;
	private final String refreshToken;
	private final String eventOriginFlurryParameter;
	private final Auth.LoginType loginType;
	private final Auth.ProfileValues profile;


	public LogInTask(HttpClient httpClient, Context context, String token, String eventOriginFlurryParameter, Auth.LoginType loginType) {
		this.httpClient = httpClient;
		// Keeping the application context stops the task from holding an Activity for its whole
		// lifetime.
		this.context = context.getApplicationContext();
		this.token = token;
		this.refreshToken = null;
		this.eventOriginFlurryParameter = eventOriginFlurryParameter;
		this.loginType = loginType;
		this.profile = null;
	}

	public LogInTask(HttpClient httpClient, Context context, String token, String refreshToken, String eventOriginFlurryParameter, Auth.LoginType loginType) {
		this.httpClient = httpClient;
		this.context = context.getApplicationContext();
		this.token = token;
		this.refreshToken = refreshToken;
		this.eventOriginFlurryParameter = eventOriginFlurryParameter;
		this.loginType = loginType;
		this.profile = null;
	}

	/**
	 * The token stays null here, and of the login types only PHANTOM builds its URL without the
	 * token; the profile adds name and avatar parts.
	 */
	public LogInTask(HttpClient httpClient, Context context, String eventOriginFlurryParameter, Auth.LoginType loginType, Auth.ProfileValues profile) {
		this.httpClient = httpClient;
		this.context = context.getApplicationContext();
		this.token = null;
		this.refreshToken = null;
		this.eventOriginFlurryParameter = eventOriginFlurryParameter;
		this.loginType = loginType;
		this.profile = profile;
	}


	public String getEventOriginFlurryParameter() {
		return eventOriginFlurryParameter;
	}

	public Auth.LoginType getLoginType() {
		return loginType;
	}


	@Override
	protected Result doTask() throws Exception {
		// The handler chain fills this parser while the response is read, so its userId and status
		// are read only after execute returns.
		LogInResponseParser dataParser = new LogInResponseParser();
		ResponseParserDefault<Void> responseParser = new ResponseParserDefault<>(dataParser);
		ResponseHandler<Void> responseHandler = new ApiResponseHandler<>(responseParser);

		HttpUriRequest request = createRequest();

		httpClient.execute(request, responseHandler);

		Result result = new Result();
		result.userId = dataParser.userId;
		result.status = dataParser.status;
		// Cookies come from the shared client's store after the login response has set them;
		// without a PHPSESSID cookie, result.cookie stays null.
		List<Cookie> cookies = httpClient.client().getCookieStore().getCookies();
		for (Cookie cookie : cookies) {
			if (cookie.getName().contentEquals("PHPSESSID")) {
				result.cookie = cookie;
				break;
			}
		}
		// Profile loading needs the user id from the login response, so it must come after it.
		result.userProfile = loadUserProfile(result.userId);
		return result;
	}


	private BCUser loadUserProfile(long userId) throws IOException {
		String url = "http://fenririx.mobi/api/v4/users/" + userId;

		DataParser<BCUser> dataParser = new DataParser<BCUser>() {
			@Override
			public BCUser parse(JsonParser parser) throws IOException {
				return new BCUser(parser);
			}
		};

		ResponseHandler<BCUser> responseHandler = new ApiResponseHandler<>(dataParser);

		return httpClient.execute(url, responseHandler);
	}

	private HttpUriRequest createRequest() throws UnsupportedEncodingException {
		String url;
		// Each social type appends the login token to its service path, while PHANTOM appends the
		// device id from Auth instead.
		switch (loginType) {
			case FACEBOOK:
				url = "https://fenririx.mobi/api/v4/service/facebook/login/" + token;
				break;
			case ODNOKLASNIKI:
				url = "https://fenririx.mobi/api/v4/service/ok/login/" + token;
				break;
			case INSTAGRAM:
				url = "https://fenririx.mobi/api/v4/service/instagram/login/" + token;
				break;
			case PHANTOM:
				String deviceUuid = Auth.getPhandomId(context);
				url = "https://fenririx.mobi/api/v4/service/device/login/" + deviceUuid;
				break;
			default:
				AssertDebug.fail();
				url = null;
				break;
		}

		HttpPost request = new HttpPost(url);

		MultipartEntity entity = new MultipartEntity();

		if (loginType == Auth.LoginType.ODNOKLASNIKI) {
			entity.addPart("refresh_token", new StringBody(refreshToken));
		}

		// An empty registration id means there is no push registration yet, so the device_id part
		// is left out.
		String regId = GCMRegistrar.getRegistrationId(context);
		if (!regId.equals("")) {
			entity.addPart("device_id", new StringBody(regId));
		}

		if (InviteUtils.hasReferrer(context)) {
			// The stored referrer is removed as soon as it goes into the body, before the request
			// is sent, so only one login request carries it.
			entity.addPart("referrer", new StringBody(InviteUtils.getReferrer(context)));
			InviteUtils.removeReferrer(context);
		}

		if (profile != null) {
			if (profile.userName != null) {
				// Explicit UTF-8 encoding lets non-ASCII names reach the server intact.
				entity.addPart("name", new StringBody(profile.userName, Charset.forName("UTF-8")));
			}
			File tempFile = Profile.createAvatarFileForUpload(context, profile.avatarUri);
			// The avatar part is added only when an upload file could be created from the avatar
			// URI.
			if (tempFile != null) {
				entity.addPart("avatar", new FileBody(tempFile));
			}
		}

		request.setEntity(entity);
		return request;
	}


	/**
	 * The server's user id and status, the session cookie (null if absent) and the loaded profile.
	 */
	public static class Result {
		public long userId;
		public String status;
		public Cookie cookie;
		public BCUser userProfile;
	}
}
