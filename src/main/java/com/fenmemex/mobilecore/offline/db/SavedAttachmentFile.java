/*
 * Keeps a local copy of a form attachment, linking its server url, id and field id to a downloaded
 * file uri and its owning offline item. update finds an earlier row by id and field id. It skips
 * the download when both timestamps match and are nonzero. Otherwise it downloads into the app's
 * savedAttachments directory, deletes the previous file and writes the row over the old one. Every
 * removal path deletes the local file before the row, for one object, for all rows of an offline
 * item, or for rows not in a kept id list.
 */
package com.fenmemex.mobilecore.offline.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.fenmemex.mobilecore.RunningApp;
import com.fenmemex.mobilecore.client.DownloadFileListener;
import com.fenmemex.mobilecore.client.FileDownloader;
import com.fenmemex.mobilecore.form.Attachment;

import java.util.List;

public class SavedAttachmentFile extends CupboardObject {
    public String url;
    /**
     * Uri string of the downloaded copy, set only by the download callback; removeFile accepts
     * either a file path uri or one the content resolver can delete.
     */
    public String fileUrl;
    public int id;
    public int fieldId;
    /**
     * Queried as "offlineItem = ?" with the item's _id, so rows are grouped per offline item by
     * its id.
     */
    public OfflineItem offlineItem;
    /**
     * Compared in update; a value of 0 never counts as a match, so such attachments are downloaded
     * on every update.
     */
    public long timestamp;

    public SavedAttachmentFile() {
    }

    public SavedAttachmentFile(Attachment attachment, OfflineItem offlineItem) {
        url = attachment.getUrl();
        id = attachment.id;
        fieldId = attachment.getFieldId();
        this.offlineItem = offlineItem;
        timestamp = attachment.timeStamp;
    }

    @Override
    public void remove(SQLiteDatabase sqLiteDatabase) {
        // Deletes the file while fileUrl is still known, then drops the row.
        removeFile(fileUrl);
        super.remove(sqLiteDatabase);
    }


    private java.io.File getFileDirectory() {
        // Lives under the app's internal files directory, so no external storage permission is
        // involved.
        String fileDir = RunningApp.getContext().getFilesDir().getPath() + "/savedAttachments";
        return new java.io.File(fileDir);
    }

    public boolean download(Context ctx) {
        java.io.File directory = getFileDirectory();
        // Creates the directory on first use; the download is abandoned with false only when it is
        // missing and cannot be made.
        if (!directory.exists() && !directory.mkdirs()) {
            return false;
        }
        DownloadFileListener listener = new DownloadFileListener() {
            @Override
            public void onStart(long fileSize) {
            }

            @Override
            public void onProgressUpdate(long total, long progress) {
            }

            @Override
            public void onCompleted(Uri uri, String targetUrl) {
                // update writes the row after a successful download, storing whatever uri this
                // callback recorded.
                fileUrl = uri.toString();
            }

            @Override
            public void onFailed(String errorMsg) {
            }

            @Override
            public void onScanMedia(java.io.File file) {
            }
        };
        FileDownloader downloader = new FileDownloader(listener, true);
        return downloader.download(url, directory, ctx);
    }

    public static SavedAttachmentFile find(String url) {
        return CupboardDBHelper.getReadable()
                .query(SavedAttachmentFile.class)
                .withSelection("url = ?", url).get();
    }

    public static SavedAttachmentFile find(Attachment attachment) {
        return CupboardDBHelper.getReadable()
                .query(SavedAttachmentFile.class)
                .withSelection("id = ? and fieldId = ?",
                        "" + attachment.id,
                        "" + attachment.getFieldId())
                .get();
    }

    public static void removeAll(OfflineItem offlineItem) {
        // A null id list means no row is kept, so every attachment of the item is removed.
        removeOutdated(offlineItem, null);
    }

    public static void removeOutdated(OfflineItem offlineItem, List<Long> ids) {
        final List<SavedAttachmentFile> resultList =
                CupboardDBHelper.getWritable()
                        .query(SavedAttachmentFile.class)
                        .withSelection("offlineItem = ?", "" + offlineItem._id)
                        .list();
        for (SavedAttachmentFile resultItem : resultList) {
            // Rows are kept by database _id; for example ids [3, 7] keep rows 3 and 7 and delete
            // the file and row of every other row for this item.
            if (ids == null || !ids.contains(resultItem._id)) {
                resultItem.removeFile(resultItem.fileUrl);
                CupboardDBHelper.getWritable()
                        .delete(resultItem);
            }
        }
    }

    private void removeFile(String fileUrl) {
        if (fileUrl == null) {
            return;
        }
        final Uri uri = Uri.parse(fileUrl);
        // Tries the uri's path as a plain file first; if that delete fails, the uri is handed to
        // the content resolver instead.
        final java.io.File file = new java.io.File(uri.getPath());
        if (!file.delete()) {
            RunningApp.getContext().getContentResolver().delete(uri, null, null);
        }
    }

    /**
     * @return true if exists actual file or success received new one from server
     */
    public boolean update(Context ctx) {
        final SavedAttachmentFile lastItem = CupboardDBHelper.getWritable()
                .query(SavedAttachmentFile.class)
                .withSelection("id = ? and fieldId = ?", "" + id, "" + fieldId)
                .get();
        if (lastItem != null) {
            // Copying the earlier _id makes the later put overwrite that row instead of inserting
            // a duplicate for the same attachment.
            _id = lastItem._id;
            fileUrl = lastItem.fileUrl;
            // Timestamps 1500 and 1500 return true with no network call; 0 and 0 fall through to a
            // fresh download.
            if (timestamp == lastItem.timestamp && timestamp != 0) {
                return true;
            }
        }
        // The old uri is captured before download can replace fileUrl, so the old file is deleted
        // only after the new one arrives.
        final String olderFile = fileUrl;
        final boolean isDownloaded = download(ctx);
        if (isDownloaded) {
            removeFile(olderFile);
            CupboardDBHelper.getWritable().put(this);
        }
        return isDownloaded;
    }

    /**
     * Returns the row id that update copied from the earlier row or that put filled in, or null
     * when the download failed.
     */
    public static Long save(OfflineItem offlineItem, Attachment attachment) {
        SavedAttachmentFile local = new SavedAttachmentFile(attachment, offlineItem);
        if (local.update(RunningApp.getContext())) {
            return local._id;
        } else {
            return null;
        }
    }
}
