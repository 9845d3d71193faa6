/*
 * Describes where media comes from: a SourceType tag plus the one field that kind uses, built
 * through static factories because the constructor is private; MusicPlayer reads the tag to choose
 * which MediaPlayer.setDataSource overload to call.
 */
package com.cyvirix.andlibs.media2;

import android.content.Context;
import android.net.Uri;

import java.io.FileDescriptor;

public class DataSource {

    public enum SourceType {FILEDESCRIPTOR, LOCALFILE, HTTPSTREAM, URI};
    public SourceType type = null;
    public FileDescriptor fileDescriptor= null;
    public String path = null;
    public Uri uri = null;
    public Context context = null;

    private DataSource(SourceType type) {
        this.type = type;
    }

    public static DataSource fromFileDescriptor(FileDescriptor fdesc) {
        DataSource dataSource = new DataSource(SourceType.FILEDESCRIPTOR);
        dataSource.fileDescriptor = fdesc;
        return dataSource;
    }

    public static DataSource fromLocalFile(String path) {
        DataSource dataSource = new DataSource(SourceType.LOCALFILE);
        dataSource.path = path;
        return dataSource;
    }
    
    /**
     * Stores the path exactly as fromLocalFile does; only the tag differs, and MusicPlayer passes
     * both kinds to the same path-based setDataSource.
     */
    public static DataSource fromHttpStream(String path) {
        DataSource dataSource = new DataSource(SourceType.HTTPSTREAM);
        dataSource.path = path;
        return dataSource;
    }
}
