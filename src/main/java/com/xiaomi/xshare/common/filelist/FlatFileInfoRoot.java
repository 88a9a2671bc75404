/*
 * Builds a flat, two-level view from an IFileListData: each path is grouped under its parent
 * directory into one FlatFileInfoFolder, and the root holds those folders. All grouping happens in
 * the constructor, and getSubFileInfos only copies the folders into a list that it caches.
 */
package com.xiaomi.xshare.common.filelist;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FlatFileInfoRoot extends FileInfo
{
    private HashMap<String, FlatFileInfoFolder> mSubFileInfos;
    private ArrayList<FileInfo> mSubFileInfoList;

    public FlatFileInfoRoot( IFileListData fileListData, FILE_TYPE fileType,
        Context context )
    {
        mSubFileInfos = new HashMap<String, FlatFileInfoFolder>();
        mSubFileInfoList = null;

        // Example: /a/x.jpg, /a/y.jpg and /b/z.jpg give two folders, /a holding two files and /b
        // holding one.
        for ( int lIndex = 0; lIndex < fileListData.getCount(); lIndex++ )
        {
            String path = fileListData.getPathAt( lIndex );
            File file = new File( path );

            String dir = file.getParent();
            // A bare name with no directory part has no parent and is dropped.
            if ( dir == null || dir.length() == 0 )
            {
                continue;
            }

            if ( mSubFileInfos.containsKey( dir ) == false )
            {
                FlatFileInfoFolder f = new FlatFileInfoFolder( dir, this,
                    fileType );
                f.addFile( path );

                mSubFileInfos.put( dir, f );
            }
            else
            {
                mSubFileInfos.get( dir ).addFile( path );
            }
        }
    }

    @Override
    public ArrayList<FileInfo> getSubFileInfos()
    {
        if ( mSubFileInfoList == null )
        {
            mSubFileInfoList = new ArrayList<FileInfo>();

            // HashMap iteration order is unspecified, so the folder order need not follow the
            // source order.
            for ( FlatFileInfoFolder f : mSubFileInfos.values() )
            {
                mSubFileInfoList.add( f );
            }
        }

        return mSubFileInfoList;
    }

    @Override
    public String getFileName()
    {
        // The root has no file of its own, so its name and path are the fixed string "." and
        // getFile returns null.
        return ".";
    }

    @Override
    public String getFilePath()
    {
        return ".";
    }

    @Override
    public long getFileSize()
    {
        return 0;
    }

    @Override
    public boolean getIsDir()
    {
        return true;
    }

    @Override
    public int getCount()
    {
        return mSubFileInfos.size();
    }

    @Override
    public long getModifiedDate()
    {
        return 0;
    }

    @Override
    public FileInfo getParent()
    {
        return null;
    }

    @Override
    public File getFile()
    {
        return null;
    }

}
