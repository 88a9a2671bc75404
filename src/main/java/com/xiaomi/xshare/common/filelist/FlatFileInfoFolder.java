/*
 * Synthetic folder of the flat view that collects file paths sharing one parent directory and
 * exposes them as FlatFileInfoFile children. Paths are added first through addFile, and the child
 * list is built once, on the first request.
 */
package com.xiaomi.xshare.common.filelist;

import java.io.File;
import java.util.ArrayList;

public class FlatFileInfoFolder extends FileInfo
{
    private ArrayList<String> subFilePaths;

    private File mFile = null;
    private FILE_TYPE mFileType;
    private FileInfo mParent;

    private ArrayList<FileInfo> mSubFileInfos = null;

    FlatFileInfoFolder( String path, FileInfo parent, FILE_TYPE fileType )
    {
        subFilePaths = new ArrayList<String>();
        mFileType = fileType;
        mParent = parent;

        mFile = new File( path );
    }

    public void addFile( String path )
    {
        subFilePaths.add( path );
    }

    @Override
    public ArrayList<FileInfo> getSubFileInfos()
    {
        // The list is built once and cached. Paths added by addFile afterwards raise getCount but
        // never appear here.
        if ( mSubFileInfos == null )
        {
            mSubFileInfos = new ArrayList<FileInfo>();

            for( String path : subFilePaths )
            {
                mSubFileInfos.add( new FlatFileInfoFile( path, mFileType, this ) );
            }
        }

        return mSubFileInfos;
    }

    @Override
    public String getFileName()
    {
        return mFile.getName();
    }

    @Override
    public String getFilePath()
    {
        return mFile.getPath();
    }

    @Override
    public long getFileSize()
    {
        // Reports 0 rather than a sum over the children.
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
        // Counts every added path, duplicates included.
        return subFilePaths.size();
    }

    @Override
    public long getModifiedDate()
    {
        return mFile.lastModified();
    }

    @Override
    public FileInfo getParent()
    {
        return mParent;
    }

    @Override
    public File getFile()
    {
        return mFile;
    }
}
