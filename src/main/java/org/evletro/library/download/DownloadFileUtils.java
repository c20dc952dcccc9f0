/*
 * Queues an album's files for download and fetches MediaStore thumbnails. addFileToDownloadList
 * turns each file map into one row through DownloadFileDB.addFileToDownload, which inserts it with
 * the wait status. getThumbnail looks up the media row behind a content Uri to get its numeric id,
 * then asks MediaStore for that item's small thumbnail.
 */
package org.evletro.library.download;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Map;

public class DownloadFileUtils {

    private Context mContext = null;

    /**
     * Constructeur
     */
    public DownloadFileUtils(Context context) {
        mContext = context;
    }

    /**
     * Ajouter les fichiers a la liste des fichiers a telecharger.
     * @param files list des fichiers de l'album
     * @return true
     */
    public boolean addFileToDownloadList(ArrayList<Map<String, Object>> files, String sessionId, int sessionType, String albumId, int elementBaseId) {

        //On enregistre les fichiers
        DownloadFileDB df = new DownloadFileDB(mContext);
        // The constructor has already opened the shared static database, so this call reopens it
        // only if it was closed.
        df.open();

        for(Map<String, Object> aFile : files) {

            //On recupere les informations utiles
            Long size = (long) 0;
            // The date starts at 0, becomes the current time when a size is present, and is then
            // overridden by date_shooting or, failing that, date_creation.
            Long dateFile = (long) 0;

            if(aFile.get("size") != null) {
                size = Long.parseLong(aFile.get("size").toString());
                dateFile = System.currentTimeMillis();
            }

            //On recupere la date du fichier
            if(aFile.get("date_shooting") != null) {
                // The date is parsed as a Double so decimal or exponent text is accepted;
                // longValue truncates it, so "1.5E9" becomes 1500000000.
                Double tmp = Double.parseDouble(aFile.get("date_shooting").toString());
                dateFile = tmp.longValue();
            } else if(aFile.get("date_creation") != null) {
                Double tmp = Double.parseDouble(aFile.get("date_creation").toString());
                dateFile = tmp.longValue();
            }

            //On enregistre le fichier
            df.addFileToDownload(
                    sessionId,
                    sessionType,
                    albumId,
                    (String) aFile.get("fileid"),
                    (String) aFile.get("filename"),
                    size,
                    Integer.parseInt(aFile.get("rotation").toString()),
                    (String) aFile.get("evletro_type"),
                    dateFile,
                    elementBaseId
            );
        }

        // DownloadFileDB.close() has an empty body, so the shared database stays open after this
        // call.
        df.close();

        return true;
    }

    /*
     * Recuperer la miniature d'une image ou d'une video
     */
    public Bitmap getThumbnail(Uri uri, String type) {
        ContentResolver cr = mContext.getContentResolver();

        String[] projection;
        if(type != null && type.equals("video")) {
            projection = new String[]{
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media._ID
            };
        } else {
            projection = new String[]{
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media._ID
            };
        }

        int fileId = 0;

        Cursor cursor = cr.query(uri, projection, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            // Column 1 is _ID in both projections. If the cursor is null or empty, fileId stays 0.
            fileId = cursor.getInt(1);
        }
        if (cursor != null) {
            cursor.close();
        }

        // A type of exactly "video" uses the video thumbnails. Any other or null type uses the
        // image thumbnails, matching the projection chosen above.
        if(type != null && type.equals("video")) {
            Bitmap thumb = MediaStore.Video.Thumbnails.getThumbnail(mContext.getContentResolver(), fileId, MediaStore.Video.Thumbnails.MINI_KIND, null);
            return thumb;
        } else {
            Bitmap thumb = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), fileId, MediaStore.Images.Thumbnails.MINI_KIND, null);
            return thumb;
        }
    }
}
