package com.galnodex.MediaSync;

import android.system.ErrnoException;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The host's part for tests: dup(2), which Robolectric's libcore lacks (ExifInterface dups the
 * descriptor of a MediaStore file), for the files that HostMediaStore opened.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class HostLinux extends ShadowLinux {

    /**
     * Only descriptors that HostMediaStore opened, or copies made here, can be duplicated. Any
     * other descriptor gets EBADF. The copy is a new read-only open of the same path and is
     * registered so that it can be duplicated in turn.
     */
    @Implementation
    protected FileDescriptor dup(FileDescriptor fd) throws ErrnoException {
        String path = HostMediaStore.sOpened.get(fd);
        if (path == null) throw new ErrnoException("dup", OsConstants.EBADF);
        try {
            FileDescriptor copy = new RandomAccessFile(path, "r").getFD();
            HostMediaStore.sOpened.put(copy, path);
            return copy;
        } catch (IOException e) {
            throw new ErrnoException("dup", OsConstants.EIO);
        }
    }
}
