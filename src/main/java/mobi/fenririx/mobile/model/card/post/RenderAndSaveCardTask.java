/*
 * Renders a card into a new image file in the cards folder as a background task. It copies that
 * file to a caller-given URI when one is set, saves the card to the camera roll and sends card
 * statistics. The result is the output URI when one is provided, otherwise the URI returned by
 * saveInCameraRoll.
 */
package mobi.fenririx.mobile.model.card.post;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import mobi.fenririx.common.Utils;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.decorations.Decorations;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.card.CardsUtils;

public class RenderAndSaveCardTask extends CallbackAsyncTask<Uri>{
    private final Context context;
    private final Decorations decorations;
    private final CardData card;
    private final Uri outputUri;
    
    public RenderAndSaveCardTask(Context context, Decorations decorations, CardData card, Uri outputUri) {
        // Keeps the application context rather than the one passed in, so a running task does not
        // hold the caller.
        this.context = context.getApplicationContext();
        this.decorations = decorations;
        this.card = card;
        this.outputUri = outputUri;
    }
    
    /**
     * Copies the rendered file byte for byte into the stream that the content resolver opens for
     * outputUri, then closes both streams.
     */
    private static void saveToUri(Context context, String sourceFileName, Uri outputUri) throws IOException {
        File processedPictureFile = new File(sourceFileName);
        FileInputStream fileInputStream = new FileInputStream(processedPictureFile);
        BufferedInputStream bufferedIn = new BufferedInputStream(fileInputStream);
        
        OutputStream outputStream = context.getContentResolver().openOutputStream(outputUri);
        BufferedOutputStream bufferedOut = new BufferedOutputStream(outputStream);
        
        Utils.copy(bufferedIn, bufferedOut);
        
        bufferedIn.close();
        bufferedOut.flush();
        bufferedOut.close();
    }

    @Override
    protected Uri doTask() throws Exception {
        File galleryPath = new File(CardsUtils.CARDS_FOLDER);
        // The folder is created on first use so that rendering has somewhere to write.
        if (!galleryPath.exists()) { 
            galleryPath.mkdirs();
        }
        String processedPictureFileName = CardsUtils.generateCardFileName(CardsUtils.CARDS_FOLDER);
        CardsUtils.renderCard(card, processedPictureFileName, context, decorations);
        
        // The copy to outputUri is made from the rendered file before the camera-roll save.
        if (outputUri != null) {
            saveToUri(context, processedPictureFileName, outputUri);
        }
        
        Uri resultUri = CardsUtils.saveInCameraRoll(card, true, processedPictureFileName, false, context);
        
        card.sendCardStatistics(decorations);
        
        // outputUri takes precedence in the result even though the camera-roll save still happens.
        if (outputUri != null) {
            resultUri = outputUri;
        }
        return resultUri;
    }

}
