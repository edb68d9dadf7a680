/*
 * Keeps a local SQLite copy of card decorations (filters, frames, hearts) and their groups in step
 * with server data, and downloads the images they need. doTask reads a stored data version from
 * shared preferences. On the first run (-1) it seeds the database from a bundled raw JSON
 * resource, then asks the server for newer data through checkForUpdates. Both paths end in
 * updateDecorations: it deletes rows missing from the new data, hands each decoration to a
 * thread-pool worker that fetches images and then writes rows, and meanwhile writes group rows on
 * the calling thread, group by group. Restore mode forces a full merge and re-fetches any image
 * file that is missing.
 */
package mobi.fenririx.mobile.decorations;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.Log;
import mobi.fenririx.common.Utils;
import mobi.fenririx.common.async.ProgressAsyncTask;
import mobi.fenririx.common.http.results.FileResult;
import mobi.fenririx.common.http.results.JsonResponseHandler;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.model.api.Api;
import mobi.fenririx.mobile.model.api.ResponseParserDefault;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class DecorationsSyncTask extends ProgressAsyncTask<Void, Void>{
    private final DefaultHttpClient httpClient;
    private final SQLiteDatabase db;
    private final ExecutorService executorService;
    /**
     * Sized from the active network via Utils and used as both the core and maximum size of the
     * worker pool.
     */
    private final int threadCount;
    private final Context context;
    /**
     * Set through setRestoreMode before the task runs. When true, the server data is parsed as if
     * nothing were stored, the merge runs even if the version did not rise, and images whose files
     * are absent are downloaded again.
     */
    private boolean restore;

    public DecorationsSyncTask(Context context, DefaultHttpClient httpClient, SQLiteDatabase db) {
        this.context = context;
        this.httpClient = httpClient;
        this.db = db;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This can be null when no network is active; it is passed to Utils as is.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        threadCount = Utils.threadCountForNetwork(networkInfo);
        // Core and maximum sizes are equal and the queue is unbounded, so the pool never grows
        // past threadCount and submit queues work instead of rejecting it.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(threadCount, threadCount, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // Lets idle core threads end after the 60-second keep-alive once all decorations are
        // processed.
        pool.allowCoreThreadTimeOut(true);
        executorService = pool;
    }
    
    /**
     * Appends each decoration to the list for its group id, creating the list on first sight, in
     * the collection's iteration order. Example: filters in groups 3 and 3 plus a frame in group 3
     * give {3: [filter, filter, frame]}.
     */
    private static void decorationsToMap(Map<Long, List<CardDecoration>> decorationsMap, Collection<? extends CardDecoration> decorations) {
        for (CardDecoration decoration: decorations) {
            List<CardDecoration> decorationList = decorationsMap.get(decoration.group);
            if (decorationList == null) {
                decorationList = new ArrayList<CardDecoration>();
                decorationsMap.put(decoration.group, decorationList);
            }
            decorationList.add(decoration);
        }
    }
    
    /**
     * Builds a full row for the shared "decorations" table. Image columns are added only when
     * updateImage is true, and db.update leaves absent columns as stored, so an unchanged image
     * keeps its stored URL, version and size.
     */
    private static ContentValues filterToContentValues(Filter filter, boolean updatePreviewIcon, boolean updateImage) throws IOException {
        ContentValues values = new ContentValues();
        decorationToContentValues(values, filter, updatePreviewIcon);
        values.put("type", DecorationsDb.TYPE_FILTER);
        if (updateImage) {
            values.put("image", filter.imageUrl);
            values.put("image_res_id", filter.imageIdString);
            values.put("image_version", filter.imageVersion);
            values.put("image_size", filter.imageSize);
        }
        return values;
    }

    /**
     * The frame's top image goes into the shared image columns; its bottom image is written to the
     * "frames" table by frameSpecificContentValues.
     */
    private static ContentValues frameToContentValues(Frame frame, boolean updatePreviewIcon, boolean updateImage) throws IOException {
        ContentValues values = new ContentValues();
        decorationToContentValues(values, frame, updatePreviewIcon);
        values.put("type", DecorationsDb.TYPE_FRAME);
        if (updateImage) {
            values.put("image", frame.topImageUrl);
            values.put("image_res_id", frame.topResourceIdString);
            values.put("image_version", frame.topImageVersion);
            values.put("image_size", frame.topImageSize);
        }
        return values;
    }

    /**
     * Fills the columns common to every decoration type. Icon columns follow the same rule as
     * image columns: they are included only when the preview icon changed or the row is new.
     */
    private static void decorationToContentValues(ContentValues values, CardDecoration decoration, boolean updatePreviewIcon) throws IOException {
        values.put("_id", decoration.id);
        values.put("group_id", decoration.group);
        values.put("name", decoration.name);
        values.put("title", decoration.title);
        values.put("sort", decoration.sortOrder);
        values.put("available", decoration.available);
        values.put("log_in_to_unlock", decoration.logInToUnlock);
        values.put("version", decoration.version);
        values.put("is_free", decoration.isFree);
        values.put("created", decoration.createdOn);
        values.put("updated", decoration.updatedOn);
        values.put("watermark_id", decoration.watermarkId);
        values.put("watermark_position", decoration.watermarkPos);
        if (updatePreviewIcon) {
            values.put("icon", decoration.previewIconUrl);
            values.put("icon_res_id", decoration.previewIconIdString);
            values.put("icon_version", decoration.previewIconVersion);
            values.put("icon_size", decoration.previewIconSize);
        }
        // The packs array is stored as a Java-serialized int[] blob; a null array gives a null
        // column.
        byte[] buf = serializeArray(decoration.packs);
        values.put("packs", buf);
    }

    /**
     * Uses Java object serialization, so readers must deserialize with ObjectInputStream. The
     * stream is closed before toByteArray so that all buffered bytes are flushed.
     */
    private static byte[] serializeArray(int[] array) throws IOException {
        final byte[] buf;
        if (array != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(array);
            oos.close();
            buf = bos.toByteArray();
        } else {
            buf = null;
        }
        return buf;
    }

    @Override
    protected Void doTask() throws Exception {
        SharedPreferences preferences = context.getSharedPreferences(DecorationsSyncService.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        // -1 means nothing has ever been loaded; 0 means only the bundled resource has been
        // loaded.
        int currentVersion = preferences.getInt("version", -1);
        final int newVersion;
        SharedPreferences.Editor editor;
        // The local currentVersion stays -1 after seeding, so the server check below also runs
        // with -1. Example: on first run with server version 5, the preference goes -1 → 0 → 5. If
        // the parser throws OldVersionException, checkForUpdates returns -1 and the preference
        // stays 0.
        if (currentVersion == -1) {
            loadFromResources();
            editor = preferences.edit();
            editor.putInt("version", 0);
            editor.apply();
            publishProgress(null);
        }
        newVersion = checkForUpdates(currentVersion);
        // The preference is written only after the merge has finished, so a failed merge leaves
        // the old version and is retried next time.
        if (newVersion > currentVersion) {
            editor = preferences.edit();
            editor.putInt("version", newVersion);
            editor.apply();
            publishProgress(null);
        }
        return null;
    }

    /**
     * Streams the bundled JSON and passes only the top-level "data" field to a DecorationsParser
     * built with -1. Other fields are skipped.
     */
    private void loadFromResources() throws Exception {
        InputStream input = context.getResources().openRawResource(R.raw.decorations);
        BufferedInputStream bufferedInput = new BufferedInputStream(input, 4096);
        JsonParser parser = new JsonFactory().createJsonParser(bufferedInput);
        DecorationsParser dataParser = new DecorationsParser(-1);
        // Consumes the opening START_OBJECT. nextValue then moves to each field's value, so
        // getCurrentName returns that field's name.
        parser.nextToken();
        while (parser.nextValue() != JsonToken.END_OBJECT) {
            if (parser.getCurrentName().equals("data")) {
                dataParser.parse(parser);
            } else {
                // Skips a whole nested object or array; a scalar value needs no skipping.
                parser.skipChildren();
            }
        }
        parser.close();
        bufferedInput.close();
        updateDecorations(dataParser);
    }

    private void updateDecorations(DecorationsParser parser) throws Exception {
        Decorations decorations = new Decorations(db);
        Map<Long, Group> oldGroups = decorations.getGroups();
        // Fixes the order in which groups are written and waited on: packs first, then the other
        // kinds interleaved.
        ArrayList<Group> newGroups = rearrangeGroups(parser.groups);
        Map<Integer, Filter> oldFilters = decorations.getFilters();
        Map<Integer, Frame> oldFrames = decorations.getFrames();
        Map<Integer, Heart> oldHearts = decorations.getHearts();
        // Deletions run first, in their own transaction, before any worker inserts or updates
        // rows.
        removeObsolete(oldGroups, parser.groups, oldFilters, parser.filters, oldFrames, parser.frames, oldHearts, parser.hearts);
        Map<Long, List<CardDecoration>> decorationsMap = new HashMap<Long, List<CardDecoration>>();
        decorationsToMap(decorationsMap, parser.filters.values());
        decorationsToMap(decorationsMap, parser.frames.values());
        decorationsToMap(decorationsMap, parser.hearts.values());
        HashMap<Group, List<Future<?>>> tasks = new HashMap<Group, List<Future<?>>>(newGroups.size());
        for (Group group: newGroups) {
            List<Future<?>> futureList = new LinkedList<Future<?>>();
            tasks.put(group, futureList);
            // Decorations whose group id is not among the new groups are never submitted, so they
            // are neither inserted nor updated.
            List<CardDecoration> groupDecorations = decorationsMap.get(group.id);
            if (groupDecorations != null) {
                for (CardDecoration decoration: groupDecorations) {
                    CardDecoration oldDecoration = getOldDecoration(oldFilters, oldFrames, oldHearts, decoration);
                    MergeAction mergeAction = mergeAction(decoration, oldDecoration);
                    // Every worker is submitted before any waiting starts, so downloads for all
                    // groups overlap while the loop below handles the groups in order.
                    futureList.add(executorService.submit(new UpdateDecorationWorker(mergeAction, decoration, oldDecoration)));
                }
            }
        }
        // For each group in processing order, the group row and its icon are written on this
        // thread, then this thread blocks until that group's decorations are done. Workers catch
        // and log their own exceptions, so get mostly just waits.
        for (Group group: newGroups) {
            updateGroup(group, oldGroups.get(group.id));
            for (Future future: tasks.get(group)) {
                future.get();
            }
            // Called once per group after all its workers have finished, with 5000L as the
            // argument to the inherited helper.
            publishProgressIfNeeded(5000L, null);
        }
    }

    /**
     * Deletes stored groups and decorations whose ids are absent from the new data. Filters live
     * only in "decorations", while frames and hearts also have a row in their own table.
     * Everything is deleted in one transaction, so either all obsolete rows go or none do.
     */
    private void removeObsolete(
            Map<Long, Group> oldGroups, Map<Long, Group> newGroups,
            Map<Integer, Filter> oldFilters, Map<Integer, Filter> newFilters,
            Map<Integer, Frame> oldFrames, Map<Integer, Frame> newFrames,
            Map<Integer, Heart> oldHearts, Map<Integer, Heart> newHearts) {
        try {
            db.beginTransaction();
            for (Group group: oldGroups.values()) {
                if (!newGroups.containsKey(group.id)) {
                    db.delete("groups_table", "_id=?", new String[] {Long.toString(group.id)});
                }
            }
            for (Filter filter: oldFilters.values()) {
                if (!newFilters.containsKey(filter.id)) {
                    db.delete("decorations", "_id=?", new String[] {Integer.toString(filter.id)});
                }
            }
            for (Frame frame: oldFrames.values()) {
                if (!newFrames.containsKey(frame.id)) {
                    db.delete("frames", "_id=?", new String[] {Integer.toString(frame.id)});
                    db.delete("decorations", "_id=?", new String[] {Integer.toString(frame.id)});
                }
            }
            for (Heart heart: oldHearts.values()) {
                if (!newHearts.containsKey(heart.id)) {
                    db.delete("hearts", "_id=?", new String[] {Integer.toString(heart.id)});
                    db.delete("decorations", "_id=?", new String[] {Integer.toString(heart.id)});
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A missing old row means INSERT; a higher version or a move to another group means UPDATE;
     * anything else means IGNORE. Example: old version 3 and new version 4 give UPDATE; equal
     * versions with the group changed from 2 to 5 also give UPDATE. This method never returns
     * DELETE.
     */
    private MergeAction mergeAction(CardDecoration decoration, CardDecoration oldDecoration) {
        final MergeAction mergeAction;
        if (oldDecoration == null) {
            mergeAction = MergeAction.INSERT;
        } else if (decoration.version > oldDecoration.version || decoration.group != oldDecoration.group) {
            mergeAction = MergeAction.UPDATE;
        } else {
            mergeAction = MergeAction.IGNORE;
        }
        return mergeAction;
    }

    /**
     * Ids are looked up in the map for the decoration's concrete type. A decoration of any other
     * type gets null and is treated as new.
     */
    private CardDecoration getOldDecoration(Map<Integer, Filter> oldFilters, Map<Integer, Frame> oldFrames, Map<Integer, Heart> oldHearts, CardDecoration decoration) {
        final CardDecoration oldDecoration;
        if (decoration instanceof Filter) {
            oldDecoration = oldFilters.get(decoration.id);
        } else if (decoration instanceof Frame) {
            oldDecoration = oldFrames.get(decoration.id);
        } else if (decoration instanceof Heart) {
            oldDecoration = oldHearts.get(decoration.id);
        } else {
            oldDecoration = null;
        }
        return oldDecoration;
    }

    /**
     * Each group kind is sorted by sortOrder, then packs come first and filter, frame and heart
     * groups follow in turn. Example: packs [P1,P2], filters [A1,A2], frames [B1], hearts [] give
     * P1,P2,A1,B1,A2. A group with an unknown parent is left out of the result after the debug
     * assert.
     */
    private ArrayList<Group> rearrangeGroups(Map<Long, Group> newGroups) {
        //rearranging the groups: packs first, then filters, frames and hearts interleaved
        List<Group> filterGroups = new ArrayList<Group>();
        List<Group> frameGroups = new ArrayList<Group>();
        List<Group> heartGroups = new ArrayList<Group>();
        List<Group> packGroups = new ArrayList<Group>();
        for (Group group: newGroups.values()) {
            switch (group.parent) {
                case Group.GLOWS:
                    filterGroups.add(group);
                    break;
                case Group.FRAMES:
                    frameGroups.add(group);
                    break;
                case Group.HEARTS:
                    heartGroups.add(group);
                    break;
                case Group.PACKS:
                    packGroups.add(group);
                    break;
                default:
                    AssertDebug.fail();
                    break;
            }
        }
        Collections.sort(filterGroups, groupComparator);
        Collections.sort(frameGroups, groupComparator);
        Collections.sort(heartGroups, groupComparator);
        Collections.sort(packGroups, groupComparator);
        ArrayList<Group> processingGroups = new ArrayList<Group>(heartGroups.size() + filterGroups.size() + frameGroups.size() + packGroups.size());
        // The largest of the four list sizes, so the interleaving loop reaches every element of
        // the longest list.
        int maxCount = Math.max(Math.max(heartGroups.size(), packGroups.size()), Math.max(filterGroups.size(), frameGroups.size()));
        processingGroups.addAll(packGroups);
        for (int i = 0; i < maxCount; ++i) {
            if (i < filterGroups.size()) {
                processingGroups.add(filterGroups.get(i));
            }
            if (i < frameGroups.size()) {
                processingGroups.add(frameGroups.get(i));
            }
            if (i < heartGroups.size()) {
                processingGroups.add(heartGroups.get(i));
            }
        }
        return processingGroups;
    }

    /**
     * Orders groups by ascending sortOrder by comparing rather than subtracting. Collections.sort
     * is stable, so ties keep the map's iteration order.
     */
    private final Comparator<Group> groupComparator = new Comparator<Group>() {
        @Override
        public int compare(Group lhs, Group rhs) {
            return lhs.sortOrder < rhs.sortOrder ? -1 : (lhs.sortOrder == rhs.sortOrder ? 0: 1);
        }
    };

    /**
     * The action chosen for each group or decoration; it decides which rows are written and which
     * images are downloaded.
     */
    private enum MergeAction {INSERT, UPDATE, DELETE, IGNORE}

    /**
     * Runs on pool threads that share the same database handle. INSERT writes every column; UPDATE
     * rewrites icon and image columns only for the parts whose version rose; IGNORE writes
     * nothing. On UPDATE oldDeco is non-null because mergeAction returns INSERT when it is null.
     */
    private void updateDecorationData(MergeAction action, CardDecoration newDeco, CardDecoration oldDeco) throws IOException {
        if (newDeco instanceof Filter) {
            Filter newFilter = (Filter) newDeco;
            Filter oldFilter = (Filter) oldDeco;
            if (action == MergeAction.UPDATE) {
                boolean updatePreviewIcon = newFilter.previewIconVersion > oldFilter.previewIconVersion;
                boolean updateImage = newFilter.imageVersion > oldFilter.imageVersion;
                ContentValues values = filterToContentValues(newFilter, updatePreviewIcon, updateImage);
                db.update("decorations", values, "_id=?", new String[] {Integer.toString(newFilter.id)});
            } else if (action == MergeAction.INSERT) {
                ContentValues values = filterToContentValues(newFilter, true, true);
                db.insert("decorations", null, values);
            }
        } else if (newDeco instanceof Frame) {
            Frame newFrame = (Frame) newDeco;
            Frame oldFrame = (Frame) oldDeco;
            if (action == MergeAction.UPDATE) {
                boolean updatePreviewIcon = newFrame.previewIconVersion > oldFrame.previewIconVersion;
                boolean updateImage = newFrame.topImageVersion > oldFrame.topImageVersion;
                boolean updateBottomImage = newFrame.bottomImageVersion > oldFrame.bottomImageVersion;
                // The shared row and the frame row change in one transaction, so a frame is never
                // left half updated.
                db.beginTransaction();
                try {
                    db.update("decorations", frameToContentValues(newFrame, updatePreviewIcon, updateImage), "_id=?", new String[] {Integer.toString(newFrame.id)});
                    // Bottom-image columns are included only when bottomImageVersion rose; text
                    // and shadow settings are always rewritten.
                    db.update("frames", frameSpecificContentValues(newFrame, updateBottomImage), "_id=?", new String[] {Integer.toString(newFrame.id)});
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } else if (action == MergeAction.INSERT) {
                db.beginTransaction();
                try {
                    db.insert("decorations", null, frameToContentValues(newFrame, true, true));
                    db.insert("frames", null, frameSpecificContentValues(newFrame, true));
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        } else if (newDeco instanceof Heart) {
            Heart newHeart = (Heart) newDeco;
            Heart oldHeart = (Heart) oldDeco;
            if (action == MergeAction.UPDATE) {
                boolean updatePreviewIcon = newHeart.previewIconVersion > oldHeart.previewIconVersion;
                boolean updateImage = newHeart.textureVersion > oldHeart.textureVersion;
                db.beginTransaction();
                try {
                    db.update("decorations", heartToContentValues(newHeart, updatePreviewIcon, updateImage), "_id=?", new String[] {Integer.toString(newHeart.id)});
                    // Shader and heart type are always rewritten on update; only the shared image
                    // columns depend on textureVersion.
                    db.update("hearts", heartSpecificContentValues(newHeart), "_id=?", new String[] {Integer.toString(newHeart.id)});
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } else if (action == MergeAction.INSERT) {
                db.beginTransaction();
                try {
                    db.insert("decorations", null, heartToContentValues(newHeart, true, true));
                    db.insert("hearts", null, heartSpecificContentValues(newHeart));
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        } else {
            AssertDebug.fail();
        }
    }

    private void updateDecorationImages(MergeAction action, CardDecoration newDeco, CardDecoration oldDeco) throws IOException {
        // force is true whenever oldDeco is null. The version comparisons after "force ||"
        // therefore never dereference a null old decoration.
        boolean force = restore || oldDeco == null;
        if (force || newDeco.previewIconVersion > oldDeco.previewIconVersion) {
            // In restore mode an image that is not already present with its expected size is
            // downloaded whatever the action or bundled resource id; otherwise the normal rules in
            // loadImageIfNeeded decide.
            if (restore && !CardDecoration.hasImage(newDeco.getPreviewIconFileName(), newDeco.previewIconSize)) {
                forceLoadImage(newDeco.previewIconUrl, newDeco.getPreviewIconFileName());
            } else {
                loadImageIfNeeded(action, newDeco.previewIconUrl, newDeco.getPreviewIconFileName(), newDeco.previewIconIdString);
            }
        }
        if (newDeco instanceof Filter) {
            Filter newFilter = (Filter) newDeco;
            Filter oldFilter = (Filter) oldDeco;
            if (force || newFilter.imageVersion > oldFilter.imageVersion) {
                if (restore && !CardDecoration.hasImage(newFilter.getImageFileName(), newFilter.imageSize)) {
                    forceLoadImage(newFilter.imageUrl, newFilter.getImageFileName());
                } else {
                    loadImageIfNeeded(action, newFilter.imageUrl, newFilter.getImageFileName(), newFilter.imageIdString);
                }
            }
        } else if (newDeco instanceof Frame) {
            Frame newFrame = (Frame) newDeco;
            Frame oldFrame = (Frame) oldDeco;
            if (force || newFrame.topImageVersion > oldFrame.topImageVersion) {
                if (restore && !CardDecoration.hasImage(newFrame.getTopImageFileName(), newFrame.topImageSize)) {
                    forceLoadImage(newFrame.topImageUrl, newFrame.getTopImageFileName());
                } else {
                    loadImageIfNeeded(action, newFrame.topImageUrl, newFrame.getTopImageFileName(), newFrame.topResourceIdString);
                }
            }
            // Frames have two independently versioned images, and each is checked and fetched on
            // its own.
            if (force || newFrame.bottomImageVersion > oldFrame.bottomImageVersion) {
                if (restore && !CardDecoration.hasImage(newFrame.getBottomImageFileName(), newFrame.bottomImageSize)) {
                    forceLoadImage(newFrame.bottomImageUrl, newFrame.getBottomImageFileName());
                } else {
                    loadImageIfNeeded(action, newFrame.bottomImageUrl, newFrame.getBottomImageFileName(), newFrame.botResourceIdString);
                }
            }
        } else if (newDeco instanceof Heart) {
            Heart newHeart = (Heart) newDeco;
            Heart oldHeart = (Heart) oldDeco;
            if (force || newHeart.textureVersion > oldHeart.textureVersion) {
                if (restore && !CardDecoration.hasImage(newHeart.getFileName(), newHeart.textureSize)) {
                    forceLoadImage(newHeart.textureUrl, newHeart.getFileName());
                } else {
                    loadImageIfNeeded(action, newHeart.textureUrl, newHeart.getFileName(), newHeart.resIdString);
                }
            }
        }
    }

    /**
     * Chooses the group's action from its version alone, fetches the preview icon if needed, and
     * then inserts or updates the group row. It runs on the calling thread, not in the pool.
     */
    private void updateGroup(Group newGroup, Group oldGroup) throws IOException {
        final MergeAction action;
        if (oldGroup == null) {
            action = MergeAction.INSERT;
        } else if (newGroup.version > oldGroup.version) {
            action = MergeAction.UPDATE;
        } else {
            action = MergeAction.IGNORE;
        }
        boolean force = restore || oldGroup == null;
        if (force || newGroup.previewIconVersion > oldGroup.previewIconVersion) {
            // Groups carry no icon size, so 0 is passed as the expected size to the file check.
            if (restore && !CardDecoration.hasImage(newGroup.getPreviewIconFileName(), 0)) {
                forceLoadImage(newGroup.previewIcon, newGroup.getPreviewIconFileName());
            } else {
                loadImageIfNeeded(action, newGroup.previewIcon, newGroup.getPreviewIconFileName(), newGroup.previewIconIdString);
            }
        }
        if (action == MergeAction.UPDATE) {
            db.update("groups_table", groupToContentValues(newGroup), "_id=?", new String[] {Long.toString(newGroup.id)});
        } else if (action == MergeAction.INSERT) {
            ContentValues values = groupToContentValues(newGroup);
            db.insert("groups_table", null, values);
        }
    }

    /**
     * Downloads only for UPDATE, or for INSERT when no bundled resource id is given; IGNORE never
     * downloads, and a null URL is skipped. Example: an INSERT with a non-null resourceId fetches
     * nothing. A failed download is logged and not rethrown, so the row is still written.
     */
    private void loadImageIfNeeded(MergeAction mergeAction, String url, String path, String resourceId) {
        if (url != null && (mergeAction == MergeAction.UPDATE || (mergeAction == MergeAction.INSERT && resourceId == null))) {
            File file = new File(path);
            try {
                // FileResult handles the response for the target path.
                httpClient.execute(new HttpGet(url), new FileResult(file));
            } catch (IOException ex) {
                Log.e(ex);
            }
        }
    }

    /**
     * Ignores action and resource id; it is used only in restore mode for files found missing.
     */
    private void forceLoadImage(String url, String path) {
        if (url != null) {
            File file = new File(path);
            try {
                httpClient.execute(new HttpGet(url), new FileResult(file));
            } catch (IOException ex) {
                Log.e(ex);
            }
        }
    }

    /**
     * Each worker handles one decoration: images first, then rows, so the rows are written only
     * after the downloads finish.
     */
    class UpdateDecorationWorker implements Runnable {
        private final MergeAction action;
        private final CardDecoration newDeco;
        private final CardDecoration oldDeco;

        UpdateDecorationWorker(MergeAction action, CardDecoration newDeco, CardDecoration oldDeco) {
            this.action = action;
            this.newDeco = newDeco;
            this.oldDeco = oldDeco;
        }

        @Override
        public void run() {
            try {
                updateDecorationImages(action, newDeco, oldDeco);
                updateDecorationData(action, newDeco, oldDeco);
            } catch (Exception ex) {
                Log.e(ex);
            }
        }
    }

    /**
     * Fetches server data with a parser that knows the current version, or -1 in restore mode so
     * all data is accepted. The handler returns the server's version number. The merge runs only
     * when that version is newer or restore is set. Example: stored 7, server 7, restore off
     * returns 7 with no change, so doTask does not rewrite the preference.
     */
    private int checkForUpdates(int currentVersion) throws Exception {
        DecorationsParser dataParser = new DecorationsParser(restore ? -1 : currentVersion);
        JsonResponseHandler.Parser<Integer> responseParser = new ResponseParserDefault<Integer>(dataParser);
        ResponseHandler<Integer> responseHandler = new JsonResponseHandler<Integer>(responseParser);
        HttpUriRequest request = new HttpGet("https://api.example/api/v4/decorations?" + Api.appParams(context));
        final int newVersion;
        try {
            newVersion = httpClient.execute(request, responseHandler);
            if (newVersion > currentVersion || restore) {
                updateDecorations(dataParser);
            }
        } catch (DecorationsParser.OldVersionException ex) {
            return currentVersion;
        }
        return newVersion;
    }

    /**
     * Hearts use the shared image columns for their texture.
     */
    private ContentValues heartToContentValues(Heart heart, boolean updatePreviewIcon, boolean updateImage) throws IOException {
        ContentValues values = new ContentValues();
        decorationToContentValues(values, heart, updatePreviewIcon);
        values.put("type", DecorationsDb.TYPE_HEART);
        if (updateImage) {
            values.put("image", heart.textureUrl);
            values.put("image_res_id", heart.resIdString);
            values.put("image_version", heart.textureVersion);
            values.put("image_size", heart.textureSize);
        }
        return values;
    }

    /**
     * Builds the row for the "frames" table, keyed by the same id as the shared row.
     */
    private ContentValues frameSpecificContentValues(Frame frame, boolean updateBottomImage) {
        ContentValues values = new ContentValues();
        values.put("_id", frame.id);
        values.put("text_color", frame.textColor);
        values.put("text_shadow_color", frame.textShadowColor);
        values.put("text_shadow_offset_x", frame.textShadowOffsetX);
        values.put("text_shadow_offset_y", frame.textShadowOffsetY);
        values.put("text_shadow_radius", frame.textShadowRadius);
        // The shadow type is stored as its ordinal, so reordering the enum's constants would
        // change the meaning of stored rows.
        values.put("text_shadow_type", frame.shadowType.ordinal());
        values.put("typeface", frame.typeface);
        values.put("text_style", frame.textStyle);
        if (updateBottomImage) {
            values.put("bottom_image", frame.bottomImageUrl);
            values.put("bottom_image_res_id", frame.botResourceIdString);
            values.put("bottom_image_version", frame.bottomImageVersion);
            values.put("bottom_image_size", frame.bottomImageSize);
        }
        return values;
    }

    /**
     * Builds the row for the "hearts" table, keyed by the same id as the shared row.
     */
    private ContentValues heartSpecificContentValues(Heart heart) {
        ContentValues values = new ContentValues();
        values.put("_id", heart.id);
        values.put("shader", heart.shaderSrc);
        values.put("type", heart.type);
        return values;
    }

    /**
     * Writes every group column on each insert or update; unlike decorations, no column is skipped
     * by version.
     */
    private ContentValues groupToContentValues(Group newGroup) {
        ContentValues values = new ContentValues();
        values.put("_id", newGroup.id);
        values.put("pack", newGroup.pack);
        values.put("parent", newGroup.parent);
        values.put("name", newGroup.name);
        values.put("title", newGroup.title);
        values.put("version", newGroup.version);
        values.put("preview_icon", newGroup.previewIcon);
        values.put("sort", newGroup.sortOrder);
        values.put("expanded", newGroup.expanded);
        values.put("icon_version", newGroup.previewIconVersion);
        values.put("icon_res_id", newGroup.previewIconIdString);
        values.put("is_purchasable", newGroup.isPurchasable);
        values.put("preview_cards", newGroup.previewCards);
        values.put("store_icon", newGroup.storeIcon);
        values.put("is_new", newGroup.isNew);
        values.put("is_hidden", newGroup.isHidden);
        return values;
    }

    public boolean isRestoreMode() {
        return restore;
    }

    /**
     * Must be called before the task runs, because doTask, the merge and the workers all read this
     * flag.
     */
    public void setRestoreMode(boolean restore) {
        this.restore = restore;
    }
}
