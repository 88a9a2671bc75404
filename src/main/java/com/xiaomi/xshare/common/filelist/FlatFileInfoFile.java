/*
 * Leaf entry of the flat view: it acts like HierarchyFileInfo but reports the folder that grouped
 * it as its parent.
 */
package com.xiaomi.xshare.common.filelist;

public class FlatFileInfoFile extends HierarchyFileInfo
{
    FileInfo mParent;

    public FlatFileInfoFile( String path, FILE_TYPE fileType, FileInfo parent )
    {
        super( path, fileType );

        mParent = parent;
    }

    @Override
    public FileInfo getParent()
    {
        return mParent;
    }

}
