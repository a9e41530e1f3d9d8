/*
 * Models an incoming image attachment: it adds pixel width and height to the shared file-download
 * data and decides where the received image is stored. The base class asks generateNewFilePath for
 * a destination, and that call goes to getUniqueImagePath. getUniqueImagePath builds an
 * incoming-direction file name from the sender's JID, and subclasses override it to change the
 * location.
 */
package com.motorola.ptt.frameworks.dispatch.internal.attachments;

import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.exception.InvalidUserException;
import com.motorola.ptt.media.image.ImageUtils;

import java.io.File;

public class ImageContentRemoteData extends AbstractFileContentRemoteData {

    /**
     * Width and height stay 0 until the setters are called, for example from the received
     * metadata.
     */
    private int mWidth;
    private int mHeight;

    ImageContentRemoteData(String originatorJid, String id, String handshakeId, String mimetype, String imagePath) throws InvalidUserException {
        super(originatorJid, id, handshakeId, mimetype);

        // An empty or null path leaves mFile as the base constructor set it, so a file can still
        // be chosen later.
        if (!TextUtils.isEmpty(imagePath))
            mFile = new File(imagePath);
    }

    public ImageContentRemoteData(String originatorJid, String id, String handshakeId, String mimetype) throws InvalidUserException {
        super(originatorJid, id, handshakeId, mimetype);
    }

    /**
     * Passes the value DispatchNumberUtils.getUfmiFromJid derives from the sender's JID to
     * ImageUtils, so each file name is tied to its sender.
     */
    protected String getUniqueImagePath(String originatorJid) {
        return ImageUtils.generateFileName(
                MainApp.getInstance(),
                DispatchNumberUtils.getUfmiFromJid(originatorJid),
                ConversationEvent.EventDirection.Incoming);
    }

    protected String generateNewFilePath() {
        return getUniqueImagePath(getOriginatorJid());
    }

    @Override
    public ContentTypes getType() {
        return ContentTypes.IMAGE;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        this.mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        this.mHeight = height;
    }

    @Override
    public String toString() {
        return ImageContentRemoteData.class.getSimpleName() + "["
                + "mOriginatorJid=" + getOriginatorJid()
                + ", mId=" + getId()
                + ", width=" + mWidth
                + ", height=" + mHeight + "]";
    }
}
