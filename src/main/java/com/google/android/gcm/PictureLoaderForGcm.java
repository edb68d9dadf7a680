/*
 * Loads bitmaps keyed by picture id through asynchronous tasks, caches the results and notifies
 * listeners. requestPhoto queues a task unless that id is already queued or running.
 * onQueueUpdated moves queued tasks into runningTasks, up to maxTasksCount at a time. When a task
 * completes, its callback stores the bitmap, notifies listeners, frees the task's slot and calls
 * onQueueUpdated again, so the queue drains in FIFO order. getPicture reads the size-limited cache
 * first, then a map of weak references that can still return bitmaps evicted from it but not yet
 * collected.
 */
package com.google.android.gcm;

import android.content.Context;
import android.graphics.Bitmap;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.BitmapCache;
import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;

public final class PictureLoaderForGcm {
	/**
	 * Runs when a started task ends. A non-null bitmap goes into both caches. Listeners are
	 * notified on success even when the result is null, but a failure is only logged. The running
	 * entry is removed in every case before onQueueUpdated, so a failed id can be requested again
	 * and its slot is reused.
	 */
	private final CallbackAsyncTask.Callback<Bitmap> requestPictureProgressListener = new CallbackAsyncTask.Callback<Bitmap>() {
		@Override
		public void onFinish(CallbackAsyncTask<Bitmap> task, Bitmap result, Throwable exception) {
			LoadPictureTask castedTask = (LoadPictureTask) task;
			if (exception == null) {
				if (result != null) {
					limitedMemoryCache.put(castedTask.getPictureId(), result);
					weakReferenceCache.put(castedTask.getPictureId(), new WeakReference<>(result));
				}
				notifyListeners(castedTask.getPictureId(), result);
			} else {
				Log.d(exception);
			}

			runningTasks.remove(castedTask.getPictureId());
			onQueueUpdated();
		}
	};
	/**
	 * Second-level cache whose entries live only while something else holds the bitmap; getPicture
	 * removes entries whose referent is gone.
	 */
	private final HashMap<String, WeakReference<Bitmap>> weakReferenceCache = new HashMap<>();
	private final LinkedList<LoadPictureTask> queuedTasks = new LinkedList<>();
	private final HashMap<String, LoadPictureTask> runningTasks = new HashMap<>();
	/**
	 * Listeners are held weakly, so registering does not keep them alive; cleared references are
	 * dropped during notifyListeners.
	 */
	private final LinkedBlockingQueue<WeakReference<OnPictureLoadedListener>> pictureLoadedListeners = new LinkedBlockingQueue<>();
	private final int maxTasksCount;
	private final BitmapCache<String> limitedMemoryCache;

	public PictureLoaderForGcm(Context context, int memoryFractionForCache, int maxTasksCount) {
		this.maxTasksCount = maxTasksCount;
		limitedMemoryCache = new BitmapCache<String>(context, memoryFractionForCache);
	}

	public void addOnPictureLoadedListener(OnPictureLoadedListener onPictureLoadedListener) {
		pictureLoadedListeners.add(new WeakReference<>(onPictureLoadedListener));
	}

	/**
	 * Returns null for a null id or when neither cache holds a live bitmap; it never starts a
	 * load.
	 */
	public Bitmap getPicture(String pictureId) {
		if (pictureId == null) {
			return null;
		}
		Bitmap result = limitedMemoryCache.get(pictureId);
		if (result == null) {
			WeakReference<Bitmap> weakReference = weakReferenceCache.get(pictureId);
			if (weakReference != null) {
				result = weakReference.get();
				if (result == null) {
					weakReferenceCache.remove(pictureId);
				}
			}
		}
		return result;
	}

	public void requestPhoto(String pictureId, Callable<Bitmap> source) {
		AssertDebug.notNull(pictureId);

		// picture is already being fetched
		if (runningTasks.get(pictureId) != null) {
			return;
		}

		// some existing request in the queue
		{
			// Linear scan so the same id is never queued twice; a repeated request keeps the first
			// task and ignores the new source.
			boolean contains = false;
			ListIterator<LoadPictureTask> iterator = queuedTasks.listIterator();
			while (iterator.hasNext()) {
				LoadPictureTask queuedTask = iterator.next();
				if (queuedTask.getPictureId().equals(pictureId)) {
					contains = true;
					break;
				}
			}
			if (contains) {
				return;
			}
		}

		// enqueue photo request
		LoadPictureTask task = new LoadPictureTask(pictureId, source);
		queuedTasks.add(task);
		onQueueUpdated();
	}

	/**
	 * Only a queued request can be cancelled; once an id is running this returns without effect
	 * and its result is still delivered.
	 */
	public void cancelRequest(String pictureId) {
		if (runningTasks.get(pictureId) != null) {
			return;
		}

		ListIterator<LoadPictureTask> iterator = queuedTasks.listIterator();
		while (iterator.hasNext()) {
			LoadPictureTask task = iterator.next();
			if (task.getPictureId().equals(pictureId)) {
				iterator.remove();
				break;
			}
		}
	}

	private void onQueueUpdated() {
		// Free slots are maxTasksCount minus running tasks. For example, with a limit of 3 and 1
		// running, the first 2 queued tasks start and the rest wait for a completion.
		int runningCount = runningTasks.size();
		int runCount = maxTasksCount - runningCount;

		ListIterator<LoadPictureTask> iterator = queuedTasks.listIterator();
		while (iterator.hasNext() && runCount > 0) {
			runCount--;
			LoadPictureTask task = iterator.next();
			iterator.remove();
			// Registered as running before execute, so a requestPhoto for the same id finds it and
			// does not queue it again.
			runningTasks.put(task.getPictureId(), task);
			task.execute(requestPictureProgressListener);
		}
	}

	private void notifyListeners(String pictureId, Bitmap bitmap) {
		Iterator<WeakReference<OnPictureLoadedListener>> iterator = pictureLoadedListeners.iterator();
		while (iterator.hasNext()) {
			WeakReference<OnPictureLoadedListener> reference = iterator.next();
			OnPictureLoadedListener listener = reference.get();
			if (listener != null) {
				listener.onPictureLoaded(pictureId, bitmap);
			} else {
				iterator.remove();
			}
		}
	}

	public interface OnPictureLoadedListener {
		public void onPictureLoaded(String pictureId, Bitmap bitmap);
	}
}
