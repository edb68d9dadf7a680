/*
 * Names the queued_cards table, its columns and its status codes, and builds the content URI for
 * that table under the app's content-provider authority.
 */
package mobi.fenririx.mobile.model.card.post;

import android.content.Context;
import android.net.Uri;

import mobi.fenririx.mobile.common.AppImpl;

public final class QueuedCards {
    public static final int STATUS_NEW = 0;
    public static final int STATUS_CARD_SAVED = 1;
    public static final int STATUS_SEND_FAILED = 9999; 
    
    public static final String TABLE = "queued_cards";
    
    public static final String _ID = "_id";
    public static final String STATUS = "status";
    public static final String REQUEST_KEY = "request_key";
    public static final String PARAMS = "params";
    public static final String CARD = "card";
    
    /**
     * The authority comes from the application, and the path segment matches TABLE.
     */
    public static Uri getContentUri(Context context) {
        String authority = AppImpl.from(context).getContentProviderAuthority();
        return Uri.parse("content://" + authority + "/queued_cards");
    }
}
