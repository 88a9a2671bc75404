/*
 * Indexed source of file entries (name, path, detail) that can be reloaded with a completion
 * callback and then closed.
 */
package com.xiaomi.xshare.common.filelist;

public interface IFileListData
{
    public interface OnReloadCompleteListener
    {
        void OnComplete();
    }

    void reload( OnReloadCompleteListener listener );

    int getCount();

    String getNameAt( int index );

    String getPathAt( int index );

    String getDetailAt( int index );

    void close();
}
