/*
 * Static helpers for stream copying and reading, bitmap decoding, picking temporary file names,
 * network checks, null-tolerant closing and comparison, resource file extensions and EXIF
 * orientation. Several readers (inputStreamToString, inputStreamToArray) share copy() and the
 * IO_BUFFER_SIZE buffer size. The stream readers leave closing the caller's stream to the caller,
 * except streamToString and getString, which close the stream they read. EXIF lookups go through
 * getExif, and tagOrientation falls back to 1 whenever no orientation can be read.
 */
package mobi.fenririx.common;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.widget.ImageView;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegSegmentMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpEntity;

public class Utils {

    /**
     * Moves bytes in chunks of up to IO_BUFFER_SIZE until read() returns -1, and closes neither
     * stream.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[IO_BUFFER_SIZE];
        int read;
        while ((read = in.read(b)) != -1) {
            out.write(b, 0, read);
        }
    }

    /**
     * Opens the raw resource and reads it whole; streamToString closes the resource stream.
     */
    public static String getString(Resources res, int id) {
        return streamToString(res.openRawResource(id));
    }

    /**
     * Sizes the buffer from available() and decodes with the platform default charset, unlike
     * inputStreamToString, which uses UTF-8. Returns null on IOException.
     */
    public static String streamToString(InputStream is) {
        try {
            byte[] b = new byte[is.available()];
            is.read(b);
            closeSilently(is);
            return new String(b);
        }
        catch (IOException e) {
            Log.e("Error: can't load shader from res.");
            return null;
        }
    }

    public static String inputStreamToString(InputStream stream) throws IOException {
        BufferedInputStream in = new BufferedInputStream(stream, IO_BUFFER_SIZE);
        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        BufferedOutputStream out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
        copy(in, out);
        // The BufferedOutputStream holds up to IO_BUFFER_SIZE bytes, so without this flush the
        // tail of the data would be missing from dataStream.
        out.flush();
        String result = dataStream.toString("UTF-8");
        dataStream.close();
        return result;
    }

    /**
     * Same pipeline as inputStreamToString, but returns raw bytes and turns any IOException into a
     * null result instead of throwing.
     */
    public static byte[] inputStreamToArray(InputStream stream) {
        BufferedInputStream in = new BufferedInputStream(stream, IO_BUFFER_SIZE);
        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        BufferedOutputStream out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
        byte[] bs;
        try {
            copy(in, out);
            out.flush();
            bs = dataStream.toByteArray();
            dataStream.close();
        }
        catch (IOException e) {
            bs = null;
        }
        return bs;
    }

    /**
     * Returns null when the file can't be opened, since FileNotFoundException is an IOException,
     * and also when BitmapFactory can't decode it; the stream is closed in every case.
     */
    public static Bitmap decodeFile(String pathName, BitmapFactory.Options options) {
        File f = new File(pathName);
        FileInputStream fs = null;
        Bitmap b = null;
        try {
            fs = new FileInputStream(f);
            if (fs != null) {
                b = BitmapFactory.decodeFileDescriptor(fs.getFD(), null, options);
            }
        }
        catch (IOException e) {
        }
        finally {
            closeSilently(fs);
        }
        return b;
    }

    public static Bitmap decodeFile(String pathnName) {
        return decodeFile(pathnName, null);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network at all, and also when one exists but is neither
        // connected nor connecting.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public static boolean isNotEmpty(String string) {
        // Null and "" both count as empty.
        return string != null && string.length() > 0;
    }

    public static boolean isEmpty(String string) {
        return !isNotEmpty(string);
    }

    /**
     * An empty array gives null rather than "". For example, {"a","b","c"} with "," gives "a,b,c",
     * and a null element is appended as "null".
     */
    public static String join(String[] s, String glue) {
        int k = s.length;
        if (k == 0)
            return null;
        StringBuilder out = new StringBuilder();
        out.append(s[0]);
        for (int x=1; x < k; ++x)
            out.append(glue).append(s[x]);
        return out.toString();
    }

    /**
     * A URI whose last path segment is 42 gives 42. A null URI, a missing segment or a non-numeric
     * segment such as "abc" all give -1.
     */
    public static long getIdFromUri(Uri uri) {
        long result = -1;
        if (uri != null) {
            String segment = uri.getLastPathSegment();
            if (segment != null) {
                try {
                    result = Long.parseLong(segment);
                }
                catch (NumberFormatException e) {
                }
            }
        }
        return result;
    }

    /**
     * Starts from the current time in milliseconds and counts up until the name is free: if
     * 1000.jpg exists, it tries 1001.jpg. Only the directory is created here, not the file, and
     * the lock keeps concurrent callers in this process from interleaving their probing.
     */
    public static String generateTempFileName(File dir) {
        synchronized (generateCardFileNameLock) {
            long fileNameNumberCandidate = (new Date()).getTime();
            File file;
            do {
                String fileNameCandidate = Long.toString(fileNameNumberCandidate) + ".jpg";
                file = new File(dir, fileNameCandidate);
                ++fileNameNumberCandidate;
            }
            while (file.exists());
            if (!dir.exists())
                dir.mkdirs();
            return file.toString();
        }
    }

    /**
     * Used only by generateTempFileName.
     */
    private static final Object generateCardFileNameLock = new Object();

    /**
     * Null-tolerant equality: two nulls are equal, and exactly one null is unequal. Otherwise the
     * result is left.equals(right).
     */
    public static boolean equals(Object left, Object right) {
        if (left == null && right != null)
            return false;
        if (left != null && right == null)
            return false;
        if (left == null && right == null)
            return true;
        return left.equals(right);
    }

    /**
     * Returns only -1, 0 or 1, for example (5,3) gives 1. Comparing instead of subtracting avoids
     * overflow, since a-b would overflow for inputs like Integer.MIN_VALUE and 1.
     */
    public static int compareInts(int a, int b) {
        return a > b ? 1 : a < b ? -1 : 0;
    }

    /**
     * Creates the directory tree first and throws if that fails. The name is System.nanoTime()
     * plus "." and the extension, or no dot when the extension is null or empty. The returned file
     * is not created.
     */
    public static File reserveTempFile(String path, String extension) throws IOException {
        File pathFile = new File(path);
        if (!pathFile.exists()) {
            boolean result = pathFile.mkdirs();
            if (!result)
                throw new IOException("Can't create directory");
        }
        File file;
        do {
            String filename = Long.toString(System.nanoTime());
            if (isNotEmpty(extension))
                filename = filename + "." + extension;
            file = new File(pathFile, filename);
        }
        while (file.exists());
        return file;
    }

    /**
     * A null stream is ignored and close failures are swallowed.
     */
    public static void closeSilently(InputStream is) {
        if (is != null) {
            try {
                is.close();
            }
            catch (IOException e) {
                try {
                    is.close();
                }
                catch (IOException e1) {
                }
            }
        }
    }

    public static void closeSilently(OutputStream os) {
        if (os != null) {
            try {
                os.close();
            }
            catch (IOException e) {
                try {
                    os.close();
                }
                catch (IOException e1) {
                }
            }
        }
    }

    public static void closeSilently(Reader is) {
        if (is != null) {
            try {
                is.close();
            }
            catch (IOException e) {
                try {
                    is.close();
                }
                catch (IOException e1) {
                }
            }
        }
    }

    /**
     * Catches any Throwable, not only IOException, and logs a warning instead of failing.
     */
    public static void closeSilently(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            }
            catch (Throwable e) {
                Log.w("Failed to close cursor");
            }
        }
    }

    /**
     * A URI with no scheme, such as a bare path, counts as a file just like the "file" scheme.
     */
    public static boolean isFile(Uri uri) {
        String scheme = uri.getScheme();
        return scheme == null || "file".equals(scheme);
    }

    public static void nullDrawables(ImageView imageView) {
        Drawable d = imageView.getDrawable();
        // Clearing the callback drops the drawable's reference back to the view before the image
        // and background are removed.
        if (d != null)
            d.setCallback(null);
        imageView.setImageDrawable(null);
        imageView.setBackgroundDrawable(null);
    }

    /**
     * Maps the connection type to a thread count: GPRS/EDGE gives 1, UMTS/CDMA/EVDO gives 2, and
     * Wi-Fi, WiMAX or Ethernet gives 4. Everything else keeps the default 3, including a null or
     * disconnected network, other network types and mobile subtypes not listed, such as LTE.
     */
    public static int threadCountForNetwork(NetworkInfo info) {
        int result = 3;
        boolean reachable = info != null && info.isConnectedOrConnecting();
        if (reachable) {
            int networkType = info.getType();
            switch (networkType) {
                case ConnectivityManager.TYPE_MOBILE:
                    int subType = info.getSubtype();
                    switch (subType) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            result = 1;
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            result = 2;
                            break;
                    }
                    break;
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_WIMAX:
                case ConnectivityManager.TYPE_ETHERNET:
                    result = 4;
                    break;
            }
        }
        return result;
    }

    public static void closeSilently(HttpEntity entity) {
        if (entity != null) {
            try {
                // Consumes the rest of the entity content, and logs any Throwable instead of
                // propagating it.
                entity.consumeContent();
            }
            catch (Throwable e) {
                Log.e(e);
            }
        }
    }

    /**
     * Resource id 0 gives null. Otherwise the value is resolved through references and the text
     * after the last dot is returned, so "res/raw/intro.ogg" gives "ogg". A name without a dot
     * gives the whole name, because lastIndexOf returns -1 and substring starts at 0.
     */
    public static String getResExtension(Context context, int resId) {
        String extension;
        if (resId == 0) {
            extension = null;
        }
        else {
            TypedValue value = new TypedValue();
            context.getResources().getValue(resId, value, true);
            String name = value.string.toString();
            extension = name.substring(name.lastIndexOf('.') + 1, name.length());
        }
        return extension;
    }

    /**
     * Only the EXIF reader is registered, so other JPEG segments are not parsed. Any exception, or
     * the absence of an IFD0 directory, yields null. The stream is not closed here.
     */
    public static ExifIFD0Directory getExif(InputStream inputStream) {
        ExifIFD0Directory directory;
        directory = null;
        try {
            ArrayList<JpegSegmentMetadataReader> readers = new ArrayList<JpegSegmentMetadataReader>(1);
            readers.add(new ExifReader());
            Metadata metadata = JpegMetadataReader.readMetadata(inputStream, readers);
            directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
        }
        catch (Exception e) {
        }
        return directory;
    }

    public static int tagOrientation(InputStream inputStream) {
        ExifIFD0Directory exif = getExif(inputStream);
        // 1 is the EXIF "normal" orientation, kept when there is no EXIF data or the tag is
        // missing or unreadable.
        int result = 1;
        if (exif != null) {
            try {
                result = exif.getInt(ExifIFD0Directory.TAG_ORIENTATION);
            }
            catch (MetadataException e) {
            }
        }
        return result;
    }

    /**
     * 4096 bytes, shared by copy() and the buffered streams above.
     */
    public static final int IO_BUFFER_SIZE = 4 * 1024;

    /**
     * Ignores the boolean result of delete() and any Throwable, such as a SecurityException.
     */
    public static void deleteSilently(File file) {
        try {
            file.delete();
        }
        catch (Throwable e) {
            // do nothing
        }
    }

}
