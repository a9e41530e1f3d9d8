/*
 * Adds four string fields to Media, all null until they are set. MediaDAO's getContentValues
 * writes them to the remote_id, text, name and thumbnail_path columns. Any field that is still
 * null is written as NULL.
 */
package com.motorola.ptt.conversation;

/**
 * Media of a conversation event, as stored in the media table: the file, its id on the content
 * server, the text of a message, the file's name and the thumbnail of an image not yet fetched.
 */
public class RemoteMedia extends Media {

    private String mRemoteId;
    private String mText;
    private String mName;
    private String mThumbnailPath;

    public String getRemoteId() {
        return mRemoteId;
    }

    public void setRemoteId(String remoteId) {
        mRemoteId = remoteId;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getThumbnailPath() {
        return mThumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        mThumbnailPath = thumbnailPath;
    }
}
