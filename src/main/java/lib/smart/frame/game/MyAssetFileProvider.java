/*
 * Content provider that serves files from the app's asset folder. The path of a content URI under
 * this authority is turned into an asset path and opened as an AssetFileDescriptor. Query, insert,
 * update and delete do nothing and return null or 0. getType reports one MIME type for every URI,
 * set through setFileType.
 */
package lib.smart.frame.game;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class MyAssetFileProvider extends ContentProvider
{
    public static final String AUTHORITY = "lib.smart.frame.game.assetfileprovider";
    public static final String TAG = "MyAssetFileProvider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    /**
     * Static, so a type set through setFileType applies to every provider instance and every URI
     * until it is changed again.
     */
    private static String m_FileType = "image/*";
 
    @Override
    public boolean onCreate() {
        return true;
    }
 
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
 
    @Override
    public String getType(Uri uri) {
    	return m_FileType;
    }
 
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }
 
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        GameSystem.DEBUG_PRINTF(TAG, "open Asset file [" + uri.getPath() + "]");
        
        List<String> path_list = uri.getPathSegments();
        String file_path = "";
        for( String str : path_list ){
        	if( !file_path.isEmpty() ){ file_path += "/"; }
        	file_path += str;
        }
        
        try
        {
        	// ファイルディスクリプタの取得
        	return getContext().getAssets().openFd( file_path );
        }
        catch( IOException e )
        {
        	e.printStackTrace();
        	GameSystem.DEBUG_PRINTF(TAG, "ERROR: " + e );
        	// The IOException from the asset manager is rethrown as FileNotFoundException, the
        	// only checked exception this override may declare.
        	throw new FileNotFoundException( e.getMessage() );
        }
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
