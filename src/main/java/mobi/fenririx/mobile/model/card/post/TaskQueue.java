package mobi.fenririx.mobile.model.card.post;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.Utils;
import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.model.card.CardData;

/**
 * The cards waiting to be posted, kept in the queued_cards table so they survive a restart. Rows
 * marked STATUS_SEND_FAILED stay in the table but are not handed out again until retried. The
 * task last returned by next() is the current one, which deleteCurrent and
 * updateCurentTaskStatus act on.
 */
public class TaskQueue {

    private static final String[] COLUMNS = {
            QueuedCards._ID, QueuedCards.STATUS, QueuedCards.CARD, QueuedCards.PARAMS, QueuedCards.REQUEST_KEY
    };
    /**
     * Failed rows are left out of hasNext and next until retry sets them back to STATUS_NEW.
     */
    private static final String PENDING = QueuedCards.STATUS + "<>?";
    private static final String[] PENDING_ARGS = {Integer.toString(QueuedCards.STATUS_SEND_FAILED)};
    private static final String BY_ID = QueuedCards._ID + "=?";

    private final Context context;
    private PostCardTask current;

    public TaskQueue(Context context) {
        // The application context is kept so the queue does not hold an Activity alive.
        this.context = context.getApplicationContext();
    }

    private SQLiteDatabase db() {
        return AppImpl.from(context).db();
    }

    public synchronized void addTask(CardData card, PostCardParams params, String requestKey) {
        ContentValues values = new ContentValues();
        // serialize throws IllegalArgumentException for an object that cannot be serialized, and
        // then nothing is inserted.
        values.put(QueuedCards.CARD, serialize(card));
        values.put(QueuedCards.STATUS, QueuedCards.STATUS_NEW);
        values.put(QueuedCards.PARAMS, serialize(params));
        values.put(QueuedCards.REQUEST_KEY, requestKey);
        db().insert(QueuedCards.TABLE, null, values);
    }

    /**
     * Whether a row that has not failed is waiting.
     */
    public synchronized boolean hasNext() {
        Cursor cursor = null;
        try {
            cursor = db().query(QueuedCards.TABLE, new String[]{QueuedCards._ID}, PENDING, PENDING_ARGS,
                    null, null, null, "1");
            return cursor.moveToFirst();
        } finally {
            Utils.closeSilently(cursor);
        }
    }

    /**
     * Returns the oldest row that has not failed and makes it current. A row that can no longer be
     * read back is deleted and the next one is tried. Returns null when none is left.
     */
    public synchronized PostCardTask next() {
        // Cleared first so that a null return or a thrown query leaves no earlier task for
        // deleteCurrent or updateCurentTaskStatus to act on.
        current = null;
        while (true) {
            Cursor cursor = null;
            long id;
            try {
                cursor = db().query(QueuedCards.TABLE, COLUMNS, PENDING, PENDING_ARGS,
                        null, null, QueuedCards._ID, "1");
                if (!cursor.moveToFirst()) {
                    return null;
                }
                id = cursor.getLong(0);
                try {
                    PostCardTask task = new PostCardTask();
                    task.id = id;
                    task.status = cursor.getInt(1);
                    task.card = (CardData) deserialize(cursor.getBlob(2));
                    task.params = (PostCardParams) deserialize(cursor.getBlob(3));
                    task.requestKey = cursor.getString(4);
                    // A null column deserializes to null and is treated like an unreadable row.
                    if (task.card == null || task.params == null) {
                        throw new IOException("Empty queued card " + id);
                    }
                    current = task;
                    return task;
                } catch (Exception e) {
                    Log.e(e);
                }
            } finally {
                Utils.closeSilently(cursor);
            }
            // Reached only after a failed read, once the cursor is closed. The loop then tries the
            // next oldest row.
            remove(id);
        }
    }

    public synchronized void deleteCurrent() {
        if (current != null) {
            remove(current.id);
            current = null;
        }
    }

    public synchronized void updateCurentTaskStatus(int status) {
        if (current != null) {
            setStatus(current.id, status);
            current.status = status;
        }
    }

    /**
     * Puts a failed row back in line, at its place by _id rather than at the end.
     */
    public synchronized void retry(long id) {
        setStatus(id, QueuedCards.STATUS_NEW);
    }

    public synchronized void remove(long id) {
        db().delete(QueuedCards.TABLE, BY_ID, new String[]{Long.toString(id)});
    }

    private void setStatus(long id, int status) {
        ContentValues values = new ContentValues();
        values.put(QueuedCards.STATUS, status);
        db().update(QueuedCards.TABLE, values, BY_ID, new String[]{Long.toString(id)});
    }

    private static byte[] serialize(Object object) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(object);
            // Closed before toByteArray so buffered object data is flushed into bos.
            oos.close();
            return bos.toByteArray();
        } catch (IOException e) {
            // Writing to memory fails only for an object that cannot be serialized.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A null column gives null rather than an exception.
     */
    private static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
        if (data == null) {
            return null;
        }
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
        try {
            return ois.readObject();
        } finally {
            ois.close();
        }
    }
}
