/*
 * A ContentProvider under MediaStore's authority that serves a static list of entries, each backed
 * by a temporary copy of a test resource. Add copies a resource and records its columns; for
 * videos it also registers metadata, a frame and player info with Robolectric's shadows, then
 * returns a content uri ending in the entry's id. query answers both single-item and collection
 * uris with a MatrixCursor built in the caller's projection order. openFile records each
 * descriptor's path in sOpened; Install's DataSource transform and HostLinux.dup use it to map
 * descriptors back to paths. The state is static and shared by every instance, so Install must run
 * before Add for each test.
 */
package com.galnodex.MediaSync;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.TextureView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part for tests: Android's MediaStore (authority "media") serving real files from
 * src/test/resources/media with the columns PhotoManager reads, and the media decoder's metadata
 * and frames of the videos (ShadowMediaMetadataRetriever).
 */
public class HostMediaStore extends ContentProvider {

    /**
     * One media row; id is the entry's position, counted from 1.
     */
    static class Entry {
        long id;
        File file;
        String mime;
        String bucket;
        int width, height, durationMs;
        long dateAdded;
    }

    /**
     * Static, so the provider instance that Robolectric creates sees the entries added through the
     * static methods.
     */
    static final List<Entry> sEntries = new ArrayList<>();
    /**
     * Maps each open descriptor to the path it came from, compared by identity; the synchronized
     * wrapper guards puts and gets made from different threads.
     */
    static final Map<FileDescriptor, String> sOpened = Collections.synchronizedMap(new IdentityHashMap<>());

    /** Installs the provider with no media; the media decoder knows the files that it opens. */
    public static void Install() {
        // Clearing also restarts the ids at 1.
        sEntries.clear();
        Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
        // The shadows key their metadata by path, so a descriptor this provider opened is turned
        // back into its file's path; any other descriptor becomes fd.toString().
        DataSource.setFileDescriptorTransform((fd, offset) -> sOpened.getOrDefault(fd, fd.toString()));
    }

    /** A copy of a test media file as the phone holds it; returns its MediaStore uri. */
    public static Uri Add(String resource, String bucket, int width, int height, long dateAdded, int durationMs) throws IOException {
        Entry entry = new Entry();
        // Entries are never removed, so size+1 gives ids 1, 2, 3 and so on, with no duplicates.
        entry.id = sEntries.size() + 1;
        // Each copy gets its own temporary directory, so adding the same resource twice does not
        // collide, and the file keeps its name for DISPLAY_NAME.
        entry.file = new File(Files.createTempDirectory("phone").toFile(), resource);
        try (InputStream in = HostMediaStore.class.getResourceAsStream("/media/" + resource)) {
            Files.copy(in, entry.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Any other extension gives text/plain, which MediaType maps to 0, so collection queries
        // leave those entries out.
        entry.mime = resource.endsWith(".mp4") ? "video/mp4" : resource.endsWith(".jpg") ? "image/jpeg" : "text/plain";
        entry.bucket = bucket;
        entry.width = width;
        entry.height = height;
        entry.dateAdded = dateAdded;
        entry.durationMs = durationMs;
        sEntries.add(entry);
        if (entry.mime.startsWith("video")) {
            String path = entry.file.getPath();
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_LOCATION, "+31.2304+121.4737/");
            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.BLUE);
            // The frame is placed at the middle of the video, in microseconds; for example, 4000
            // ms gives 4000*1000/2 = 2,000,000. The long literal keeps the multiplication from
            // overflowing an int.
            ShadowMediaMetadataRetriever.addFrame(path, durationMs * 1000L / 2, frame);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        }
        // Video and image uris differ in this path segment; the id at the end is what Find uses.
        String kind = entry.mime.startsWith("video") ? "video" : "images";
        return Uri.parse("content://media/external/" + kind + "/media/" + entry.id);
    }

    /**
     * Throws NullPointerException for a uri whose id has no entry.
     */
    public static File FileOf(Uri uri) {
        return Find(uri).file;
    }

    /** The window draws the view: its surface texture becomes available. */
    public static void ShowSurface(TextureView view) {
        // Calls the view's listener directly, as if the window had drawn the view; the listener
        // must already be set.
        SurfaceTexture texture = new SurfaceTexture(false);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
    }

    /**
     * Linear search on the uri's trailing id; returns null when no entry has that id.
     */
    static Entry Find(Uri uri) {
        long id = ContentUris.parseId(uri);
        for (Entry entry : sEntries) {
            if (entry.id == id) return entry;
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<Entry> rows = new ArrayList<>();
        String last = uri.getLastPathSegment();
        // A numeric last segment means a single item; anything else lists the whole collection.
        if (last.matches("\\d+")) {
            Entry entry = Find(uri);
            if (entry != null) rows.add(entry);
        } else {
            for (Entry entry : sEntries) {
                // Only the Camera bucket condition in the selection is honoured; the rest of the
                // selection text and the args are ignored.
                boolean inBucket = selection == null || !selection.contains("bucket_display_name='Camera'") || entry.bucket.equals("Camera");
                if (inBucket && MediaType(entry) != 0) rows.add(entry);
            }
            // Rows are in the order they were added, so DESC reverses that order, whatever column
            // the sort names.
            if (sortOrder != null && sortOrder.contains("DESC")) Collections.reverse(rows);
        }
        // Projection must not be null; a column that Column does not know comes back as null.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Entry entry : rows) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) row[i] = Column(entry, projection[i]);
            cursor.addRow(row);
        }
        return cursor;
    }

    static int MediaType(Entry entry) {
        if (entry.mime.startsWith("image")) return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        if (entry.mime.startsWith("video")) return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        return 0;
    }

    static Object Column(Entry entry, String column) {
        switch (column) {
            case MediaStore.MediaColumns._ID: return entry.id;
            case MediaStore.Files.FileColumns.MEDIA_TYPE: return MediaType(entry);
            case MediaStore.MediaColumns.DISPLAY_NAME: return entry.file.getName();
            case MediaStore.MediaColumns.WIDTH: return entry.width;
            case MediaStore.MediaColumns.HEIGHT: return entry.height;
            case MediaStore.MediaColumns.ORIENTATION: return 0;
            case MediaStore.MediaColumns.SIZE: return entry.file.length();
            case MediaStore.MediaColumns.DATE_ADDED: return entry.dateAdded;
            case MediaStore.MediaColumns.DURATION: return entry.durationMs;
            case MediaStore.MediaColumns.DATA: return entry.file.getPath();
            case MediaStore.MediaColumns.BUCKET_DISPLAY_NAME: return entry.bucket;
            default: return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        // Throws NullPointerException for an unknown id.
        return Find(uri).mime;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        File file = Find(uri).file;
        // The file is always opened read-only, whatever mode is asked for.
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        // Records the path so that dup and the DataSource transform can find this descriptor
        // later.
        sOpened.put(pfd.getFileDescriptor(), file.getPath());
        return pfd;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes leave the entries unchanged: insert returns null, and delete and update report 0
        // rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
