/*
 * Runs one decorations sync at a time in the background and reschedules itself through
 * AlarmManager. onStartCommand starts a DecorationsSyncTask only if none is running, and posts
 * UpdateStatusChanged messages when it starts and when it ends. The callback posts
 * DecorationsUpdated on progress. On finish it schedules the next start 12 hours after a success,
 * or after a doubling delay after a failure, and stops the service. The failure multiplier is kept
 * in SharedPreferences. Starts from the alarm carry EXTRA_KEEP_TIMEOUT so the backoff survives,
 * while other starts reset it. The bound Binder reports whether a sync is running.
 */
package mobi.fenririx.mobile.decorations;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.File;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.ProgressAsyncTask;
import mobi.fenririx.common.message.Message;
import mobi.fenririx.mobile.common.AppImpl;

import org.apache.http.impl.client.DefaultHttpClient;

public class DecorationsSyncService extends Service {

    /**
     * Delay before the next check after a successful sync.
     */
    private static final long CHECK_AGAIN_TIMEOUT = 12l * AlarmManager.INTERVAL_HOUR; // on success: check again in 12 hour
    /**
     * Fifteen minutes divided by 15 gives one minute. Failure delays are retry × 1 min: 1, 2, 4 …
     * 512 min. The next doubling, 1024 min, is over the 720 min cap, so retry stays at 512 and the
     * delay is 12 h.
     */
    private static final long INITIAL_RETRY_TIMEOUT = AlarmManager.INTERVAL_FIFTEEN_MINUTES / 15; // retry with timeouts doubling from 60 seconds, up to 12 hrs
    /**
     * Not final, because updatePrefFileName may replace it; every preferences access reads it at
     * that moment.
     */
    public static String PREFERENCES_FILE_NAME = "mobi.fenririx.mobile.decorations.DecorationsSyncService.prefs";
    static final String VERSION_KEY = "version";
    /**
     * Stores the backoff multiplier; 0 means no failure since the last reset or success.
     */
    static final String RETRY = "retry";
    
    /**
     * Set to true on alarm starts so onStartCommand does not reset the stored multiplier.
     */
    public static final String EXTRA_KEEP_TIMEOUT = "keep_timeout";
    private final Binder binder = new Binder();
    
    /**
     * Non-null only while a sync runs: set in onStartCommand, cleared in onFinish.
     */
    private DecorationsSyncTask decorationsSyncTask;
    
    /**
     * Picks which preferences file name to use from the files already present in the app's
     * shared_prefs directory. If neither file exists, the current name is kept.
     */
    public static void updatePrefFileName(Context context) {
        File sharedPrefsDir = new File("/data/data/" + context.getPackageName() + "/shared_prefs");
        File oldPrefFile = new File(sharedPrefsDir, "mobi.fenririx.mobile.decorations.DecorationsSyncService.prefs.xml");
        File oldAbstractPrefFile = new File(sharedPrefsDir, "mobi.fenririx.mobile.decorations.DecorationsSyncServiceAbstract.prefs.xml");
        if(oldPrefFile.exists()) {
            PREFERENCES_FILE_NAME = "mobi.fenririx.mobile.decorations.DecorationsSyncService.prefs";
        } else if (oldAbstractPrefFile.exists()) {
            PREFERENCES_FILE_NAME = "mobi.fenririx.mobile.decorations.DecorationsSyncServiceAbstract.prefs";
        }
    }

    public class Binder extends android.os.Binder{
        public boolean isRunning(){
            return decorationsSyncTask!=null;
        }
        
        /**
         * Reads the running task, so it should only be called while isRunning returns true.
         */
        public boolean isReloading() {
            return decorationsSyncTask.isRestoreMode();
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    
    public static class UpdateStatusChanged extends Message{
        public boolean isRunning;
        
        public UpdateStatusChanged(boolean isRunning) {
            this.isRunning = isRunning;
        }
    }
    
    public static class DecorationsUpdated extends Message{
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("DecorationsSyncService started");
        
        // A null intent is what the system delivers when it restarts this sticky service.
        if (intent == null || intent.getBooleanExtra(EXTRA_KEEP_TIMEOUT, false)) { // Called by timeout or restarted. Keep timeout
            Log.d("DecorationsSyncService timeout keeped");
        } else { // Assume regular update. Reset timeout
            SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(RETRY, 0L);
            editor.apply();
            Log.d("DecorationsSyncService timeout reseted");
        }
        
        // A "restore" MODE extra puts the task in restore mode; it applies only if this start
        // actually creates a task.
        boolean isReloading = intent != null && "restore".equals(intent.getStringExtra("MODE"));
        // While a sync is running, further starts only adjust the stored multiplier and do not
        // start another task.
        if(decorationsSyncTask==null) {
            Log.d("DecorationsSyncService syncing");
            decorationsSyncTask = new DecorationsSyncTask(getApplicationContext(), getHttpClient(), getDb());
            decorationsSyncTask.setRestoreMode(isReloading);
            decorationsSyncTask.execute(decorationsSyncTaskCallback);
            new UpdateStatusChanged(true).post();
        }
        // START_STICKY has the system restart the service if it is killed, delivering the null
        // intent handled above.
        return START_STICKY;
    }

    private ProgressAsyncTask.Callback<Void, Void> decorationsSyncTaskCallback = new ProgressAsyncTask.Callback<Void, Void>(){
        @Override
        public void onProgress(ProgressAsyncTask<Void, Void> task, Void progress) {
            new DecorationsUpdated().post();
        }
        
        @Override
        public void onFinish(ProgressAsyncTask<Void, Void> task, Void result, Throwable exception) {
            if (exception != null) {
                Log.d(exception);
            }
            // Cleared before the status message so that listeners querying the binder see the sync
            // as stopped.
            decorationsSyncTask = null;
            
            new UpdateStatusChanged(false).post();
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            
            SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
            
            boolean keepTimeout;
            long retry;
            long nextTimeout;
            
            if(exception == null) {
                retry = 0;
                nextTimeout = CHECK_AGAIN_TIMEOUT;
                keepTimeout = false;
            } else {
                // Doubles the stored multiplier on each failure, starting at 1.
                retry = preferences.getLong(RETRY, 0);
                if (retry == 0) {
                    retry = 1;
                } else {
                    retry *= 2;
                }
                // Once the delay would exceed the 12 h cap, the multiplier is halved back so it
                // stays at the last value under the cap.
                if (retry * INITIAL_RETRY_TIMEOUT > CHECK_AGAIN_TIMEOUT) {
                    retry /= 2;
                    nextTimeout = CHECK_AGAIN_TIMEOUT;
                } else {
                    nextTimeout = retry * INITIAL_RETRY_TIMEOUT;
                }
                keepTimeout = true;
            }
            // Written on both paths: success stores 0, and failure stores the new multiplier for
            // the next alarm start.
            preferences.edit().putLong(RETRY, retry).apply();
            
            Context context = getApplicationContext();
            Intent intent = new Intent(context, DecorationsSyncService.this.getClass());
            intent.putExtra(EXTRA_KEEP_TIMEOUT, keepTimeout);
            // Request code 0 with the same component replaces any earlier pending intent of this
            // kind, so only one alarm is set at a time; its extra is updated to this run's.
            PendingIntent pending = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            
            // Elapsed-realtime wakeup, so the delay counts from now, including time asleep, and
            // fires even with the device asleep.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + nextTimeout, pending);
            
            // The service ends after each sync; the alarm starts it again.
            stopSelf();
        }
    };
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("DecorationsSyncService stopped");
    }

    /**
     * Gets the HTTP client and database from the app object each time a task is created.
     */
    protected DefaultHttpClient getHttpClient() {
        return AppImpl.from(this).httpClient().client();
    }
    
    protected SQLiteDatabase getDb() {
        return AppImpl.from(this).db();
    }
}
