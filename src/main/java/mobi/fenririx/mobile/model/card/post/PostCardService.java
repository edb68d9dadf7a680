/*
 * Runs a started, unbound Android service that posts cards one at a time. Each start intent
 * carries an action code. Add puts a card with its parameters and request key in the task queue,
 * retry and remove act on a queued card by id, and kick start only wakes the service. After every
 * start, proceed launches one background worker over the queue if none is running, or stops the
 * service when nothing is left. The worker reports each card through the progress callback, which
 * posts a posted or failed event. When the worker finishes, the callback clears it and calls
 * proceed again.
 */
package mobi.fenririx.mobile.model.card.post;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.ProgressAsyncTask;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.ui.common.CustomToast;

public class PostCardService extends Service {

    /**
     * Intent extra keys read by onStartCommand; the action extra selects one of the ACTION_ codes
     * below.
     */
    public static final String EXTRA_PARAMS = "params";
    public static final String EXTRA_CARD = "card";
    public static final String EXTRA_CARD_ID = "id";
    public static final String EXTRA_REQUEST_KEY = "request_id";
    public static final String EXTRA_ACTION = "action";
    
    public static final int ACTION_ADD = 0;
    public static final int ACTION_RETRY = 1;
    public static final int ACTION_REMOVE = 2;
    public static final int ACTION_KICK_START = 3;
    
    /**
     * Built once per service instance in onCreate. asyncWorker is non-null while a worker started
     * by proceed has not finished, which keeps at most one worker at a time.
     */
    private TaskQueue taskQueue;
    private AsyncWorker asyncWorker;

    @Override
    public void onCreate() {
        taskQueue = new TaskQueue(this);
        Log.d("Post card service started");
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, or a missing action extra gives -1, which matches
        // no case, so the start only reaches proceed.
        int action;
        if(intent != null) {
            action = intent.getIntExtra(EXTRA_ACTION, -1);
        } else {
            action = -1;
        }

        // -1 marks a missing card id; retry and remove skip the queue call when they see it.
        long cardId;
        if(intent != null) {
            cardId = intent.getLongExtra(EXTRA_CARD_ID, -1);
        } else {
            cardId = -1;
        }
        
        switch(action) {
        case ACTION_ADD: {
            PostCardParams params;
            if(intent != null) {
                params = (PostCardParams) intent.getSerializableExtra(EXTRA_PARAMS);
            } else {
                params = null;
            }
            CardData card;
            if(intent != null) {
                card = (CardData) intent.getSerializableExtra(EXTRA_CARD);
            } else {
                card = null;
            }
            String requestKey;
            if(intent != null) {
                requestKey = intent.getStringExtra(EXTRA_REQUEST_KEY);
            } else {
                requestKey = null;
            }
            // All three extras are required. If any is missing, the card is not queued and
            // AssertDebug.fail is called instead.
            if(params != null && card != null && requestKey != null) {
                taskQueue.addTask(card, params, requestKey);
                Log.d("Post card service card added");
            } else {
                AssertDebug.fail();
            }
            break;
        }

        case ACTION_RETRY: {
            if(cardId != -1) {
                taskQueue.retry(cardId);
                Log.d("Post card service card retried");
            }
            break;
        }
            
        case ACTION_REMOVE: {
            if(cardId != -1) {
                taskQueue.remove(cardId);
                Log.d("Post card service card removed");
            }
            break;
        }
            
        case ACTION_KICK_START: {
            Log.d("Post card service kick started");
            break;
        }
        }
        // Runs after every action, including kick start and unknown codes, so any start either
        // resumes the queue or stops an idle service. START_STICKY asks the system to recreate the
        // service after it is killed.
        proceed();
        return START_STICKY;
    }

    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("Post card service stopped");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    
    /**
     * Does nothing while a worker is running, since onFinish calls it again. Otherwise it starts
     * one worker when the queue has a next task, or calls stopSelf.
     */
    private void proceed() {
        if(asyncWorker == null) {
            if(taskQueue.hasNext()) {
                asyncWorker = new AsyncWorker(this, taskQueue);
                asyncWorker.execute(shareCardProgressListener);
            } else {
                stopSelf();
            }
        }
    }
    
    private final ProgressAsyncTask.Callback<AsyncWorker.Progress, Void> shareCardProgressListener = new ProgressAsyncTask.Callback<AsyncWorker.Progress, Void>() {
        @Override
        public void onProgress(ProgressAsyncTask<AsyncWorker.Progress, Void> task, AsyncWorker.Progress progress) {
            // A progress item with no exception is a card that was posted. Otherwise a failure
            // toast is shown and a failed event is posted carrying only the request key.
            if (progress.exception == null) {
                Log.d("Photo posted " + progress.fileName + " " + progress.requestKey + " " + progress.postedCardId);
                new CardPosted(progress.fileName, progress.requestKey, progress.postedCardId).post();
            } else {
                CustomToast.create(PostCardService.this, R.string.post_card_fail).show();
                Log.d("Post photo failed", progress.exception);
                new CardPostFailed(progress.requestKey).post();
            }
        }
    
        @Override
        public void onFinish(ProgressAsyncTask<AsyncWorker.Progress, Void> task, Void result, Throwable exception) {
            asyncWorker = null;
            // A worker that failed outside its per-card loop (e.g. offline login) would fail again
            // at once, so the service stops and waits for the next start.
            if (exception != null) {
                Log.d("Post card worker failed", exception);
                stopSelf();
            } else {
                proceed();
            }
        }
        
    }; 
    
}
