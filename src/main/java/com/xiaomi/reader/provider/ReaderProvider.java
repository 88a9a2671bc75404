/*
 * Exposes the books, bookmarks and chapters tables of ReaderDatabaseHelper through ContentResolver
 * URIs. A static UriMatcher turns each URI into one of five codes, and each operation switches on
 * that code to pick a table. For a URI ending in a numeric id, the operation adds an _id condition
 * built from the second path segment. Writes notify observers of the affected URI, and query
 * registers its URI on the returned cursor so those notifications reach it. Chapters have only a
 * collection URI, and insert and bulkInsert accept collection URIs only.
 */
package com.xiaomi.reader.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class ReaderProvider extends ContentProvider {
    // uri matchers helper
    private static final UriMatcher sUriMatcher;
    /**
     * These are the codes that sUriMatcher.match returns. A URI matching none of the patterns
     * yields NO_MATCH, which falls to each switch's default branch and throws
     * IllegalArgumentException.
     */
    private static final int BOOK = 1;
    private static final int BOOK_ID = 2;
    private static final int BOOKMARK = 3;
    private static final int BOOKMARK_ID = 4;
    private static final int CHAPTER = 5;
    
	/**
	 * Created in onCreate, so every other method depends on onCreate having run first.
	 */
	private ReaderDatabaseHelper mOpenHelper;

  
	static {
		// initialize a uri matcher
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(ReaderColumns.AUTHORITY, "books",         BOOK);
		// "#" matches one numeric segment, so "books/7" maps to BOOK_ID while "books/abc" matches
		// nothing.
		sUriMatcher.addURI(ReaderColumns.AUTHORITY, "books/#",       BOOK_ID); 
	    sUriMatcher.addURI(ReaderColumns.AUTHORITY, "bookmarks",     BOOKMARK);
	    sUriMatcher.addURI(ReaderColumns.AUTHORITY, "bookmarks/#",   BOOKMARK_ID);
	    sUriMatcher.addURI(ReaderColumns.AUTHORITY, "chapters",  CHAPTER);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
        case BOOK:
            count = db.delete(ReaderColumns.TABLE_BOOK, where, whereArgs);
            break;
        case BOOK_ID:  
            // The path segments of "books/7" are ["books", "7"], so index 1 is the id. With where
            // "author=?" the clause becomes "_id=7 AND (author=?)", and whereArgs fill
            // placeholders only in the caller's part.
            String bookId = uri.getPathSegments().get(1);
            count = db.delete(ReaderColumns.TABLE_BOOK, ReaderColumns._ID + "=" + bookId
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
             break;
        case BOOKMARK:
            count = db.delete(ReaderColumns.TABLE_BOOKMARK, where, whereArgs);
            break;    
        case BOOKMARK_ID:  
            String noteId = uri.getPathSegments().get(1);
            count = db.delete(ReaderColumns.TABLE_BOOKMARK, ReaderColumns._ID + "=" + noteId
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
        case CHAPTER:
            count = db.delete(ReaderColumns.TABLE_CHAPTER, where, whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers of the given URI are notified even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
	}

	@Override
	public String getType(Uri uri) {
		// Collection URIs map to CONTENT_TYPE and id URIs to CONTENT_ITEM_TYPE.
		switch (sUriMatcher.match(uri)) {
	       case BOOK:
	    	   return ReaderColumns.CONTENT_TYPE;
		   case BOOK_ID:            
			   return ReaderColumns.CONTENT_ITEM_TYPE;
		   case BOOKMARK:
			   return ReaderColumns.CONTENT_TYPE;
		   case CHAPTER:
		       return ReaderColumns.CONTENT_TYPE;
		   case BOOKMARK_ID:            
			   return ReaderColumns.CONTENT_ITEM_TYPE;
		   default:
		       throw new IllegalArgumentException("Unknown URI " + uri); 
		}
   
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
        String tableName = null;
        Uri contentUri = null;
        switch (sUriMatcher.match(uri)) {
            case BOOK:
                tableName = ReaderColumns.TABLE_BOOK;
                contentUri = ReaderColumns.CONTENT_URI_BOOK;
                break;         
            case BOOKMARK:              
                tableName = ReaderColumns.TABLE_BOOKMARK;
                contentUri = ReaderColumns.CONTENT_URI_BOOKMARK;
                break;
            case CHAPTER:              
                tableName = ReaderColumns.TABLE_CHAPTER;
                contentUri = ReaderColumns.CONTENT_URI_CHAPTER;
                break;
            default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        // The caller's values are copied into a new ContentValues before insertion.
        ContentValues values = new ContentValues(initialValues);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = 0;
        
        rowId = db.insert(tableName, null, values);
        
        // SQLiteDatabase.insert returns -1 on failure. A positive id becomes the row URI, for
        // example CONTENT_URI_BOOK plus "/12", and only that URI is notified.
        if (rowId > 0) {
            Uri newUri = ContentUris.withAppendedId(contentUri, rowId);
            getContext().getContentResolver().notifyChange(newUri, null);
            return newUri;
        }
        // Callers see a failed insert as a SQLException, never as a null result.
        throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] initialValues) {
		String tableName = null;
		Uri contentUri = null;
		switch (sUriMatcher.match(uri)) {
            case BOOK:
            	tableName = ReaderColumns.TABLE_BOOK;
            	contentUri = ReaderColumns.CONTENT_URI_BOOK;
            	break;         
            case BOOKMARK:              
            	tableName = ReaderColumns.TABLE_BOOKMARK;
            	contentUri = ReaderColumns.CONTENT_URI_BOOKMARK;
            	break;
            case CHAPTER:              
                tableName = ReaderColumns.TABLE_CHAPTER;
                contentUri = ReaderColumns.CONTENT_URI_CHAPTER;
                break;
            default:
            throw new IllegalArgumentException("Unknown URI " + uri);
		}
        
        int numInserted = 0;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        
        // All rows go into one transaction, so an exception from any insert rolls back every row
        // of the batch.
        db.beginTransaction();
       

        try {
            for (int i = 0; i < initialValues.length; i++) {
                ContentValues values = new ContentValues(initialValues[i]);
                long rowId = db.insert(tableName, null, values);
                
                // A row whose insert returns -1 is skipped and not counted while the other rows
                // still commit, so the result can be smaller than initialValues.length.
                if (rowId > 0) {
                    Uri uriInsert = ContentUris.withAppendedId(contentUri, rowId);
                    getContext().getContentResolver().notifyChange(uriInsert, null);
                    ++numInserted;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        
        return numInserted;
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new ReaderDatabaseHelper(getContext());
		// Returning true reports that the provider loaded.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        
        switch (sUriMatcher.match(uri)) {
            case BOOK:          
                qb.setTables(ReaderColumns.TABLE_BOOK);
                break;
            case BOOK_ID:  
                qb.setTables(ReaderColumns.TABLE_BOOK);
                // Adds "_id=" plus the id segment to the WHERE clause, and the query builder ANDs
                // the caller's selection with it.
                qb.appendWhere(ReaderColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            case BOOKMARK:              
                qb.setTables(ReaderColumns.TABLE_BOOKMARK);
                break;
            case BOOKMARK_ID:  
                qb.setTables(ReaderColumns.TABLE_BOOKMARK);
                qb.appendWhere(ReaderColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            case CHAPTER:              
                qb.setTables(ReaderColumns.TABLE_CHAPTER);
                break;
            default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
		 // If no sort order is specified use the default
        String orderBy;
        if (TextUtils.isEmpty(sortOrder)) {
            // DEFAULT_SORT_ORDER sorts by _id descending, so the newest rows come first. SQLite
            // ignores the case of identifiers, so "_ID" names the _id column.
            orderBy = ReaderColumns.DEFAULT_SORT_ORDER;
        } else {
            orderBy = sortOrder;
        }

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        
        Cursor c = qb.query(db,	projection, selection, selectionArgs, 
        		null /* no group */, null /* no filter */, orderBy); 
        // Lets the cursor observe notifyChange calls on this URI, such as those sent by update and
        // delete.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case BOOK:
                count = db.update(ReaderColumns.TABLE_BOOK, values, where, whereArgs);
                break;
            case BOOK_ID:            
                String bookID = uri.getPathSegments().get(1);
                // Same id-and-where composition as in delete, with the values applied to every
                // matching row.
                count = db.update(ReaderColumns.TABLE_BOOK, values, ReaderColumns._ID + "=" + bookID
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;        
            case BOOKMARK:
                count = db.update(ReaderColumns.TABLE_BOOKMARK, values, where, whereArgs);
                break;
            case BOOKMARK_ID:            
                String noteID = uri.getPathSegments().get(1);
                // For "bookmarks/3" with an empty where, the clause is just "_id=3".
                count = db.update(ReaderColumns.TABLE_BOOKMARK, values, ReaderColumns._ID + "=" + noteID
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;  
            case CHAPTER:
                count = db.update(ReaderColumns.TABLE_CHAPTER, values, where, whereArgs);
                break;     
            default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
      
        // As in delete, the given URI is notified whatever count is.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
	}
}
