/*
 * Uploads shared-link photos from a started Android service, one ShareLinkTask at a time, and
 * keeps unfinished uploads across restarts. undoneTasks holds every link not yet sent and is
 * written to a private file after each change. queuedTasks holds the links this instance will
 * still attempt and is filled from undoneTasks in onCreate. An add intent appends to both lists,
 * and proceedQueue starts the newest queued task. When the queue is empty but unsent links remain,
 * it sets a retry alarm with a growing delay and stops; when the service is created again,
 * onCreate reloads the saved list.
 */
package mobi.fenririx.mobile.model.sharelink;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.model.auth.Auth;

public class ShareLinkService extends Service {
    public static final String ACTION_ADD = "mobi.fenririx.mobile.SHARE_LINK";
    public static final String ACTION_RETRY = "mobi.fenririx.mobile.RETRY";
    public static final String EXTRA_PHOTO_URI = "photo_uri";
    public static final String EXTRA_LINK_ID = "link_id";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_DEVICE_TIMESTAMP = "device_timestamp";
    public static final String EXTRA_EXPIRE_ON = "expire_on";
    public static final String EXTRA_LIFE_TIME = "life_time";
    public static final String EXTRA_SHOW_TIME = "show_time";

    static final String PREFERENCES_FILE_NAME = "mobi.fenririx.mobile.model.sharelink.ShareLinkService.prefs";
    static final String RETRY = "retry";
    private static final String TASKS_FILE_NAME = "share_link_tasks.dat";
    private static final long INITIAL_RETRY_TIMEOUT = 60 * 1000;

    private ArrayList<ShareLinkTaskParams> queuedTasks;
    private ArrayList<ShareLinkTaskParams> undoneTasks;
    private ShareLinkTask shareLinkTask;

    /**
     * Maps the number of retries already scheduled to a factor of INITIAL_RETRY_TIMEOUT: counts 0
     * to 4 give 1, 5 to 9 give 5, 10 to 14 give 20, and 15 or more give 60. For example, a count
     * of 7 gives 5, so the delay is 5 * 60000 = 300000 ms.
     */
    private static long getRetryMultiplyerByRetryCount(long retryCount) {
        long multiplyer;
        if (retryCount < 5) {
            multiplyer = 1;
        } else if (retryCount < 10) {
            multiplyer = 5;
        } else if (retryCount < 15) {
            multiplyer = 20;
        } else {
            multiplyer = 60;
        }
        return multiplyer;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate() {
        Log.d("Share link service: start");
        // A missing or unreadable tasks file, including the first run when none exists yet, ends
        // in IOException and leaves an empty list.
        try {
            InputStream in = openFileInput(TASKS_FILE_NAME);
            ObjectInputStream objectInputStream = new ObjectInputStream(in);
            undoneTasks = (ArrayList<ShareLinkTaskParams>) objectInputStream.readObject();
            objectInputStream.close();
        } catch (IOException e) {
            undoneTasks = new ArrayList<ShareLinkTaskParams>();
        } catch (ClassNotFoundException e) {
            AssertDebug.fail(e);
            undoneTasks = new ArrayList<ShareLinkTaskParams>();
        }
        // Every saved link is queued again, so uploads that failed before the service stopped are
        // attempted once more.
        queuedTasks = new ArrayList<ShareLinkTaskParams>();
        queuedTasks.addAll(undoneTasks);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("Share link service: stop");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action;
        if (intent != null) {
            action = intent.getAction();
        } else {
            action = null;
        }

        // Missing extras fall back to null strings and zero times; only the photo URI and link id
        // are required.
        if (ACTION_ADD.equals(action)) {
            Uri photoUri = intent.getParcelableExtra(EXTRA_PHOTO_URI);
            String linkId = intent.getStringExtra(EXTRA_LINK_ID);
            String title = intent.getStringExtra(EXTRA_TITLE);
            String deviceTimeStamp = intent.getStringExtra(EXTRA_DEVICE_TIMESTAMP);
            String expireOn = intent.getStringExtra(EXTRA_EXPIRE_ON);
            int lifeTime = intent.getIntExtra(EXTRA_LIFE_TIME, 0);
            int showTime = intent.getIntExtra(EXTRA_SHOW_TIME, 0);

            Log.d("Share link service: link added " + linkId);
            if (photoUri != null && linkId != null) {
                // A new link resets the backoff, so its first retry, if one is needed, waits the
                // shortest delay. The list is saved before the task is queued, so the link
                // survives if the process dies during the upload.
                resetRetryCount();
                ShareLinkTaskParams newTask = new ShareLinkTaskParams(photoUri, linkId, title, deviceTimeStamp, expireOn,
                        lifeTime, showTime);
                undoneTasks.add(newTask);
                persistUndoneTasks();
                queuedTasks.add(newTask);
            } else {
                AssertDebug.fail();
            }

        } else if (ACTION_RETRY.equals(action)) {
            Log.d("Share link service: retry request");
        }
        proceedQueue();
        return START_STICKY;
    }

    /**
     * Relies on shareLinkTask still pointing at the finished task, which holds because
     * proceedQueue starts only one at a time. Success drops the link from both lists. Failure
     * drops it only from queuedTasks, so this instance does not try it again, but it stays saved
     * for the retry alarm.
     */
    private CallbackAsyncTask.Callback<Void> shareLinkTaskCallback = new CallbackAsyncTask.Callback<Void>() {
        @Override
        public void onFinish(CallbackAsyncTask<Void> task, Void result, Throwable throwable) {
            ShareLinkTaskParams taskParams = shareLinkTask.getParams();
            if (throwable == null) {
                Log.d("Share link service: photo sent");
                undoneTasks.remove(taskParams);
                persistUndoneTasks();
                queuedTasks.remove(taskParams);
            } else {
                queuedTasks.remove(taskParams);
                Log.d(throwable);
            }
            shareLinkTask = null;
            proceedQueue();
        }

    };

    protected Auth getAuth() {
        return AppImpl.from(this).auth();
    }

    protected HttpClient getHttpClient() {
        return AppImpl.from(this).httpClient();
    }

    private void proceedQueue() {
        if (shareLinkTask == null) {
            if (queuedTasks.size() > 0) {
                // Takes the last element, so the most recently added link is uploaded first.
                ShareLinkTaskParams taskParams = queuedTasks.get(queuedTasks.size() - 1);
                Log.d("Share link service: posting next photo " + taskParams.linkId);
                shareLinkTask = new ShareLinkTask(this, taskParams, getAuth(), getHttpClient());
                shareLinkTask.execute(shareLinkTaskCallback);
            } else if (undoneTasks.size() > 0) {
                Log.d("Share link service: requesting retry");
                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
                // The count is read before it is increased, so the first retry after a reset uses
                // count 0 and waits 60000 ms.
                final int retryCount = preferences.getInt(RETRY, 0);
                final long retryMultiplier = getRetryMultiplyerByRetryCount(retryCount);
                long checkAgainTimeout = retryMultiplier * INITIAL_RETRY_TIMEOUT;
                Log.d("Share link service: retry delay " + checkAgainTimeout);

                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt(RETRY, retryCount + 1);
                editor.apply();

                // The alarm later starts this service with ACTION_RETRY through a one-shot
                // PendingIntent.
                Intent intent = new Intent(getApplicationContext(), getClass());
                intent.setAction(ACTION_RETRY);
                PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + checkAgainTimeout,
                        pendingIntent);
                stopSelf();
            } else {
                stopSelf();
            }
        }
    }

    /**
     * Write failures are logged or reported rather than thrown, so the in-memory lists keep
     * working even if the file lags behind them.
     */
    private void persistUndoneTasks() {
        try {
            // MODE_PRIVATE overwrites the whole list on every change.
            OutputStream out = openFileOutput(TASKS_FILE_NAME, MODE_PRIVATE);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(out);
            objectOutputStream.writeObject(undoneTasks);
            objectOutputStream.close();
        } catch (FileNotFoundException e) {
            AssertDebug.fail(e);
        } catch (IOException e) {
            Log.e(e);
        }
    }

    /**
     * Removing the key makes the next getInt fall back to 0.
     */
    private void resetRetryCount() {
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(RETRY);
        editor.apply();
    }

}
