/*
 * Resolves media content URIs into file metadata, queues them in the upload database, and builds
 * and caches their thumbnails. Each incoming URI is first unwrapped from a photos-provider
 * wrapper. It is then queried through the ContentResolver for MIME type, display name, size, data
 * path and MediaStore id, plus orientation for images. getFileInfo returns this as a positional
 * array and getFileData returns it as an UploadFileObject. The add methods open an UploadFileDB,
 * write one row per readable file and close it again. Thumbnails come from MediaStore by id, are
 * written as JPEGs into a CacheManager directory, and are shown in an ImageView rotated by the
 * stored orientation.
 */
package org.evletro.library.upload;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.evletro.library.cache.CacheManager;

public class UploadFileUtils {
    /**
     * Context used for the ContentResolver, the upload database and the cache directories.
     */
    private Context mContext;
    protected static final String TAG = "UploadFileUtils";
    /**
     * Optional; when null, the batch methods run without reporting progress.
     */
    private UploadFileUtilsCallback mCallback = null;

    /**
     * Name of the CacheManager subdirectory that addThumbnailToCache writes into and
     * removeThumbnailsFromCache clears.
     */
    private static final String PATH_THUMBNAIL_CACHE = "uploadThumbnail";

    public UploadFileUtils(Context context)
    {
        this.mContext = context;
    }

    public UploadFileUtils(Context context, UploadFileUtilsCallback callback)
    {
        this.mContext = context;
        this.mCallback = callback;
    }



    /*
      Correction d'un bug sur certains gestionnaire de fichier genere une URI bullshit : content://com.google.android.apps.photos.contentprovider/0/1/content%3A%2F%2Fmedia%2Fexternal%2Fvideo%2Fmedia%2F140/ACTUAL
      KILL BULLSHIT URI
   */
    private static Uri unwrapPhotosProviderUri(Uri file)
    {
        // Only URIs from the photos content provider are rewritten; any other URI comes back
        // unchanged.
        Uri fileReturn = file;
        // When the URI ends in /ACTUAL, the percent-encoded inner URI is the segment just before
        // it. Splitting on "/" also yields an empty segment after "content:", so a wrapper whose
        // path is 0/1/<encoded>/ACTUAL splits into seven parts and index 5 is decoded and parsed.
        if (file.toString().startsWith("content://") && file.getAuthority().equals("com.google.android.apps.photos.contentprovider") && file.toString().endsWith("/ACTUAL"))
        {
            String[] splited = file.toString().split("/");
            if (splited.length > 3)
                fileReturn = Uri.parse(URLDecoder.decode(splited[splited.length - 2]));
        }
        else if (file.toString().startsWith("content://") && file.getAuthority().equals("com.google.android.apps.photos.contentprovider") && file.toString().indexOf("/ACTUAL") > file.toString().indexOf("com.google.android.apps.photos.contentprovider"))
        {
            // Here /ACTUAL occurs after the authority but not at the end; the segment third from
            // the end is taken, which is the encoded URI when exactly one segment follows ACTUAL.
            String[] splited = file.toString().split("/");
            if (splited.length > 3)
                fileReturn = Uri.parse(URLDecoder.decode(splited[splited.length - 3]));
        }

        return fileReturn;
    }

    /**
     * Performs the same rewriting as the one-argument form; every caller in this class uses this
     * overload.
     */
    private static Uri unwrapPhotosProviderUri(Context context, Uri file)
    {
        Uri fileReturn = file;
        if (file.toString().startsWith("content://") && file.getAuthority().equals("com.google.android.apps.photos.contentprovider") && file.toString().endsWith("/ACTUAL"))
        {
            String[] splited = file.toString().split("/");
            if (splited.length > 3)
                fileReturn = Uri.parse(URLDecoder.decode(splited[splited.length - 2]));
        }
        else if (file.toString().startsWith("content://") && file.getAuthority().equals("com.google.android.apps.photos.contentprovider") && file.toString().indexOf("/ACTUAL") > file.toString().indexOf("com.google.android.apps.photos.contentprovider"))
        {
            String[] splited = file.toString().split("/");
            if (splited.length > 3)
                fileReturn = Uri.parse(URLDecoder.decode(splited[splited.length - 3]));
        }

        return fileReturn;
    }

    public void clearCacheThumbnail()
    {
        // listFiles is not recursive, so only top-level entries of getCacheDir whose names begin
        // with thumbnail_ are deleted.
        File dirCache = mContext.getCacheDir();
        File[] files = dirCache.listFiles();
        for (int i=0; i < files.length; i++)
        {
            if (files[i].getAbsolutePath().contains(dirCache.getAbsolutePath() + "/thumbnail_"))
                files[i].delete();
        }
    }

    public boolean addFileToUploadList(Uri file, String pToken, int pSessionType, String pAlbumId, String pAlbumName, String pDescription, int pGroupId)
    {
        // The database is opened before metadata is read, so the early-return path must close it
        // as well.
        UploadFileDB db = new UploadFileDB(mContext);
        db.open();
        // The unwrapped URI is what gets stored, so the queued row points at the underlying media
        // item rather than the wrapper.
        file = unwrapPhotosProviderUri(mContext, file);
        Object[] fileData = this.getFileInfo(file);
        if (fileData == null)
        {
            db.close();
            return false;
        }
        if (pDescription == null)
            pDescription = "";
        // Indices follow getFileInfo's layout: 5 real path, 0 name, 1 size, 2 orientation, 3 type,
        // 4 MediaStore id. The Long and Integer casts match the boxing done there.
        db.addFileToUpload(pToken, pSessionType, pAlbumId, pAlbumName, file.toString(), (String) fileData[5], pDescription, (String) fileData[0], (Long) fileData[1], (Integer) fileData[2], (String ) fileData[3], (Long) fileData[4], pGroupId);
        db.close();
        return true;
    }

    public boolean addFileToUploadList(UploadFileObject file, String pSessionId, int pSessionType, String pAlbumId, String pAlbumName, String pDescription, int pGroupId)
    {
        // Reads fields by the map keys that getFileData writes; unlike the Uri overload, a null
        // description is passed through as is.
        HashMap<String, Object> map = file.getHashMap();
        UploadFileDB db = new UploadFileDB(mContext);
        db.open();
        db.addFileToUpload(pSessionId, pSessionType, pAlbumId, pAlbumName, (String) map.get("file"), (String) map.get("filePath"),pDescription, (String) map.get("fileName"),(Long) map.get("size"), (Integer) map.get("orientation"),(String) map.get("type"), (Long) map.get("mediastoreid"), pGroupId);
        db.close();
        return true;
    }

    public boolean addFileToUploadList(UploadFileObject file)
    {
        UploadFileDB db = new UploadFileDB(mContext);
        db.open();
        // Stores the object unchanged, including whatever session, album and group it already
        // carries.
        db.addFileToUpload(file);
        db.close();
        return true;
    }

    public boolean addFileToUploadList(ArrayList<Uri> file, String pToken, int pSessionType, String pAlbumId, String pAlbumName, int pGroupId)
    {
        UploadFileDB db = new UploadFileDB(mContext);
        db.open();
        // Files whose metadata cannot be read are skipped silently. The method returns true even
        // if no file was added, and each row gets an empty description.
        for(Uri uri:file)
        {
            uri = unwrapPhotosProviderUri(mContext, uri);
            Object[] fileData = this.getFileInfo(uri);
            if (fileData == null)
                continue;
            db.addFileToUpload(pToken,pSessionType, pAlbumId, pAlbumName, uri.toString(), (String) fileData[5], "", (String) fileData[0], (Long) fileData[1], (Integer) fileData[2], (String ) fileData[3], (Long) fileData[4], pGroupId);
        }
        db.close();
        return true;
    }

    public boolean addFilesToUploadList(ArrayList<UploadFileObject> file, String pToken, int pSessionType, String pAlbumId, String pAlbumName, int pGroupId)
    {
        UploadFileDB db = new UploadFileDB(mContext);
        db.open();
        int position = 0;
        int max = file.size();
        // Progress starts at (0, max) and then fires once per stored file, so an empty list yields
        // a single (0, 0) call.
        if (mCallback != null)
            mCallback.addFilesToUploadListProgress(0, max);
        for(UploadFileObject fileObject:file)
        {
            // The caller's objects are modified in place, overwriting any session, album and group
            // values they held.
            fileObject.set_sessionid(pToken);
            fileObject.set_sessionType(pSessionType);
            fileObject.set_albumid(pAlbumId);
            fileObject.set_albumName(pAlbumName);
            fileObject.set_groupid(pGroupId);
            db.addFileToUpload(fileObject);
            position ++;
            if (mCallback != null)
                mCallback.addFilesToUploadListProgress(position, max);
        }
        db.close();
        return true;
    }

    public Boolean checkCompatibility(Uri file)
    {
        // A file counts as compatible when the provider returns a row with a display name and the
        // query does not throw SecurityException.
        if (this.getFileInfo(file) == null)
            return false;
        else
            return true;

    }

    public ArrayList<Uri> checkCompatibility(ArrayList<Uri> files)
    {
        int max = files.size();
        ArrayList<Uri> arrayUri = new ArrayList<Uri>();
        // Keeps the input order; each check runs one provider query per file, or two for images.
        for (int i = 0; i < max; i++)
        {
            Boolean test = this.checkCompatibility(files.get(i));
            if (test)
                arrayUri.add(files.get(i));
        }
        return arrayUri;
    }

    public ArrayList<UploadFileObject> getFileUploadArray(ArrayList<Uri> file, Boolean cache)
    {
        int max = file.size();
        ArrayList<UploadFileObject> arrayFile = new ArrayList<UploadFileObject>();

        int position = 0;
        // Progress is reported for every input, including files that getFileData drops. With three
        // URIs of which one is unreadable, the callback sees (0,3) through (3,3) while two objects
        // are returned.
        int max2 = file.size();
        if (mCallback != null)
            mCallback.getFileUploadArrayProgress(0, max2);
        for (int i = 0; i < max; i++)
        {
            UploadFileObject fileObject = this.getFileData(file.get(i), cache);
            if (fileObject != null)
                arrayFile.add(fileObject);
            position++;
            if (mCallback != null)
                mCallback.getFileUploadArrayProgress(position, max2);
        }
        return arrayFile;
    }

    /*
        array[0] file name
        array[1] file size
        array[2] file orientation
        array[3] file type
        array[4] MediaStore id
        array[5] file real path
        array[6] file URI
     */
    public Object[] getFileInfo(Uri file)
    {
        // Unwrapping here lets checkCompatibility and the other callers pass raw picker URIs.
        file = unwrapPhotosProviderUri(mContext, file);
        int orientation = 0;
        String type = "";
        String name = null;
        long tailleFile = 0;
        long idMediaStore = 0;
        String pathFile = null;

        // MIME type, display name, size, data path and _ID are read back by position 0 to 4 in
        // this order.
        String[] columnsToSelect = {MediaStore.Video.Media.MIME_TYPE, OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns._ID };
        ContentResolver cr = mContext.getContentResolver();
        Object[] retour = null;
        try {
            Cursor cursor = cr.query(file, columnsToSelect, null, null, null);
            if (cursor != null)
            {
                if ( cursor.moveToFirst() )
                {
                    // The type is decided by substring, with video checked first: image/jpeg gives
                    // image, video/mp4 gives video, and any other or null MIME type leaves type
                    // empty.
                    String mimetype = cursor.isNull(0) ? "" : cursor.getString(0);
                    if (mimetype.indexOf("video") >= 0)
                        type = "video";
                    else if (mimetype.indexOf("image") >= 0)
                        type = "image";
                    name = cursor.getString(1);
                    tailleFile = cursor.getLong(2);
                    pathFile = cursor.getString(3);
                    idMediaStore = cursor.getLong(4);
                }
                cursor.close();
            }
            // Orientation is queried separately and only for images; videos and unknown types keep
            // 0.
            if (type.equals("image"))
            {
                String[] columnsToSelect2 = {MediaStore.Images.Media.ORIENTATION };
                Cursor cursor2 = this.mContext.getContentResolver().query(file, columnsToSelect2, null, null, null);
                if (cursor2 != null)
                {
                    if (cursor2.moveToFirst())
                    {
                        orientation = cursor2.getInt(0);
                    }
                    else
                        orientation = 0;
                    cursor2.close();
                }
                else
                    orientation = 0;
            }
            else
                orientation = 0;
            // A missing row or a null display name leaves retour null, which the callers treat as
            // an unsupported file.
            if (name != null)
            {
                retour = new Object[7];
                retour[0] = name;
                retour[1] = tailleFile;
                retour[2] = orientation;
                retour[3] = type;
                retour[4] = idMediaStore;
                retour[5] = pathFile;
                retour[6] = file.toString();
            }

        } catch(SecurityException e) {
            // Only SecurityException is caught, so a missing permission yields null while other
            // provider exceptions reach the caller.
            e.printStackTrace();
        }
        return retour;
    }

    public UploadFileObject getFileData(Uri file, Boolean cache)
    {
        // Runs the same queries and type rules as getFileInfo, but packs the result into the map
        // that UploadFileObject is built from.
        file = unwrapPhotosProviderUri(mContext, file);
        UploadFileObject retourObject = null;
        HashMap<String, Object> map = new HashMap<String, Object>();
        int orientation = 0;
        String type = "";
        String name = null;
        long tailleFile = 0;
        String pathFile = null;
        long idMediaStore = 0;

        String[] columnsToSelect = {MediaStore.Video.Media.MIME_TYPE, OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns._ID };
        ContentResolver cr = mContext.getContentResolver();
        try {
            Cursor cursor = cr.query(file, columnsToSelect, null, null, null);
            if (cursor != null)
            {
                if ( cursor.moveToFirst() )
                {
                    String mimetype = cursor.isNull(0) ? "" : cursor.getString(0);
                    if (mimetype.indexOf("video") >= 0)
                        type = "video";
                    else if (mimetype.indexOf("image") >= 0)
                        type = "image";
                    name = cursor.getString(1);
                    tailleFile = cursor.getLong(2);
                    pathFile = cursor.getString(3);
                    idMediaStore = cursor.getLong(4);
                }
                cursor.close();
            }
            if (type.equals("image"))
            {
                String[] columnsToSelect2 = {MediaStore.Images.Media.ORIENTATION };
                Cursor cursor2 = this.mContext.getContentResolver().query(file, columnsToSelect2, null, null, null);
                if (cursor2 != null)
                {
                    if (cursor2.moveToFirst())
                        orientation = cursor2.getInt(0);
                    cursor2.close();
                }
            }
            if (name != null)
            {
                map.put("file", file.toString());
                map.put("fileName", name);
                map.put("size", tailleFile);
                map.put("orientation", orientation);
                map.put("type", type);
                map.put("mediastoreid",idMediaStore);
                map.put("filePath", pathFile);
                retourObject = new UploadFileObject(map);
                // With cache set, a JPEG thumbnail is generated immediately and its path recorded.
                // If generation fails, the thumbnail path stays unset but the object is still
                // returned.
                if (cache)
                {
                    Uri cacheImage = addThumbnailToCache(mContext, retourObject);
                    if (cacheImage != null)
                        retourObject.set_thumbnailPath(cacheImage.toString());
                }

            }
        } catch(SecurityException e) {
            e.printStackTrace();
        }
        return retourObject;
    }

    public Bitmap getThumbnail(Uri file, String type)
    {
        Bitmap bmp = null;
        try
        {
            ContentResolver cr = mContext.getContentResolver();
            String[] columnsToSelect = null;
            if (type != null && type.equals("video"))
                columnsToSelect = new String[] { MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns._ID };
            else
                columnsToSelect = new String[] { MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns._ID };

            // The id stays 0 when the query returns no row, and the MediaStore lookup then runs
            // with id 0.
            int idMedia = 0;
            Cursor cursor = cr.query(file, columnsToSelect, null, null, null);
            if( (cursor != null) && (cursor.moveToFirst()) )
            {
                // Index 1 is the _ID column in the selection above.
                idMedia = cursor.getInt(1);
            }
            if (cursor != null)
                cursor.close();

            if (type!= null && type.equals("video"))
                bmp = MediaStore.Video.Thumbnails.getThumbnail(this.mContext.getContentResolver(), idMedia, MediaStore.Images.Thumbnails.MINI_KIND, (BitmapFactory.Options) null);
            else
                bmp = MediaStore.Images.Thumbnails.getThumbnail(this.mContext.getContentResolver(), idMedia, MediaStore.Images.Thumbnails.MINI_KIND, (BitmapFactory.Options) null);
        }
        catch (Exception e) {
            // Any exception during the query or the thumbnail lookup is swallowed, and the method
            // returns null.
            e.printStackTrace();
        }
        return bmp;
    }

    public Bitmap getThumbnail(long file, String type)
    {
        Bitmap thumbnail;
        // A null or non-video type falls back to the image thumbnail table; unlike the Uri
        // overload, exceptions here are not caught.
        if(type!= null && type.equals("video"))
            thumbnail = MediaStore.Video.Thumbnails.getThumbnail(this.mContext.getContentResolver(), file, MediaStore.Images.Thumbnails.MINI_KIND, (BitmapFactory.Options) null);
        else
            thumbnail = MediaStore.Images.Thumbnails.getThumbnail(this.mContext.getContentResolver(), file, MediaStore.Images.Thumbnails.MINI_KIND, (BitmapFactory.Options) null);
        return thumbnail;
    }

    public static void setMiniature(Context context, Uri uri, ImageView imageView)
    {
        UploadFileUtils uploadFileUtils = new UploadFileUtils(context);
        // If there is no metadata or no thumbnail, the ImageView is left unchanged.
        Object[] fileData = uploadFileUtils.getFileInfo(unwrapPhotosProviderUri(context, uri));
        Bitmap thumbnail = null;
        if (fileData != null)
        {
            // fileData[4] is the MediaStore id and fileData[3] the type string.
            thumbnail = uploadFileUtils.getThumbnail(((Long) fileData[4]), (String) fileData[3]);
            if (thumbnail != null)
            {
                // Any positive orientation, 90, 180 or 270, rotates by that many degrees.
                if ((Integer) fileData[2] > 0)
                {
                    Matrix matrix = new Matrix();
                    matrix.postRotate((Integer) fileData[2]);
                    // The filter flag smooths the rotated copy; rotating by 90 or 270 swaps width
                    // and height.
                    Bitmap rotatedBitmap = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, true);
                    imageView.setImageBitmap(rotatedBitmap);
                }
                else
                    imageView.setImageBitmap(thumbnail);
            }
        }
    }

    public static void setMiniature(Context context, UploadFileObject fileObject, ImageView imageView)
    {
        // Only an already cached thumbnail is shown; this overload never creates one, so without a
        // cached file the ImageView keeps its current image.
        Uri cacheUri = getThumbnailFromCache(context, fileObject);
        if (cacheUri != null)
        {
            // The cache Uri holds a plain file path, so its string form is turned back into a
            // File.
            File cacheImage = new File(cacheUri.toString());
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap thumbnail = BitmapFactory.decodeFile(cacheImage.getAbsolutePath(), options);
            if (thumbnail != null)
            {
                if (fileObject.get_orientation() > 0)
                {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(fileObject.get_orientation());
                    Bitmap rotatedBitmap = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, true);
                    imageView.setImageBitmap(rotatedBitmap);
                }
                else
                    imageView.setImageBitmap(thumbnail);
            }
        }
    }

    public static Uri addThumbnailToCache(Context context, UploadFileObject fileObject)
    {
        Uri retour = null;
        // A null or empty display name produces no thumbnail, because the name becomes the cache
        // file name.
        if (fileObject.get_fileName() != null && !fileObject.get_fileName().equals(""))
        {
            UploadFileUtils uploadFileUtils = new UploadFileUtils(context);
            // The MediaStore id lookup is tried first; the Uri lookup is a fallback that queries
            // the provider for the id again.
            Bitmap bmp = uploadFileUtils.getThumbnail(fileObject.get_mediastoreid(), fileObject.get_type());
            if (bmp == null)
                bmp = uploadFileUtils.getThumbnail(fileObject.get_file(), fileObject.get_type());
            if (bmp != null)
            {
                CacheManager cacheManager = new CacheManager(context);
                File thumbnailUri = cacheManager.getDirectory(PATH_THUMBNAIL_CACHE);
                // Files that share a display name map to the same cache file, so the later one
                // overwrites the earlier thumbnail.
                File cacheImage = new File(thumbnailUri + "/" + fileObject.get_fileName());
                FileOutputStream cacheImageFileOutputStream = null;
                try
                {
                    // A name such as ../x resolves outside the thumbnail directory and is rejected
                    // before any stream is opened, which leaves the return value null.
                    if (!isInsideDirectory(thumbnailUri, cacheImage))
                        throw new IOException("Invalid thumbnail file name: " + fileObject.get_fileName());
                    cacheImageFileOutputStream = new FileOutputStream(cacheImage);
                    // 100 is the highest JPEG quality setting.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, cacheImageFileOutputStream);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    // The thumbnail is only returned once the stream has been closed successfully
                    if (cacheImageFileOutputStream != null)
                    {
                        try
                        {
                            cacheImageFileOutputStream.close();
                            retour = Uri.parse(cacheImage.getPath());
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return retour;
    }

    private static boolean isInsideDirectory(File directory, File file)
    {
        try
        {
            // Canonical paths resolve .. segments and symbolic links, so the comparison is made on
            // the real locations.
            String base = directory.getCanonicalPath();
            String path = file.getCanonicalPath();
            // Appending the separator stops a sibling such as uploadThumbnail2/a.jpg from matching
            // the base uploadThumbnail by prefix alone. The directory itself also fails, because
            // its path lacks the trailing separator.
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }
        catch (IOException e)
        {
            // If either path cannot be resolved, the file is treated as outside the directory.
            return false;
        }
    }

    public static Uri getThumbnailFromCache(Context context, UploadFileObject fileObject)
    {
        Uri retour = null;
        // The path recorded by getFileData is returned only if the file still exists; a deleted
        // cache file yields null.
        if (fileObject.get_thumbnailPath() != null && !fileObject.get_thumbnailPath().equals(""))
        {
            File cacheImage = new File(fileObject.get_thumbnailPath());
            if (cacheImage.exists())
                retour = Uri.parse(cacheImage.getPath());
        }
        return retour;
    }

    public static Boolean removeThumbnailFromCache(Context context, UploadFileObject fileObject)
    {
        Boolean retour = false;
        if (fileObject.get_thumbnailPath() != null && !fileObject.get_thumbnailPath().equals(""))
        {
            File cacheImage = new File(fileObject.get_thumbnailPath());
            // Returns true whenever the file existed, whatever delete reports; the object's
            // thumbnail path is not cleared.
            if (cacheImage.exists())
            {
                cacheImage.delete();
                retour = true;
            }
            else
                retour = false;
        }
        return retour;
    }

    public static void removeThumbnailsFromCache(Context context)
    {
        Boolean retour = false;
        CacheManager cacheManager = new CacheManager(context);
        // Clears the thumbnail directory through CacheManager; thumbnail paths held by existing
        // UploadFileObject instances are not updated.
        cacheManager.clear(PATH_THUMBNAIL_CACHE, true);
    }
}
