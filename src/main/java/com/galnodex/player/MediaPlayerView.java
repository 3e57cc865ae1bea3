/*
 * Combines a video surface, a slider control and a cover image into one player widget. Surface
 * events go to the slider and to an optional outside listener. Play resets the slider, then starts
 * the surface. Once the surface reports it is prepared, a background timer thread polls the
 * position every 500 ms, pushes it to the slider on the UI thread and hides the slider after more
 * than five idle seconds. Stop and the error handler stop the surface, then join the timer thread.
 * The seconds value in miSliderShowTime is shared by the click handler, the timer thread and the
 * UI runnables.
 */
package com.galnodex.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.FileDescriptor;

public class MediaPlayerView extends RelativeLayout implements MediaPlayerSurfaceView.VideoViewListener, MediaPlaySliderView.MediaPlaySliderViewListener, View.OnClickListener {
	Context mContext;
	MediaPlayerSurfaceView mMediaPlayerVideoView;
	MediaPlaySliderView mMediaPlaySliderView;
	View mView;
	/**
	 * Created in OnVideoViewPrepare, and set back to null only after a join in Stop or
	 * OnVideoViewError.
	 */
	TimerThread mTimerThread;
	ImageView mCoverImageView;
	/**
	 * Optional; each callback checks it for null before calling it.
	 */
	MediaPlayerViewListener mMediaPlayerViewListener;

	public interface MediaPlayerViewListener {
		public void OnMediaPlayerComplete();
		public void OnMediaPlayerError();
	}
	
	public MediaPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init(context);
	}

	public MediaPlayerView(Context context) {
		super(context);
		Init(context);
	}

	public MediaPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		Init(context);
	}

	public MediaPlayerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		Init(context);
	}
	
	void Init(Context context){
		mContext = context;
		
		// Inflating with this as root attaches the layout's children to this view, so the
		// findViewById calls below find them.
		mView = LayoutInflater.from(context).inflate(R.layout.view_mediaplayer, this);
		mMediaPlayerVideoView = (MediaPlayerSurfaceView)mView.findViewById(R.id.video_main);
		mMediaPlayerVideoView.SetListener(this);
		// Both the player and the slider send clicks here; onClick compares ids, so only a click
		// on the player itself toggles the slider.
		setOnClickListener(this);
		
		mMediaPlaySliderView = (MediaPlaySliderView)mView.findViewById(R.id.sliderview_main);
		mMediaPlaySliderView.setOnClickListener(this);
		mMediaPlaySliderView.SetOnSliderViewClickListener(this);
		
		mCoverImageView = (ImageView)mView.findViewById(R.id.img_cover);
	}
	
	public void SetListener(MediaPlayerViewListener listener){
		mMediaPlayerViewListener = listener;
	}
	
	public ImageView GetCoverImageView(){
		return mCoverImageView;
	}
	
	public void Play(String strPath) {
		mMediaPlaySliderView.ReSet();
		mMediaPlayerVideoView.Play(strPath);
	}
	
	public MediaPlayerSurfaceView GetVideoView(){
		return mMediaPlayerVideoView;
	}
	
	public void Play(FileDescriptor fd) {
		mMediaPlaySliderView.ReSet();
		mMediaPlayerVideoView.Play(fd);
	}
	
	public void Stop(){
		try {
			mMediaPlayerVideoView.Stop();
			if(mTimerThread != null){
				// Joining waits for the timer loop to exit before the reference is dropped.
				mTimerThread.join();
				mTimerThread = null;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void SliderViewStatusChange(boolean bPause) {
		if(bPause){
			mMediaPlayerVideoView.Pause();
		}
		else{
			// A finished video is reopened through OpenVideo rather than resumed with Continue.
			if(mMediaPlayerVideoView.IsFinish()){
				mMediaPlayerVideoView.OpenVideo();
			}
			else{
				mMediaPlayerVideoView.Continue();
			}
		}
	}

	@Override
	public void SliderViewSeekTo(int iLocation) {
		mMediaPlayerVideoView.SeekTo(iLocation);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == getId()) {
			ShowSliderView(mMediaPlaySliderView.getVisibility() != VISIBLE);
		}
	}

	@Override
	public void OnVideoViewError() {
		// Stop first, as in Stop(): the timer loop only ends once the video is finished.
		mMediaPlayerVideoView.Stop();
		if(mTimerThread != null){
			try {
				mTimerThread.join();
				mTimerThread = null;
			}
			catch (Exception e){}
		}
		
		// The slider is put into its finished state before the outside listener hears of the
		// error.
		mMediaPlaySliderView.PlayFinish();
		if(mMediaPlayerViewListener != null){
			mMediaPlayerViewListener.OnMediaPlayerError();
		}
	}

	@Override
	public void OnVideoViewComplete() {
		mMediaPlaySliderView.PlayFinish();
		if(mMediaPlayerViewListener != null){
			mMediaPlayerViewListener.OnMediaPlayerComplete();
		}
	}
	
	@Override
	public void OnVideoViewBufferPercentUpdate(int iPercent) {
		mMediaPlaySliderView.SetBufferPercent(iPercent);
	}

	@Override
	public void OnVideoViewPrepare() {
		// Only a prepare that finds the total still at 0 reads the duration, and only a positive
		// duration is stored, so a later prepare can try again.
		if(mMediaPlaySliderView.GetTotal() == 0){
			int iTotal = mMediaPlayerVideoView.GetDuration();
			if(iTotal > 0){
				mMediaPlaySliderView.SetTotal(iTotal);
			}
		}
		
		//new timer thread
		mTimerThread = new TimerThread();
		mTimerThread.start();
	}
	
	/**
	 * Epoch seconds when the slider was last shown or dragged, or 0 when it should be hidden; the
	 * timer thread hides the slider once more than five seconds have passed.
	 */
	int miSliderShowTime = 0;
	void ShowSliderView(boolean bShow){
		if(bShow){
			miSliderShowTime =  (int)(System.currentTimeMillis() / 1000);
		}
		else{
			miSliderShowTime = 0;
		}
		
		((Activity)mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(miSliderShowTime > 0){
					// Visibility becomes VISIBLE only when the fade-in ends, and GONE only when
					// the fade-out ends.
					if(mMediaPlaySliderView.getVisibility() == VISIBLE){
						return ;
					}
					
					mMediaPlaySliderView.animate().alpha(1f).setDuration(300)
							.setListener(new Animator.AnimatorListener() {
								@Override
								public void onAnimationStart(Animator animation) {
								}

								@Override
								public void onAnimationEnd(Animator animation) {
									mMediaPlaySliderView.setVisibility(VISIBLE);
								}

								@Override
								public void onAnimationCancel(Animator animation) {
								}

								@Override
								public void onAnimationRepeat(Animator animation) {
								}
							});
				}
				else{
					if(mMediaPlaySliderView.getVisibility() == GONE){
						return ;
					}
					
					mMediaPlaySliderView.animate().alpha(0f).setDuration(300)
							.setListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									mMediaPlaySliderView.setVisibility(GONE);
								}
							});
				}
			}
		});
	}
	
	class TimerThread extends Thread {
		/**
		 * Last position pushed to the slider; 0 means none yet, so the first real position shows
		 * the slider and hides the cover.
		 */
		int miCurPlayTime = 0;
		@Override
		public void run() {
			super.run();
			while(!mMediaPlayerVideoView.IsFinish()) {
				try {
					sleep(500);

					if(mMediaPlayerVideoView != null){
						// While the user drags, the idle clock is refreshed and no position is
						// pushed, so the slider stays visible and the drag is not overwritten.
						if(mMediaPlaySliderView.IsSeeking()){
							miSliderShowTime = (int)(System.currentTimeMillis() / 1000);
							continue;
						}

						if(miSliderShowTime > 0){
							// Example: shown at second 100, the slider is hidden on the first poll
							// at second 106 or later, because the difference must exceed 5.
							if(System.currentTimeMillis()/1000 - miSliderShowTime > 5){
								ShowSliderView(false);
							}
						}

						final int iCur = mMediaPlayerVideoView.GetCurPosition();
						// Only positive positions that differ from the last one are posted, so a
						// paused video causes no UI work.
						if( iCur > 0 && miCurPlayTime != iCur){
							((Activity)mContext).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The cover stays until the first real position arrives, then
									// the slider is shown and the cover is removed.
									if(miCurPlayTime == 0){
										ShowSliderView(true);
										mCoverImageView.setVisibility(GONE);
									}
									mMediaPlaySliderView.SetCur(iCur);
									miCurPlayTime = iCur;
								}
							});
						}
					}
					else{
						break;
					}
				} catch (Exception e) {
					e.printStackTrace(); 
				}
			}
			System.out.println("time thread out");
		}
	}//End Of Timer Thread
}
