/*
 * Downloads a picture into a cache file named after its id, unless that file already exists, then
 * decodes the file into a Bitmap for the task's callback.
 */
package mobi.fenririx.mobile.ui.social.instagram;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import mobi.fenririx.common.FileDir;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.common.http.results.FileResult;

class GetThumbnailTask extends CallbackAsyncTask<Bitmap>
{
    private final HttpClient httpClient;
    private final String url;
    private final String id;

    public GetThumbnailTask(HttpClient httpClient, String url, String id)
    {
        this.httpClient = httpClient;
        this.url = url;
        this.id = id;
    }

    @Override
    protected Bitmap doTask() throws Exception
    {
        // The cache path is keyed only by id, so a second task for the same id skips the network
        // and decodes the stored file.
        String path = FileDir.cache() + "/instagram/pictures/picture/" + id + ".jpg";
        File file = new File(path);
        if (!file.exists())
        {
            httpClient.execute(url, new FileResult(file));
        }
        Bitmap photo = BitmapFactory.decodeFile(path);
        return photo;
    }
}
