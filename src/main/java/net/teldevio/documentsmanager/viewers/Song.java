/*
 * A song is an FFile that also carries a playing flag, which SongsAdapter uses to swap a row's
 * duration for the now-playing icon.
 */
package net.teldevio.documentsmanager.viewers;

import android.graphics.Bitmap;

import net.teldevio.documentsmanager.filemanager.FFile;
import net.teldevio.documentsmanager.filemanager.FFileType;

public class Song extends FFile {

    private boolean isPlaying;

    public Song() {
        super();
    }
    
    public Song(Integer parent, String name, String path, boolean isDirectory,
            boolean locked, boolean protectedFile, Bitmap icon, FFileType fileType) {
        // The locked and protected flags are applied after the superclass constructor runs.
        super(parent, name, path, isDirectory, icon, "", fileType);
        setLocked(locked);
        setProtected(protectedFile);
    }

    public Song(FFile file) {
        super(file);
    }

    /**
     * getDuration is in seconds, so 245 becomes 245000 ms.
     */
    public int getDurationMilliSeconds() {
        return getDuration() * 1000;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean isPlaying) {
        this.isPlaying = isPlaying;
    }

}
