/*
 * Content provider that opens device files read-only. The URI path segments are rejoined into an
 * absolute path and opened as a ParcelFileDescriptor. Query, insert, update and delete do nothing
 * and return null or 0. getType reports one static MIME type set through setFileType.
 */
package lib.smart.frame.game;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.util.List;

public class MyFileProvider extends ContentProvider
{
    public static final String AUTHORITY = "lib.smart.frame.game.fileprovider";
    public static final String TAG = "MyFileProvider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    /**
     * Static, so every instance and every URI reports the last type set.
     */
    private static String m_FileType = "image/*";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri){
    	return m_FileType;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        GameSystem.DEBUG_PRINTF(TAG, "open file [" + uri.getPath() + "]");
        
        List<String> path_list = uri.getPathSegments();
        String file_path = "";
        for( String str : path_list ){
        	if( !file_path.isEmpty() ){ file_path += "/"; }
        	file_path += str;
        }

        GameSystem.DEBUG_PRINTF(TAG, "open file [file:///" + file_path + "]");
        // File.toURI escapes spaces, percent signs and hashes in the decoded segments.
        URI path = new File("/" + file_path).toURI();
        // The mode argument is ignored, so the file is always opened read-only; a file that does
        // not exist raises FileNotFoundException from open.
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY );
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
 
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }
 
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }
    
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
    
    public static void setFileType( String type ){
    	m_FileType = type;
    }

}
