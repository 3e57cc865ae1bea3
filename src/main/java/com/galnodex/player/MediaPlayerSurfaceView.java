/*
 * Plays a video URL or file descriptor through MediaPlayer onto this view's texture and relays
 * player events to one VideoViewListener. Play reads rotation and size metadata on a new worker
 * thread, then OpenVideo builds a player on a Surface over the texture and prepares it
 * asynchronously; if the texture is not ready, the open is deferred until
 * onSurfaceTextureAvailable. Once prepared, playback starts by itself. Calls such as Pause, SeekTo
 * and GetDuration do nothing or return zero while no player exists, and Stop releases the player.
 * Fields are shared between the worker thread and the player and view callbacks without locks.
 */
package com.galnodex.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.FileDescriptor;
import java.util.HashMap;

public class MediaPlayerSurfaceView extends TextureView implements TextureView.SurfaceTextureListener {
    private VideoViewListener mVideoViewListener;
    private MediaPlayer mMediaPlayer;
    private String mstrUrl;
    private FileDescriptor mFileDescriptor;
    private SurfaceTexture mSurfaceTexture;

    /**
     * Dimensions as displayed: GetRotation swaps the stored width and height for 90 and 270 degree
     * rotations.
     */
    private int miVideoWidth, miVideoHeight;
    /**
     * A value of -1 means no rotation is known yet; Play returns without opening the video while
     * this is negative.
     */
    private int miVideoRotation;
    private int miViewWidth, miViewHeight;
    /**
     * mbNeedPlay records an OpenVideo call that waited for the texture; mbFinish starts true and
     * is cleared when a video is opened.
     */
    private boolean mbNeedPlay, mbFinish;
    /**
     * Set once the player is prepared; buffering updates that arrive before that are dropped.
     */
    boolean mbPrepared;

    Surface mSurface;

    public interface VideoViewListener {
        void OnVideoViewPrepare();
        void OnVideoViewComplete();
        void OnVideoViewError();
        void OnVideoViewBufferPercentUpdate(int iPercent);
    }

    public MediaPlayerSurfaceView(Context context) {
        super(context);
        Init(context);
    }

    public MediaPlayerSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    public MediaPlayerSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Init(context);
    }

    public MediaPlayerSurfaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        Init(context);
    }

    private void Init(Context context) {
        miViewWidth = 0;
        miViewHeight = 0;
        mMediaPlayer = null;
        mVideoViewListener = null;
        mstrUrl = null;
        mFileDescriptor = null;
        mSurfaceTexture = null;
        miVideoRotation = -1;
        miVideoWidth = 0;
        miVideoHeight = 0;
        mbNeedPlay = false;
        mbFinish = true;

        // 获得焦点
        setFocusable(true);
        //获得焦点
        setFocusableInTouchMode(true);
        // 请求获得焦点
        requestFocus();

        // The texture lifecycle callbacks below drive deferred opening and texture reuse.
        setSurfaceTextureListener(this);
    }

    public void SetListener(VideoViewListener listener) {
        mVideoViewListener = listener;
    }

    /**
     * Metadata is read on a new thread so the caller does not wait on it; a URL source may need
     * network access.
     */
    public void Play(String strUrl) {
        mFileDescriptor = null;
        mstrUrl = strUrl;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Metadata is read only while no width is known, so a later Play reuses the
                // rotation and size from the first source.
                if (miVideoWidth == 0) {
                    GetRotation(mstrUrl);
                }
                // Missing rotation metadata or a failed read leaves the rotation negative, and
                // playback is abandoned here.
                if (miVideoRotation < 0) {
                    return;
                }
                OpenVideo();
            }
        }).start();
    }

    /**
     * Same flow as the URL overload, with the descriptor as the source; mstrUrl is cleared so that
     * OpenVideo picks the descriptor.
     */
    public void Play(FileDescriptor fileDescriptor) {
        mstrUrl = null;
        mFileDescriptor = fileDescriptor;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (miVideoWidth == 0) {
                    GetRotation(mFileDescriptor);
                }
                if (miVideoRotation < 0) {
                    return;
                }
                OpenVideo();
            }
        }).start();
    }

    /**
     * Called from Play's worker thread or, after a deferral, from onSurfaceTextureAvailable on the
     * UI thread.
     */
    void OpenVideo() {
        mbPrepared = false;
        mbFinish = false;
        try {
            if (miVideoRotation == -1) {
                GetRotation(mstrUrl);
            }
            // Defer playback until the surface texture becomes available
            if(null == getSurfaceTexture()) {
                mbNeedPlay = true;
                return;
            } else {
                mbNeedPlay = false;
            }

            // The player draws into a Surface wrapped around this view's texture.
            mMediaPlayer = new MediaPlayer();
            mSurface = new Surface(getSurfaceTexture());
            mMediaPlayer.setSurface(mSurface);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            if (null != mstrUrl) {
                mMediaPlayer.setDataSource(mstrUrl);
            } else {
                mMediaPlayer.setDataSource(mFileDescriptor);
            }
            mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
            mMediaPlayer.setOnVideoSizeChangedListener(mOnVideoSizeChangedListener);
            mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
            mMediaPlayer.setOnErrorListener(mOnErrorListener);
            mMediaPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
            // Preparation continues in the background; onPrepared then starts playback.
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the rotation in degrees, or -1 when the metadata has none or reading fails; only the
     * failure path notifies OnVideoViewError, and when called from Play that callback arrives on
     * the worker thread.
     */
    public int GetRotation(String strUrl) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(strUrl, new HashMap<String, String>());
            String strVideoRotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if (null == strVideoRotation) return -1;

            miVideoRotation = Integer.parseInt(strVideoRotation);
            // For example, a 1920 by 1080 stream tagged with 90 degrees is stored as 1080 wide and
            // 1920 high.
            if (miVideoRotation == 90 || miVideoRotation == 270) {
                miVideoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                miVideoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            } else {
                miVideoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                miVideoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            }
            return miVideoRotation;
        } catch (Exception e) {
            e.printStackTrace();
            if (null != mVideoViewListener) {
                mVideoViewListener.OnVideoViewError();
            }
        }

        return -1;
    }

    /**
     * Same as the URL overload, but reads from an open file descriptor.
     */
    public int GetRotation(FileDescriptor fileDescriptor) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(fileDescriptor);
            String strVideoRotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if (null == strVideoRotation) return -1;

            miVideoRotation = Integer.parseInt(strVideoRotation);
            if (miVideoRotation == 90 || miVideoRotation == 270) {
                miVideoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                miVideoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            } else {
                miVideoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                miVideoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            }
            return miVideoRotation;
        } catch (Exception e) {
            e.printStackTrace();
            if (null != mVideoViewListener) {
                mVideoViewListener.OnVideoViewError();
            }
        }

        return -1;
    }

    public void SetRotation(int iRotation) {
        miVideoRotation = iRotation;
    }

    /**
     * Reads metadata from the URL on first use, on the calling thread; GetHeight uses the same
     * width check.
     */
    public int GetWidth() {
        if (miVideoWidth == 0) GetRotation(mstrUrl);
        return miVideoWidth;
    }

    public int GetHeight() {
        if (miVideoWidth == 0) GetRotation(mstrUrl);
        return miVideoHeight;
    }

    public boolean IsPlaying() {
        if (null == mMediaPlayer) return false;
        return mMediaPlayer.isPlaying();
    }

    public boolean IsFinish() {
        return mbFinish;
    }

    public boolean IsPrepared() {
        return mbPrepared;
    }

    public int GetDuration() {
        if (null == mMediaPlayer) return 0;
        return mMediaPlayer.getDuration();
    }

    public void Pause() {
        if (null == mMediaPlayer) return;
        mMediaPlayer.pause();
    }

    /**
     * Resumes after Pause, or restarts after completion; the completion listener is attached again
     * first.
     */
    public void Continue() {
        if (null == mMediaPlayer) return;
        mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
        mMediaPlayer.start();
    }

    public void SeekTo(int iCur) {
        if (null == mMediaPlayer) return;
        mMediaPlayer.seekTo(iCur);
    }

    public int GetCurPosition() {
        if (null == mMediaPlayer) return 0;
        return mMediaPlayer.getCurrentPosition();
    }

    public void Stop() {
        // Marked finished before the null check, so IsFinish is true even when no player exists.
        mbFinish = true;
        if (null == mMediaPlayer) return;
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
        // After release the player is dropped, so the null checks in the other methods turn them
        // into no-ops.
        mMediaPlayer.reset();
        mMediaPlayer.release();
        mMediaPlayer = null;
    }

    /**
     * 当视频播放器准备要显示视频的编码数据时调用。
     */
    private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            // Set before start so that buffering updates are passed on from this point.
            mbPrepared = true;
            mMediaPlayer.start();
            if (null != mVideoViewListener) {
                mVideoViewListener.OnVideoViewPrepare();
            }
        }
    };

    /**
     * 在视频播放尺寸改变时调用。
     */
    private MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mediaPlayer, int w, int h) {

        }
    };

    /**
     * 在视频播放结束时调用。
     */
    private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            System.out.println("OnVideoViewComplete");
            if (null != mVideoViewListener) {
                mVideoViewListener.OnVideoViewComplete();
            }
        }
    };

    /**
     * 错误监听
     */
    private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
            System.out.println("OnVideoViewError");
            // The player is released before the listener hears of the error.
            Stop();
            if (null != mVideoViewListener) {
                mVideoViewListener.OnVideoViewError();
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        }
    };

    /**
     * 更新媒体播放器的缓冲进度
     */
    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
            if (!mbPrepared) return;

            System.out.println("~~bufferprecent:" + i);
            if (null != mVideoViewListener) {
                mVideoViewListener.OnVideoViewBufferPercentUpdate(i);
            }
        }
    };

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
        System.out.println("~~~~onSurfaceTextureAvailable");
        // Reattaches a texture kept from onSurfaceTextureDestroyed, so the view shows the same
        // texture again.
        if(null != mSurfaceTexture) this.setSurfaceTexture(mSurfaceTexture);
        // Opens a video whose OpenVideo call was deferred because the texture was not ready.
        if(mbNeedPlay) OpenVideo();
        CheckRotation(i, i1);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Keep the texture so it can be reattached when the view becomes available again
        mSurfaceTexture = surfaceTexture;
        // Returning false leaves releasing the texture to this view rather than to TextureView.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
        CheckRotation(i, i1);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    void CheckRotation(int iWidth, int iHeight) {
    }
}
