/*
 * Loads bitmaps by string key while capping the number of async tasks running at once. Results go
 * into a size-limited memory cache and a weak-reference map. requestPhoto queues a task unless one
 * for the same key is already running or queued. onQueueUpdated then moves tasks from the head of
 * the queue into runningTasks up to maxTasksCount. Each finished task caches its bitmap, notifies
 * the weakly held listeners, frees its slot and triggers the next launch. getPicture only reads
 * the caches and never starts a load.
 */
package mobi.fenririx.mobile.ui.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.BitmapCache;
import mobi.fenririx.common.FileDir;
import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;

public final class PictureLoader {
    /**
     * Upper bound on tasks running at once; at zero or below, queued tasks are never launched.
     */
    private final int maxTasksCount;
    private final BitmapCache<String> limitedMemoryCache;
    /**
     * Still finds bitmaps that were evicted from the bounded cache but are kept alive elsewhere.
     * Entries whose bitmap was collected are removed lazily in getPicture.
     */
    private final HashMap<String, WeakReference<Bitmap>> weakReferenceCache =
            new HashMap<String, WeakReference<Bitmap>>();

    /**
     * Waiting tasks, launched in insertion order.
     */
    private final LinkedList<LoadPictureTask> queuedTasks =
            new LinkedList<PictureLoader.LoadPictureTask>();
    /**
     * Keyed by load key, so at most one task per key runs at a time.
     */
    private final HashMap<String, LoadPictureTask> runningTasks =
            new HashMap<String, PictureLoader.LoadPictureTask>();
    /**
     * Weak references keep registration from holding a listener alive; cleared entries are pruned
     * during notification.
     */
    private final LinkedBlockingQueue<WeakReference<OnPictureLoadedListener>> pictureLoadedListeners =
            new LinkedBlockingQueue<WeakReference<OnPictureLoadedListener>>();

    public PictureLoader(Context context, int memoryFractionForCache, int maxTasksCount) {
        this.maxTasksCount = maxTasksCount;
        limitedMemoryCache = new BitmapCache<>(context, memoryFractionForCache);
    }

    /**
     * Throws IllegalArgumentException unless the activity implements PictureLoaderProvider;
     * otherwise returns that activity's own loader.
     */
    public static PictureLoader defaultFromActivity(Activity activity) {
        if (!(activity instanceof PictureLoaderProvider)) {
            throw new IllegalArgumentException("Activity should implement PictureLoaderProvider to use this method");
        }
        PictureLoaderProvider provider = (PictureLoaderProvider) activity;
        return provider.getPictureLoader();
    }

    public static String generateCacheFileName(String url) {
        return generateCacheFileName(url, null);
    }

    /**
     * Path is the cache directory, "/default-pic-cache/", an optional subfolder, then "img", the
     * URL's hashCode and ".jpg". A URL hashing to -42 with subFolder "thumbs" gives
     * .../default-pic-cache/thumbs/img-42.jpg. A null or empty subfolder adds no segment. The same
     * URL always maps to the same file, and URLs with equal hashes share one.
     */
    public static String generateCacheFileName(String url, String subFolder) {
        StringBuilder sb = new StringBuilder(100);
        sb.append(FileDir.cache()).append("/default-pic-cache/");
        if (!TextUtils.isEmpty(subFolder)) {
            sb.append(subFolder).append("/");
        }
        sb.append("img").append(url.hashCode()).append(".jpg");
        return sb.toString();
    }

    /**
     * Unlike defaultFromActivity, it does nothing for an activity that is not a provider instead
     * of throwing.
     */
    public static void clearDefaultCache(Activity activity) {
        if (activity instanceof PictureLoaderProvider) {
            defaultFromActivity(activity).clearCache();
        }
    }

    public interface PictureLoaderProvider {
        PictureLoader getPictureLoader();
    }

    public interface OnPictureLoadedListener {
        void onPictureLoaded(String key, Bitmap picture);
    }

    public void addOnPictureLoadedListener(OnPictureLoadedListener listener) {
        pictureLoadedListeners.add(new WeakReference<OnPictureLoadedListener>(listener));
    }

    /**
     * A null key yields null. Otherwise the bounded cache is checked first, then the weak map,
     * where a reference whose bitmap was collected is dropped.
     */
    public Bitmap getPicture(String key) {
        Bitmap picture;

        if (key == null) {
            picture =  null;
        } else {
            picture = limitedMemoryCache.get(key);
            if (picture == null) {
                WeakReference<Bitmap> bitmapWR = weakReferenceCache.get(key);
                if (bitmapWR != null) {
                    picture = bitmapWR.get();
                    if (picture == null) {
                        weakReferenceCache.remove(key);
                    }
                }
            }
        }

        return picture;
    }

    private static class LoadPictureTask extends CallbackAsyncTask<Bitmap> {
        private final String key;
        private final Callable<Bitmap> loadAction;

        public LoadPictureTask(String key, Callable<Bitmap> loadAction) {
            this.key = key;
            this.loadAction = loadAction;
        }

        public String getKey() {
            return key;
        }

        @Override
        protected Bitmap doTask() throws Exception {
            return loadAction.call();
        }
    }

    /**
     * Deduplicates by key: if a task for the key is running or queued, the new callable is ignored
     * and the earlier one still does the load.
     */
    public void requestPhoto(String key, Callable<Bitmap> loadPhotoCallable) {
        AssertDebug.notNull(key);

        LoadPictureTask task;
        task = runningTasks.get(key);
        if (task == null) {
            ListIterator<LoadPictureTask> iterator = queuedTasks.listIterator();
            boolean found = false;
            while (iterator.hasNext()) {
                task = iterator.next();
                if (task.getKey().equals(key)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                task = new LoadPictureTask(key, loadPhotoCallable);
                queuedTasks.add(task);
                // May start this task right away if a slot is free.
                onQueueUpdated();
            }
        } else {
            /* Already running */
        }
    }

    /**
     * Runs the callable on the caller's thread, bypassing the queue, the task limit and
     * deduplication. An exception is only logged and notifies no one, while a null result is not
     * cached but still sent to the listeners.
     */
    public void requestPhotoBlocking(String key, Callable<Bitmap> loadPhotoCallable) {
        try {
            Bitmap bitmap = loadPhotoCallable.call();
            onBitmapLoaded(key, bitmap);
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Only a queued task can be withdrawn. A running task goes on to completion and still caches
     * its result and notifies the listeners.
     */
    public void cancelRequest(String key) {
        LoadPictureTask task;
        task = runningTasks.get(key);
        if (task == null) {
            ListIterator<LoadPictureTask> iterator = queuedTasks.listIterator();
            boolean found = false;
            while (iterator.hasNext()) {
                task = iterator.next();
                if (task.getKey().equals(key)) {
                    found = true;
                    break;
                }
            }
            if (found) {
                iterator.remove();
            } else {
                /* Was not queued */
            }
        } else {
            /* Too late */
        }
    }

    private void onBitmapLoaded(String key, Bitmap bitmap) {
        // A null bitmap is not cached, but the listeners are still told about the key with null.
        if (bitmap != null) {
            limitedMemoryCache.put(key, bitmap);
            weakReferenceCache.put(key, new WeakReference<Bitmap>(bitmap));
        }
        notifyListeners(key, bitmap);
    }

    private final CallbackAsyncTask.Callback<Bitmap> requestPictureProgressListener
        = new CallbackAsyncTask.Callback<Bitmap>() {

        // A failure is only logged, with no listener call. In both cases the key leaves
        // runningTasks and the queue is re-run to fill the freed slot.
        @Override
        public void onFinish(CallbackAsyncTask<Bitmap> _task, Bitmap result,
                Throwable exception) {
            LoadPictureTask task;
            task = (LoadPictureTask)_task;

            if (exception == null) {
                onBitmapLoaded(task.getKey(), result);
            } else {
                Log.e(exception);
            }

            // Removed before onQueueUpdated so that the freed slot is counted.
            runningTasks.remove(task.getKey());
            onQueueUpdated();
        }
    };

    /**
     * Fills the free slots from the head of the queue. With maxTasksCount 3, one running task and
     * five queued, the first two are launched and three stay queued. Each task enters runningTasks
     * before execute, so a repeat request for its key sees it as running.
     */
    private void onQueueUpdated() {
        int runningTasksCount = runningTasks.size();
        int tasksToLaunch = maxTasksCount - runningTasksCount;

        ListIterator<LoadPictureTask> iterator = queuedTasks.listIterator();
        while (iterator.hasNext() && tasksToLaunch > 0) {
            LoadPictureTask task = iterator.next();
            iterator.remove();
            runningTasks.put(task.getKey(), task);
            task.execute(requestPictureProgressListener);
            tasksToLaunch--;
        }
    }

    private void notifyListeners(String key, Bitmap picture) {
        // LinkedBlockingQueue's iterator is weakly consistent, so a listener added during
        // notification does not throw.
        Iterator<WeakReference<OnPictureLoadedListener>> iterator = pictureLoadedListeners.iterator();
        while (iterator.hasNext()) {
            WeakReference<OnPictureLoadedListener> listenerWR = iterator.next();
            OnPictureLoadedListener listener = listenerWR.get();
            if (listener != null) {
                listener.onPictureLoaded(key, picture);
            } else {
                iterator.remove();
            }
        }
    }

    /**
     * Only the bounded cache is emptied. The weak map and the tasks are left alone, so getPicture
     * can still return bitmaps that are held elsewhere.
     */
    private void clearCache() {
        limitedMemoryCache.evictAll();
    }
}
