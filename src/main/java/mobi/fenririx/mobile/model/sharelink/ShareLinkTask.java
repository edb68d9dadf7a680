/*
 * Uploads one shared-link photo as a multipart POST together with the link's fields. doTask first
 * makes sure the image is 640 by 640, writing a resized temporary JPEG when it is not. It then
 * logs in as a phantom user if no one is logged in and sends the request through the given
 * HttpClient. Any exception from these steps propagates out of doTask after the temporary copy is
 * removed.
 */
package mobi.fenririx.mobile.model.sharelink;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import mobi.fenririx.common.BitmapInput;
import mobi.fenririx.common.BitmapLoader;
import mobi.fenririx.common.FileDir;
import mobi.fenririx.common.Utils;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.api.ResponseParserDefault;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.card.CardsUtils;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * One upload of a shared-link photo. A temporary copy made of the image is deleted afterwards,
 * whether the upload succeeded or not.
 */
public class ShareLinkTask extends CallbackAsyncTask<Void> {
    private final Context context;
    private final ShareLinkTaskParams params;
    private final Auth auth;
    private final HttpClient httpClient;
    /**
     * Set by prepareImage only when a resized copy is written; the finally block in doTask reads
     * it.
     */
    private File tempFile;

    public ShareLinkTask(Context context, ShareLinkTaskParams params, Auth auth, HttpClient httpClient) {
        // Keeps the application context rather than the one passed in, so the task does not hold
        // the calling component.
        this.context = context.getApplicationContext();
        this.params = params;
        this.auth = auth;
        this.httpClient = httpClient;
    }

    public ShareLinkTaskParams getParams() {
        return params;
    }

    @Override
    protected Void doTask() throws Exception {
        String photoPath = prepareImage();
        try {
            // A phantom login happens only when the user is neither fully nor phantom logged in,
            // so an existing session is reused.
            if (!auth.isLoggedInNotPhantom() && !auth.isPhantomLoggedIn()) {
                auth.doPhantomLogIn();
            }
            final HttpUriRequest request = createRequest(photoPath);
            final ResponseParserDefault<Void> responseParser = new ResponseParserDefault<Void>(null);
            final ApiResponseHandler<Void> response = new ApiResponseHandler<Void>(responseParser);
            httpClient.execute(request, response);
        } finally {
            // Only the temporary copy is deleted: an image that is already 640x640 is uploaded
            // from its own path, which is the user's picture.
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
        }
        return null;
    }

    private String prepareImage() throws IOException {
        String photoPath = null;
        // A URI whose path names an existing file is used directly. Otherwise the URI is queried
        // in the media store and the DATA column gives the file path. If neither works, photoPath
        // stays null.
        if (params.photoUri != null) {
            String tmpPath = params.photoUri.getPath();
            File file = new File(tmpPath);
            if (file.exists()) {
                photoPath = file.getAbsolutePath();
            } else {
                Cursor cursor = null;
                try {
                    String[] projection = { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.ORIENTATION };
                    cursor = context.getContentResolver().query(params.photoUri, projection, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        ContentValues values = new ContentValues();
                        CardsUtils.cursorRowToContentValues(cursor, values);
                        photoPath = values.getAsString(MediaStore.Images.ImageColumns.DATA);
                    }
                } finally {
                    Utils.closeSilently(cursor);
                }
            }
        }
        BitmapInput input = new BitmapInput(photoPath);
        BitmapFactory.Options checkSizeOptions = new BitmapFactory.Options();
        // Decodes only the bounds, so the size check reads outWidth and outHeight without loading
        // pixels.
        checkSizeOptions.inJustDecodeBounds = true;
        input.decode(checkSizeOptions);

        // Any size other than exactly 640 by 640 goes through createBitmapThumbnail with 640 by
        // 640 bounds; for example, a 1280 by 960 photo is resized there. The result is saved as a
        // quality-95 JPEG in the cache folder, and photoPath then points at that copy.
        if (checkSizeOptions.outWidth != 640 || checkSizeOptions.outHeight != 640) {
            Bitmap processedImage = BitmapLoader.createBitmapThumbnail(photoPath, 640, 640, false);
            if (processedImage == null) {
                // A null bitmap is turned into an OutOfMemoryError, which ends the upload with an
                // error.
                throw new OutOfMemoryError("Can't load bitmap");
            }
            tempFile = reserveTempFile(FileDir.cache());
            FileOutputStream fOut = new FileOutputStream(tempFile);
            processedImage.compress(Bitmap.CompressFormat.JPEG, 95, fOut);
            fOut.flush();
            fOut.close();
            processedImage.recycle();
            photoPath = tempFile.getAbsolutePath();
        }
        return photoPath;
    }

    /**
     * Creates the directory if needed and builds a name from System.nanoTime, looping until no
     * file by that name exists. The file itself is created later by the caller's FileOutputStream.
     */
    private File reserveTempFile(String directory) throws IOException {
        File pathFile = new File(directory);
        if (!pathFile.exists()) {
            boolean result = pathFile.mkdirs();
            if (!result) {
                throw new IOException("Can't create directory");
            }
        }
        String fileName;
        File file;
        do {
            fileName = System.nanoTime() + ".tmp";
            file = new File(pathFile, fileName);
        } while (file.exists());
        return file;
    }

    private HttpUriRequest createRequest(String photoPath) throws UnsupportedEncodingException {
        HttpPost request = new HttpPost("https://photos.example/api/v4/conversations");

        MultipartEntity entity = new MultipartEntity();
        // Each text field is sent only when non-empty, and lifetime and showtime only when
        // non-zero, so a value of 0 sends nothing. A lifeTime of 30 is sent as the string 30.
        if (!TextUtils.isEmpty(params.linkId)) {
            entity.addPart("invite_key", new StringBody(params.linkId));
        }
        if (!TextUtils.isEmpty(params.title)) {
            entity.addPart("title", new StringBody(params.title));
        }
        if (!TextUtils.isEmpty(params.deviceTimeStamp)) {
            entity.addPart("device_timestamp", new StringBody(params.deviceTimeStamp));
        }
        if (!TextUtils.isEmpty(params.expireOn)) {
            entity.addPart("expire_on", new StringBody(params.expireOn));
        }
        if (params.lifeTime != 0) {
            entity.addPart("lifetime", new StringBody(Integer.toString(params.lifeTime)));
        }
        if (params.showTime != 0) {
            entity.addPart("showtime", new StringBody(Integer.toString(params.showTime)));
        }
        // The photo part is left out when no path was found.
        if (photoPath != null) {
            entity.addPart("card[file]", new FileBody(new File(photoPath)));
        }
        request.setEntity(entity);
        return request;
    }

}
