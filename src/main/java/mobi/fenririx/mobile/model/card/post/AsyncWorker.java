/*
 * Background task that drains TaskQueue, uploading one card at a time. For each task it makes sure
 * there is a logged-in session and gets an image file: the original source, copied locally if
 * needed, or a freshly rendered card. It may save that file to the camera roll, then posts it as a
 * multipart request whose response yields the posted card id. Success removes the task and
 * publishes a Progress with file name and id. Failure publishes a Progress with the exception and
 * marks the task STATUS_SEND_FAILED so later passes skip it.
 */
package mobi.fenririx.mobile.model.card.post;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.FileDir;
import mobi.fenririx.common.Utils;
import mobi.fenririx.common.async.ProgressAsyncTask;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.common.http.results.FileResult;
import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.common.CommonApp;
import mobi.fenririx.mobile.decorations.Decorations;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.api.DataParser;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.card.CardsUtils;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

class AsyncWorker extends ProgressAsyncTask<AsyncWorker.Progress, Void> {
	
	private final Context context;
	private final CommonApp commonApp;
	private final TaskQueue taskQueue;
	
	public AsyncWorker(Context context, TaskQueue queue) {
		super();
		this.context = context.getApplicationContext();
		this.commonApp = AppImpl.from(context);
		this.taskQueue = queue;
		// new Handler() binds to the constructing thread's Looper, so the worker must be built on
		// a thread that has one, and every PostProgress runs there.
		this.postProgressHandler = new Handler();
	}
	
	private final Handler postProgressHandler;
	
	/**
	 * Maps SOURCE_SERVICE_* to the value of the "service" form part. Undefined gives null, so the
	 * part is left out; unknown codes also give null after a debug assertion.
	 */
	private static String getSourceServiceString(int sourceService) {
		String sourceServiceString;
		switch (sourceService) {
		case CardData.SOURCE_SERVICE_FACEBOOK:
			sourceServiceString =  "facebook";
			break;
		case CardData.SOURCE_SERVICE_INSTAGRAM:
			sourceServiceString =  "instagram";
			break;
		case CardData.SOURCE_SERVICE_UNDEFINED:
			sourceServiceString =  null;
			break;
		default:
			sourceServiceString =  null;
			AssertDebug.fail();
			break;
		}
		return sourceServiceString;
	}
	
	private static void saveToFile(Context context, Uri source, String thumbName, HttpClient httpClient) throws IOException {
		if ("content".equals(source.getScheme())) {
			InputStream is = context.getContentResolver().openInputStream(source);
			OutputStream os = new FileOutputStream(thumbName);
			try {
			    byte[] buffer = new byte[1024];
			    int length;
			    while ((length = is.read(buffer)) != -1) {
			        os.write(buffer, 0, length);
			    }
			    os.flush();
			}
			finally {
			    is.close();
			    os.close();
			}
		} else if ("http".equals(source.getScheme()) || "https".equals(source.getScheme())) {
			httpClient.execute(source.toString(), new FileResult(new File(thumbName)));
		} else {
			throw new IllegalArgumentException();
		}
	}

    @Override 
	protected Void doTask() throws Exception {
    			
    	Auth auth = commonApp.auth();
    	
    	// Users who are not logged in get a phantom login before any upload.
    	if (!commonApp.auth().isLoggedIn()) {
    		auth.doPhantomLogIn();
    	}
    	
		// Thread.interrupted clears the flag, so an interrupt stops the loop once the current task
		// finishes.
		while (taskQueue.hasNext() && !Thread.interrupted()) {
			
			PostCardTask task = taskQueue.next();
			
			// tasks marked STATUS_SEND_FAILED are left for a later attempt
			if (task.status == QueuedCards.STATUS_SEND_FAILED) {
				continue;
			}
			
			
			// Starts true so the finally block marks the task failed unless a path below clears it
			// first.
			boolean exceptionOccurred = true;
			try {
				CardData card = task.card;
				final PostCardParams params = task.params;
				boolean saveCard = params.saveCard;
				boolean keepLocation = params.keepLocation;
				boolean postInFacebook = params.postInFacebook;
				
				boolean postInPotd = card.cameraPhoto;
				
				final String processedPictureFileName;
				
				// Only a task still in STATUS_NEW saves to the gallery. A retry of a task already
				// at STATUS_CARD_SAVED renders into the cache instead, so the card is not saved
				// twice.
				boolean saveProcessed = saveCard && task.status == QueuedCards.STATUS_NEW;
				
				Decorations decorations = new Decorations(commonApp.db());
	
				if (params.postOriginal) {
					String cardOriginalPath;
					// A file URI or a bare path is used in place; other schemes are first copied
					// into a new cache file.
					if (Utils.isEmpty(card.source.getScheme()) || "file".equals(card.source.getScheme())) {
						cardOriginalPath = card.source.getPath();
					} else {
						cardOriginalPath = CardsUtils.generateCardFileName(FileDir.cache());
						saveToFile(context, card.source, cardOriginalPath, commonApp.httpClient());
					}
					processedPictureFileName = cardOriginalPath;
					if (!new File(processedPictureFileName).exists()) {
						// A missing original cannot succeed on retry, so the task is deleted
						// instead of marked failed. The thrown exception still reaches the catch,
						// which publishes a failure Progress.
						exceptionOccurred = false;
						taskQueue.deleteCurrent();
						throw new FileNotFoundException();
					}
				} else {
	
					if (saveProcessed) {
						// TODO request write access permissions here or show error
						File dir = new File(CardsUtils.CARDS_FOLDER);
						if (!dir.exists() && !dir.mkdirs()) {
							throw new IOException(
									"Failed to create pictures directory");
						}
						processedPictureFileName = CardsUtils.generateCardFileName(CardsUtils.CARDS_FOLDER);
					} else {
						processedPictureFileName = CardsUtils.generateCardFileName(FileDir.cache());
					}
	
					CardsUtils.renderCard(card, processedPictureFileName, context,
							decorations);
				}
				
				if (saveProcessed) {
					CardsUtils.saveInCameraRoll(card, keepLocation,
							processedPictureFileName, false, context);
					taskQueue.updateCurentTaskStatus(QueuedCards.STATUS_CARD_SAVED);
				}
	
				File file = new File(processedPictureFileName);
				// These fields are read later by the handler runnables and the send progress
				// listener; this first post reports 0 of currentFileSize bytes.
				currentFileSize = file.length();
				currentTaskId = task.id;
				postProgressHandler.post(new Runnable() {
					@Override
					public void run() {
						new PostProgress(currentTaskId, true, currentFileSize, 0L).post();
					}
				});
	
				String postedCardId;

				// ODNOKLASNIKI logins add an access_token part taken from obtainAccessToken(true);
				// the rest of the request is the same.
				if (commonApp.auth().getLoginType() == Auth.LoginType.ODNOKLASNIKI) {
					postedCardId = postPhotoToOdnoklassniki(card, processedPictureFileName,
						commonApp.auth().getOdnoklasnikiAuthData().obtainAccessToken(true), postInFacebook, task.requestKey, postInPotd);
				} else {
					postedCardId = postPhoto(card, processedPictureFileName, postInFacebook, task.requestKey, postInPotd);
				}
				// Removes only the temporary render in the cache; saved cards and original files
				// are kept.
				if (!saveProcessed && !params.postOriginal && processedPictureFileName != null) {
					new File(processedPictureFileName).delete();
				}
				// Cleared once the post succeeds. From here on an exception is still published,
				// but the already deleted task is not marked failed.
				exceptionOccurred = false;
				taskQueue.deleteCurrent();
				
				publishProgress(new Progress(processedPictureFileName, task.requestKey, postedCardId));
				card.sendCardStatistics(decorations);

				if (!exceptionOccurred) {
					continue;
				}
				
			} catch (Exception e) {
				// Any failure is delivered as a Progress carrying the exception and the task's
				// request key.
				publishProgress(new Progress(e, task.requestKey));
			} finally {
				if (exceptionOccurred) {
					taskQueue.updateCurentTaskStatus(QueuedCards.STATUS_SEND_FAILED);
				}
			}
			
		}
		return null;
	}

	/**
	 * Builds the request without an access token and returns the id parsed by responseParser, or
	 * null when the response has no "id" field.
	 */
	private String postPhoto(CardData card, String processedPictureFileName,
								boolean postInFacebook, String requestKey, boolean postInPotd) throws IOException {
		HttpUriRequest request = createPostPhotoRequest(card, processedPictureFileName, null, postInFacebook, requestKey, postInPotd);

		ResponseHandler<String> responseHandler = new ApiResponseHandler<String>(responseParser);

		String postedCardId = commonApp.httpClient().execute(request, responseHandler);
		return postedCardId;					
	}
	
	private String postPhotoToOdnoklassniki(CardData card, String processedPictureFileName,
			String accessToken, boolean postInFacebook, String requestKey, boolean postInPotd) throws IOException {
		HttpUriRequest request = createPostPhotoRequest(card, processedPictureFileName, accessToken, postInFacebook, requestKey, postInPotd);

		ResponseHandler<String> responseHandler = new ApiResponseHandler<String>(responseParser);

		String postedCardId = commonApp.httpClient().execute(request, responseHandler);
		return postedCardId;					
	}

	/**
	 * Parts sent every time: file, type, the five decoration ids, do_share, source_app,
	 * do_potd_submit and debug. title, request_key, service, service_share_id and access_token are
	 * added only when present.
	 */
	private HttpUriRequest createPostPhotoRequest(CardData card, String processedPictureFileName, String accessToken,
											boolean postInFacebook, String requestKey, boolean postInPotd) throws UnsupportedEncodingException {
		HttpPost post = new HttpPost("https://photocards.example/api/v4/cards");
		
		CountingMultipartEntity entity = new CountingMultipartEntity();

		entity.setListener(sendProgressListener);
		
		
		File file = new File(processedPictureFileName);
		
		entity.addPart("file",  new FileBody(file));
		
		// The caption is sent only when it is non-empty and withCaption is set, and it is encoded
		// as UTF-8; other text parts use StringBody's default charset.
		if (Utils.isNotEmpty(card.caption)) {
			if (card.withCaption) {
				entity.addPart("title", new StringBody(card.caption, Charset.forName("UTF-8")));
			}
		}
		entity.addPart("type", new StringBody("processed"));
		entity.addPart("filter_id", new StringBody(Integer.toString(card.filter)));
		entity.addPart("frame_id", new StringBody(Integer.toString(card.frame)));
		entity.addPart("effect_id", new StringBody(Integer.toString(card.effect)));
		entity.addPart("decorations", new StringBody(Integer.toString(card.beautifier)));
		entity.addPart("bounding_id", new StringBody(Integer.toString(card.circle)));
		entity.addPart("do_share", new StringBody(postInFacebook ? "1" : "0"));
		entity.addPart("source_app", new StringBody(context.getPackageName()));
		// do_potd_submit follows card.cameraPhoto, passed in from doTask as postInPotd.
		entity.addPart("do_potd_submit", new StringBody(postInPotd ? "1" : "0"));
		if (Utils.isNotEmpty(requestKey)) {
			entity.addPart("request_key", new StringBody(requestKey));
		}
		String serviceString = getSourceServiceString(card.sourceService);
		if (serviceString != null) {
			entity.addPart("service", new StringBody(serviceString));
		}
		if (card.sourceServiceShareId != null) {
			entity.addPart("service_share_id", new StringBody(card.sourceServiceShareId));
		}
		
		String debugInfo;
		// Any exception while building the device string is replaced by its message.
		try {
			debugInfo = "SDK:" + Build.VERSION.SDK 
					+ " Device:" + Build.DEVICE
					+ " Model:" + Build.MODEL
					+ " Product:" + Build.PRODUCT;
		} catch (Exception e) {
			debugInfo = e.getMessage();
		}
		entity.addPart("debug", new StringBody(debugInfo));
		

		if (accessToken != null) {
			entity.addPart("access_token", new StringBody(accessToken));
		}
		post.setEntity(entity);
		return post;
	}


    /**
     * Walks the top-level object's values until END_OBJECT, keeping the text of the "id" field and
     * skipping the nested contents of other fields. Returns null if no id appears.
     */
    public final DataParser<String> responseParser = new DataParser<String>() {
        @Override
        public String parse(JsonParser parser) throws IOException {

            String postedCardId = null;

            while (parser.nextValue() != JsonToken.END_OBJECT) {
                String fieldname = parser.getCurrentName();
                if ("id".equals(fieldname)) {
                	postedCardId = parser.getText();
                } else {
                    parser.skipChildren();
                }
            }

            return postedCardId;
        }
    };
    
    
    private long currentFileSize;
	private long currentTaskId;
    /**
     * Receives num from CountingMultipartEntity while the body is written and posts it to the
     * handler thread. currentTaskId and currentFileSize are read there when the runnable runs, not
     * when it is posted.
     */
    private final CountingMultipartEntity.ProgressListener sendProgressListener = new CountingMultipartEntity.ProgressListener() {
    	@Override
    	public void transferred(final long num) {
    		// progress is posted through the handler rather than publishProgress()
    		postProgressHandler.post(new Runnable() {
				@Override
				public void run() {
					new PostProgress(currentTaskId, true, currentFileSize, num).post();
				}
			});
    	}
    };

    /**
     * Result published per task. The first constructor marks success with file name and posted id,
     * the second marks failure with the exception; requestKey is set in both.
     */
    public static class Progress {
    	
    	public Progress(String fileName, String requestKey, String postedCardId) {
			this.fileName = fileName;
			this.requestKey = requestKey;
			this.postedCardId = postedCardId;
			this.exception = null;
		}
    	
    	public Progress(Throwable exception, String requestKey) {
			this.fileName = null;
			this.requestKey = requestKey;
			this.postedCardId = null;
			this.exception = exception;
		}

    	public final String fileName;
    	public final String requestKey;
    	public final String postedCardId;
    	public final Throwable exception;
    	
    }

}
