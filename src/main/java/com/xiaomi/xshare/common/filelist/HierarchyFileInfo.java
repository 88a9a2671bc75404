/*
 * Disk-backed entry that wraps one File and filters a directory's children by FILE_TYPE. The
 * constructor counts visible subdirectories and matching files. getSubFileInfos later builds child
 * entries with the same filter, so the count and the list agree unless the directory changes
 * between the two scans. getParent walks upward by creating a fresh instance and stops at the
 * external storage root.
 */
package com.xiaomi.xshare.common.filelist;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class HierarchyFileInfo extends FileInfo
{
    private File mFile;
    private int mCount;
    private FILE_TYPE mFileType;

    public HierarchyFileInfo( String path, FILE_TYPE fileType )
    {
        mSubFileInfos = null;
        mCount = 0;
        mFileType = fileType;
        mFile = new File( path );

        // mFile must be set before this call, because getIsDir reads it.
        if ( getIsDir() == true )
        {
            File[] files = mFile.listFiles();

            // listFiles returns null for a path it cannot list, and that case is treated as an
            // empty folder with a count of 0.
            for ( File lFile : files != null ? files : new File[0] )
            {
                if ( lFile.isHidden()
                    || isNormal( lFile.getAbsolutePath() ) == false )
                {
                    continue;
                }

                // Subdirectories count whatever their contents or the type. Example: with IMAGE,
                // the entries a.jpg, b.txt, .hidden and sub/ give a count of 2.
                if ( lFile.isDirectory() == true )
                {
                    mCount++;
                    continue;
                }

                if ( isExpectedFile( mFileType, lFile ) )
                {
                    mCount++;
                }
            }
        }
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
        return mFile.length();
    }

    @Override
    public boolean getIsDir()
    {
        return mFile.isDirectory();
    }

    @Override
    public int getCount()
    {
        return mCount;
    }

    @Override
    public long getModifiedDate()
    {
        return mFile.lastModified();
    }

    @Override
    public FileInfo getParent()
    {
        FileInfo lFileInfo = null;

        String lFilePath = mFile.getPath();
        // The external storage root is the top of the hierarchy and reports a null parent. The
        // path is compared without regard to case.
        if ( lFilePath.equalsIgnoreCase( Environment
            .getExternalStorageDirectory().toString() ) == true )
        {
            return null;
        }

        File lParentFile = mFile.getParentFile();
        if ( lParentFile != null )
        {
            // Each call builds a new instance, which rescans the parent directory in its
            // constructor.
            lFileInfo = new HierarchyFileInfo( lParentFile.getPath(),
                mFileType );
        }
        else
        {
            lFileInfo = null;
        }

        return lFileInfo;
    }

    @Override
    public File getFile()
    {
        return mFile;
    }

    private ArrayList<FileInfo> mSubFileInfos = null;

    @Override
    public ArrayList<FileInfo> getSubFileInfos()
    {
        if ( mSubFileInfos == null )
        {
            mSubFileInfos = new ArrayList<FileInfo>();

            File[] files = mFile.listFiles();

            FileInfo lFileInfo = null;
            boolean lIsExpectedFile = false;
            for ( File lFile : files != null ? files : new File[0] )
            {
                if ( lFile.isHidden()
                    || isNormal( lFile.getAbsolutePath() ) == false )
                {
                    continue;
                }

                if ( lFile.isDirectory() == true )
                {
                    // Each child's constructor lists its own directory to compute its count, so
                    // building this list costs one scan per subdirectory but goes no deeper.
                    lFileInfo = new HierarchyFileInfo( lFile.getPath(),
                        mFileType );
                    mSubFileInfos.add( lFileInfo );

                    continue;
                }

                lIsExpectedFile = FileInfo.isExpectedFile( mFileType, lFile );
                if ( lIsExpectedFile )
                {
                    lFileInfo = new HierarchyFileInfo( lFile.getPath(),
                        mFileType );
                    mSubFileInfos.add( lFileInfo );
                }
            }
        }

        return mSubFileInfos;
    }
}
