/*
 * Turns captured JPEG bytes into a CardData and, separately on the Bolts background executor,
 * optionally smooths the face region of a clone, posting the result as a PostProcessed event.
 * doTask returns the unprocessed card at once; the smoothed clone, or null when no smoothing
 * happened, arrives later.
 */
package mobi.fenririx.mobile.ui.camera2.controller;

import android.content.Context;
import android.graphics.RectF;
import android.media.ExifInterface;

import bolts.Task;

import de.greenrobot.event.EventBus;

import java.util.concurrent.Callable;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.gl.GLHelper;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.card.CardsUtils;

class SavePictureTask extends CallbackAsyncTask<CardData> {
    private byte[] data;
    private int cameraId;
    private Context context;
    /**
     * Face area in preview coordinates; null when no smoothing is wanted.
     */
    private RectF effectRect;
    
    public SavePictureTask(Context context, byte[] data, int cameraId, RectF rect) {
        this(context, data, cameraId);
        this.effectRect = rect;
    }
    
    public SavePictureTask(Context context, byte[] data, int cameraId) {
        this.context = context;
        this.data = data;
        this.cameraId = cameraId;
    }

    @Override
    protected CardData doTask() throws Exception {

        // The last argument tells CardsUtils whether smoothing was requested.
        final CardData card = CardsUtils.fromCamera(data, cameraId, effectRect != null);

        // A clone is processed, so the returned card is untouched by the background edit.
        postprocessbg(context, card.clone(), effectRect);

        return card;
    }

    private void postprocessbg(final Context context, final CardData card, final RectF rect) {

        Callable<Void> callable = new Callable<Void>() {
            public Void call() throws Exception {
                card.source.getPath();
                boolean processed = postprocess(context, rect);
                card.getOrientation();
                // On success the clone gets the smoothed bytes and normal orientation, and is
                // mirrored when shot by a facing camera.
                if (processed) {
                    card.binary = data;
                    card.setOrientation(ExifInterface.ORIENTATION_NORMAL);
                    if (card.shotByFacingCamera)
                        card.mirror();
                }
                EventBus.getDefault().post(new PostProcessed(processed ? card : null));
                return null;
            }
        };

        Task.call(callable, Task.BACKGROUND_EXECUTOR);
    }

    /**
     * Returns false when rect is null or GLHelper gives no output; on success the data field is
     * replaced with the edited bytes.
     */
    private boolean postprocess(final Context context, final RectF rect) {
        boolean success = false;
        if (rect != null) {
            byte[] edited = GLHelper.smoothFace(context, data, rect);
            if (edited != null) {
                success = true;
                data = edited;
            }
        }
        return success;
    }

}
