/*
 * Keeps the current user's profile as one process-wide instance that caches it in a private app
 * file and posts an Updated message whenever a new copy is stored. requestUpdate starts a
 * LoadProfileTask for the logged-in user id, and that task's callback writes the result to the
 * cache and posts the message. requestEdit sends a name or avatar change through UpdateProfileTask
 * and, on success, calls requestUpdate so the cache picks up what the server now holds. getProfile
 * reads the cache back and returns null when nothing has been saved.
 */
package mobi.fenririx.mobile.model.social.bcam;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import mobi.fenririx.common.BitmapLoader;
import mobi.fenririx.common.FileDir;
import mobi.fenririx.common.Log;
import mobi.fenririx.common.Utils;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.common.message.Message;
import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.common.CommonApp;
import mobi.fenririx.mobile.model.auth.Auth;

public class Profile {
    
    /**
     * Name of the file in private app storage that holds the serialized BCUser; renaming it means
     * caches already on the device are no longer found.
     */
    private static final String CACHE_FILE_NAME = "bcam_user_cashed_profile.dat"; 
    
    /**
     * Created on the first getInstance call and kept from then on.
     */
    private static Profile self;
    
    private final Context context;
    /**
     * Non-null while a load is pending; requestUpdate and isUpdating both use it as the
     * in-progress flag.
     */
    private LoadProfileTask loadProfileTask;   
    /**
     * Latest edit task; starting a new edit abandons this one.
     */
    private UpdateProfileTask updateProfileTask;
    
    // Reloads the profile from the server once an edit has been sent successfully
    private CallbackAsyncTask.Callback<BCUser> updateProfileTaskCallback = new CallbackAsyncTask.Callback<BCUser>() {
    	public void onFinish(CallbackAsyncTask<BCUser> task, BCUser result, Throwable throwable) {
    		// The edit task's result is always null, so the fresh profile comes from a reload
    		// rather than from result.
    		if (throwable == null) {
    			Profile.getInstance(context).requestUpdate();
    		}
    	};
    };
    
    private final CallbackAsyncTask.Callback<BCUser> loadProfileTaskCallback = new CallbackAsyncTask.Callback<BCUser>() {
        public void onFinish(CallbackAsyncTask<BCUser> task, BCUser result, Throwable throwable) {                        
            // Cleared before anything else, so a later requestUpdate can start a new load even
            // after this one failed.
            loadProfileTask = null;
            if (throwable == null) {
                // Only a successful load is cached and announced; after a failure the previous
                // cached copy stays in place.
                saveProfile(result);
                new Updated(result).post();
            } else {
                Log.d(throwable);
            }
        };
    };
    
    /**
     * Posted with the profile just stored, by the load callback and by setProfile unless silent is
     * true.
     */
    public static class Updated extends Message {
        public final BCUser newProfile;
        public Updated(BCUser newProfile) {
            this.newProfile = newProfile;
        }
    }
    
    /**
     * Only the first caller's context is used; later calls return the same instance whatever
     * context they pass.
     */
    public static Profile getInstance(Context context) {
        if (self == null) {
            self = new Profile(context.getApplicationContext());
        }
        return self;
    }
        
    public static File createAvatarFileForUpload(Context context, Uri uri) {
        File file = null;
        if (uri != null) {
            try {
                // Decodes the image at a size fit for a 500 by 500 center crop, then writes it as
                // a JPEG at quality 95 into a new temp file in the cache dir.
                Bitmap bitmap = BitmapLoader.loadOptimizedForCenterCrop(context, uri, 500, 500, true);
                file = Utils.reserveTempFile(FileDir.cache(), "jpg");
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                bitmap.recycle();
            } catch (IOException e) {
                Log.e(e);
                file = null;
            }
        }
        return file;
    }

    public BCUser getProfile() {
        InputStream inputStream;
        try {
            inputStream = context.openFileInput(CACHE_FILE_NAME);
            BCUser profile = BCUser.deserialize(inputStream);
            inputStream.close();
            return profile;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            Log.d(e);
        }
        return null;
    }
    
    public void setProfile(BCUser profile, boolean silent) {
        saveProfile(profile);
        if (!silent) {
            new Updated(profile).post();
        }
    }
    
    public void requestUpdate() {        
        // At most one load runs at a time; a request made while one is pending is dropped, not
        // queued.
        if (loadProfileTask != null) {
            return;
        }   
        CommonApp app = AppImpl.from(context);
        HttpClient httpClient = app.httpClient();
        Auth auth = app.auth();
        long userId = auth.getUserId();
        // -1 is taken as no known user, and then no load starts and isUpdating stays false.
        if (userId == -1) {
        	return;
        }
        loadProfileTask = new LoadProfileTask(userId, httpClient);
        loadProfileTask.execute(loadProfileTaskCallback);
    }
    
    public boolean isUpdating() {
        return loadProfileTask != null;
    }
    
    public void requestEdit(String newUserName, Uri newAvatarUri) {
        
        // editing needs a cached profile with a user id
        BCUser currentUser = getProfile();
        if (currentUser == null || currentUser.uid == null) return;
        
    	if (updateProfileTask != null) {
            // Unlike loads, edits are not dropped: the pending one is abandoned and the newest
            // values are sent.
            updateProfileTask.abandon();
        }
        HttpClient httpClient = AppImpl.from(context).httpClient();
        updateProfileTask = new UpdateProfileTask(currentUser.uid, httpClient, newUserName, newAvatarUri, context);
        updateProfileTask.execute(updateProfileTaskCallback);
    }
    
    private Profile(Context context) {
        // Holds the application context, so the long-lived instance keeps no Activity alive.
        this.context = context.getApplicationContext();
    }
    
    private void saveProfile(BCUser profile) {
        try {
            // MODE_PRIVATE replaces any earlier cache file; a write failure is only logged.
            OutputStream outputStream = context.openFileOutput(CACHE_FILE_NAME, Context.MODE_PRIVATE);
            BCUser.serialize(profile, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            Log.e(e);
        }
    }
    
}
