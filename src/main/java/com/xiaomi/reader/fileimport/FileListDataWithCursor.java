/*
 * Adapts a database Cursor to the IFileListData list interface: a subclass sets mCursor and the
 * three column-name fields, and each getter moves the cursor to the requested row and reads from
 * it. getCount bounds every index check, and close releases the cursor so that a second close does
 * nothing.
 */
package com.xiaomi.reader.fileimport;

import android.content.Context;
import android.database.Cursor;
import android.text.format.Formatter;

import com.xiaomi.reader.R;
import com.xiaomi.xshare.common.filelist.IFileListData;

public abstract class FileListDataWithCursor implements IFileListData{
    protected Context mContext;
    /**
     * Must be set by a subclass before any getter or getCount runs; close sets it back to null.
     */
    protected Cursor mCursor = null;
    protected String mNameColumnName = null;
    protected String mSizeColumnName  = null;
    protected String mPathColumnName = null;
    
    public FileListDataWithCursor(Context context){
        mContext = context;
    }
    
    @Override
    public int getCount() {
        return mCursor.getCount(); 
    }

    @Override
    public String getNameAt(int i) {
        // Valid indexes run from 0 to getCount() - 1; any other index throws before the cursor
        // moves.
        if (i < 0 || i >= getCount()) {
            throw new IllegalArgumentException(String.format("invalid index i : %d  ", i));
        }        
        String name = "";
        try {
            mCursor.moveToPosition(i);
            int index = mCursor.getColumnIndexOrThrow(mNameColumnName);
            name = mCursor.getString(index);
        } catch (IllegalArgumentException e) { }      
        return name;    
    }

    @Override
    public String getDetailAt(int i) {
        if (i < 0 || i >= getCount()) {
            throw new IllegalArgumentException(String.format("invalid index i : %d  ", i));
        }        
        String detail = "";
        try {
            mCursor.moveToPosition(i);
            int index;
            index = mCursor.getColumnIndexOrThrow(mSizeColumnName);
            int size = mCursor.getInt(index);           
            index = mCursor.getColumnIndexOrThrow(mNameColumnName);
            String name = mCursor.getString(index);            
            // The extension is the text after the last dot: "novel.txt" gives pos 5 and "txt",
            // "readme" gives "", and "notes." gives "".
            int pos = name.lastIndexOf(".");
            String extension = (pos == -1)? "" : name.substring(pos + 1, name.length());
            // The R.string.file_detail format receives the extension padded with three spaces,
            // then the size as rendered by Formatter.formatFileSize.
            detail = String.format(mContext.getString(R.string.file_detail), 
                    extension + "   ", Formatter.formatFileSize(mContext, size));
        } catch (IllegalArgumentException e) { }      
        return detail;
    }

    @Override
    public String getPathAt(int i) {
        if (i < 0 || i >= getCount()) {
            throw new IllegalArgumentException(String.format("invalid index i : %d  ", i));
        }         
        String path = "";
        try {
            mCursor.moveToPosition(i);
            int index = mCursor.getColumnIndexOrThrow(mPathColumnName);
            path = mCursor.getString(index);
        } catch (IllegalArgumentException e) { }      
        return path;    
    }

    @Override
    public void close() {
        if (mCursor != null){
            mCursor.close();
            mCursor = null;
        }       
    }

    /**
     * Releases the cursor if its owner never called close.
     */
    @Override
    public void finalize() throws Throwable {
        try {
            close();
        }
        finally {
            super.finalize();
        }
    }   
}
