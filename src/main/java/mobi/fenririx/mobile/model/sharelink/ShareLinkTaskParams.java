/*
 * Default serialization writes the final fields and skips the transient Uri. writeObject then
 * appends the Uri's string form, or null, and readObject reads that value in the same order and
 * parses it back, so a task file holds no Uri object.
 */
package mobi.fenririx.mobile.model.sharelink;

import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * What one shared-link upload needs. Kept serialized in the service's task file, so the photo Uri,
 * which is not Serializable, is written as its string form.
 */
public class ShareLinkTaskParams implements Serializable {
    private static final long serialVersionUID = 1L;

    public transient Uri photoUri;
    public final String linkId;
    public final String title;
    public final String deviceTimeStamp;
    public final String expireOn;
    public final int lifeTime;
    public final int showTime;

    public ShareLinkTaskParams(Uri photoUri, String linkId, String title, String deviceTimeStamp, String expireOn,
            int lifeTime, int showTime) {
        this.photoUri = photoUri;
        this.linkId = linkId;
        this.title = title;
        this.deviceTimeStamp = deviceTimeStamp;
        this.expireOn = expireOn;
        this.lifeTime = lifeTime;
        this.showTime = showTime;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // Must follow defaultWriteObject, because readObject reads the fields first and this
        // string second; a null Uri goes out as null.
        out.writeObject(photoUri != null ? photoUri.toString() : null);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String uriString = (String) in.readObject();
        // Uri.parse builds a new Uri from the stored string, and null stays null.
        photoUri = uriString != null ? Uri.parse(uriString) : null;
    }
}
