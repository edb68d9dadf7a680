/*
 * Keeps the app's cache and permanent directory paths, preferring external storage while it is
 * mounted and falling back to internal storage, and re-resolves them whenever a media mount or
 * removal broadcast arrives. load must run before cache() or permanent() return anything. It also
 * performs a one-time move of the decorations folder from the cache into the permanent directory,
 * remembered in shared preferences. shrinkCache walks the cache on a low-priority thread and
 * deletes files older than a day, and unload unregisters the broadcast receiver.
 */
package mobi.fenririx.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/*package*/class DirImpl implements Runnable {
    /**
     * One day in milliseconds, 86,400,000; shrink deletes files last modified before the current
     * time minus this.
     */
    public static final long CACHE_FILE_LIFETIME = 24 * 60 * 60 * 1000;
    private String extFile;
    private String intFile;

    private String cacheDir;
    private String extCache;
    private String intCache;
    private String permDir;

    /**
     * Recomputes both directories on each mount or removal so that later calls to cache() and
     * permanent() follow the storage state.
     */
    private final BroadcastReceiver mExternalStorageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateDirs();
        }
    };

    public String permanent() {
        return permDir;
    }

    /*package*/
    String cache() {
        return cacheDir;
    }

    /*package*/
    synchronized void load(Context context) {
        // Each of the four locations is kept as a string, or as null when the platform returns no
        // directory, as it can for external storage.
        this.extCache = safeFilename(context.getExternalCacheDir());
        this.intCache = safeFilename(context.getCacheDir());

        this.extFile = safeFilename(context.getExternalFilesDir(null));
        this.intFile = safeFilename(context.getFilesDir());

        // Must follow the four assignments above, since updateDirs chooses among them.
        updateDirs();

        IntentFilter filter = new IntentFilter();
        filter.addAction(android.content.Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(android.content.Intent.ACTION_MEDIA_REMOVED);
        // Media broadcasts carry a file data URI; without this scheme the filter would not match
        // them.
        filter.addDataScheme("file");
        context.registerReceiver(mExternalStorageReceiver, filter);

        // Any failure in the migration is swallowed, so load still completes with the directories
        // set.
        try {
            if (!isDecorationsMoved(context)) {
                moveDecorations(context);
            }
        } catch (Exception e) {

        }
    }

    private void moveDecorations(Context context) {
        SharedPreferences sp = context.getSharedPreferences("decorations.prefs", Context.MODE_PRIVATE);
        // The flag is written before the rename and regardless of its outcome, so the move is
        // attempted only once.
        sp.edit().putBoolean("moved", true).apply();

        File oldDecor = new File(FileDir.cache(), "decorations");
        File newDecor = new File(FileDir.permanent(), "decorations");
        oldDecor.renameTo(newDecor);
    }

    private boolean isDecorationsMoved(Context context) {
        SharedPreferences sp = context.getSharedPreferences("decorations.prefs", Context.MODE_PRIVATE);
        return sp.getBoolean("moved", false);
    }

    private String safeFilename(File externalCacheDir) {
        return externalCacheDir != null ? externalCacheDir.toString() : null;
    }

    /**
     * External storage is chosen only when its path is known and the state is MEDIA_MOUNTED; with
     * no usable internal path either, this throws, and load passes that exception on.
     */
    private synchronized void updateDirs() {
        if (extCache != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cacheDir = extCache;
        } else if (intCache != null) {
            cacheDir = intCache;
        } else {
            throw new RuntimeException("No cache cacheDir available");
        }

        if (extFile != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            permDir = extFile;
        } else if (intFile != null) {
            permDir = intFile;
        } else {
            throw new RuntimeException("No cache cacheDir available");
        }
    }

    /*package*/
    synchronized void unload(Context context) {
        // Exceptions, such as from unregistering a receiver that was never registered, are
        // ignored, so repeated unload calls are harmless.
        try {
            context.unregisterReceiver(mExternalStorageReceiver);
        } catch (Throwable t) {
        }
    }

    public void shrinkCache() {
        // Each call starts a separate thread that runs run().
        Thread t = new Thread(this);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Recurses into subdirectories but deletes only files, never directories, and skips any entry
     * named achievement_badges, file or folder, at any depth. An unreadable directory throws and
     * ends the whole walk, since the exception passes up through the recursion to run.
     */
    private void shrink(File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            throw new IOException("not a readable directory: " + dir);
        }
        for (File f : files) {
            if ("achievement_badges".equals(f.getName())) {
                continue;
            }
            if (f.isDirectory()) {
                shrink(f);
            } else if (f.lastModified() < System.currentTimeMillis() - CACHE_FILE_LIFETIME) {
                if (!f.delete()) {
                    Log.e("failed to delete file: " + f);
                } else {
                    Log.d("clear cache: " + f);
                }
            }
        }
    }

    @Override
    public void run() {
        // The cache path is read once, so a switch by the receiver does not redirect a walk
        // already under way.
        File dir = new File(cache());
        try {
            Log.d("Shrinking cache");
            shrink(dir);
        } catch (IOException e) {
            Log.e(e);
        }
    }
}
