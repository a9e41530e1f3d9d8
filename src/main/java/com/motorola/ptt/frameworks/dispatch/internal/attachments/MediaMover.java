/*
 * Moves media from the old folder on external storage into the new media folders and rewrites
 * stored paths to match. moveMedia runs three steps in order: move the files, update the database
 * records whose paths start with an old prefix, then remove the old folders. Files are moved
 * first, so that the new paths written to the database point at files already in place. Nothing
 * happens unless write permission is granted and the old media folder exists.
 */
package com.motorola.ptt.frameworks.dispatch.internal.attachments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.MediaDAO;
import com.motorola.ptt.conversation.RemoteMedia;
import com.motorola.ptt.media.MediaUtils;
import com.motorola.ptt.util.FileUtils;
import com.motorola.ptt.vn.VoiceNoteUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class MediaMover {
    private final Context mContext = MainApp.getInstance().getApplicationContext();
    /**
     * Resolves to external storage root/app label/media, and the images, voicenotes and files
     * paths sit under it.
     */
    private final String mOldMediaPath = String.format("%s/%s/%s",
            Environment.getExternalStorageDirectory().getAbsolutePath(),
            mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString(),
            "media");
    private final String mOldImagePath = String.format("%s/%s", mOldMediaPath, "images");
    private final String mOldVnPath = String.format("%s/%s", mOldMediaPath, "voicenotes");
    private final String mOldFilesPath = String.format("%s/%s", mOldMediaPath, "files");

    void moveMedia() {
        boolean hasStoragePermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (hasStoragePermission && new File(mOldMediaPath).exists()) {
            migrateMedia();
            migrateDb();
            deleteFolders();
        }
    }

    private void migrateMedia() {
        // Voice notes get the "vhd" extension when VoiceNoteUtils.isOpus reports the old folder as
        // Opus, otherwise "vnf". The files folder passes a null extension.
        traverseAndMoveFiles(new File(mOldVnPath), VoiceNoteUtils.isOpus(mOldVnPath) ? "vhd" : "vnf");
        traverseAndMoveFiles(new File(mOldImagePath), "jpg");
        traverseAndMoveFiles(new File(mOldFilesPath), null);
        // To catch any files left in media folder that are supposed to go somewhere new.
        traverseAndMoveFiles(new File(mOldMediaPath), null);
    }

    private void traverseAndMoveFiles(File root, String extension) {
        if (root.exists()) {
            File[] files = root.listFiles();
            // Recurses into subfolders with the same extension, so nested sent and received
            // folders are all visited.
            for (File file : files) {
                if (!file.isDirectory()) {
                    File parent = new File(file.getParent());
                    // A file directly inside the media folder moves to the folder above media
                    // rather than to a generated one.
                    if (parent.getName().equals("media")) {
                        FileUtils.moveFile(root.getPath(), file.getName(),
                                parent.getParent());
                    } else {
                        // The file's parent folder decides the direction, so a file in images/sent
                        // becomes Outgoing, and a file in any other folder name becomes Incoming.
                        ConversationEvent.EventDirection direction = parent.getName().equals("sent") ?
                                ConversationEvent.EventDirection.Outgoing : ConversationEvent.EventDirection.Incoming;
                        String target = MediaUtils.generateFolderName(mContext, direction, extension);
                        FileUtils.moveFile(root.getPath(), file.getName(), target);
                    }
                } else {
                    traverseAndMoveFiles(file, extension);
                }
            }
        }
    }

    private void migrateDb() {
        ConversationEventDAO convEventDao = new ConversationEventDAO();
        MediaDAO mediaDao = new MediaDAO();

        List<ConversationEvent> contentEvents =
                convEventDao.getContentEvents(mContext, ConversationEvent.EventType.Media);

        List<RemoteMedia> dbMedia = new ArrayList<>(contentEvents.size());
        for (ConversationEvent contentEvent : contentEvents) {
            boolean isMigrated = false;
            String extension = null;
            RemoteMedia media = contentEvent.getRemoteMedia();
            // The stored subtype number indexes the enum's values, so it must be a valid ordinal.
            // Subtypes other than the four listed here keep isMigrated false and are left
            // unchanged.
            switch (ConversationEvent.EventMediaSubtype.values()[contentEvent.getSubtype()]) {
                case Image:
                    isMigrated = media != null && media.getPath() != null && media.getPath().startsWith(mOldImagePath);
                    extension = "jpg";
                    break;
                case AutoVoiceNotes:
                case VoiceNote:
                    isMigrated = media != null && media.getPath() != null && media.getPath().startsWith(mOldVnPath);
                    extension = (VoiceNoteUtils.isOpus(mOldVnPath)) ? "vhd" : "vnf";
                    break;
                case File:
                    isMigrated = media != null && media.getPath() != null && media.getPath().startsWith(mOldFilesPath);
                    break;
            }

            // Only records whose path starts with the old folder for their subtype are rewritten.
            // Take an incoming image at media/images/x.jpg: it becomes the generated Incoming
            // "jpg" folder plus "/x.jpg".
            if (isMigrated) {
                // When no name is stored, the last part of the old path is used, so the new path
                // still ends in the same file name.
                if (media.getName() == null) {
                    media.setName(new File(media.getPath()).getName());
                }
                String newFolder = MediaUtils.generateFolderName(mContext, contentEvent.getDirection(), extension);
                media.setPath(String.format("%s/%s", newFolder, media.getName()));
                dbMedia.add(media);
            }
        }

        // All changed records are written in one call, and an empty list is passed if none
        // matched.
        mediaDao.updateMedia(mContext, dbMedia);
    }

    /**
     * Subfolders are handled before the media folder itself, so their removal is attempted before
     * the parent's.
     */
    private void deleteFolders() {
        FileUtils.checkAndDeleteFolder(new File(mOldVnPath));
        FileUtils.checkAndDeleteFolder(new File(mOldImagePath));
        FileUtils.checkAndDeleteFolder(new File(mOldFilesPath));
        FileUtils.checkAndDeleteFolder(new File(mOldMediaPath));
    }
}
