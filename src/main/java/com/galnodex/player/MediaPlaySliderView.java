/*
 * Play-control bar with a play/pause button, a seek bar, and elapsed and total time labels, all
 * working in milliseconds. The owner calls SetTotal once the duration is known, then feeds SetCur
 * and SetBufferPercent as playback runs; while the total is zero, SetCur and the play/pause toggle
 * do nothing. User actions flow back through MediaPlaySliderViewListener: button taps report pause
 * or resume, and drags report seek positions. The button's view tag holds the play state, and
 * mbSeek marks a drag in progress so that taps are ignored meanwhile.
 */
package com.galnodex.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class MediaPlaySliderView extends RelativeLayout implements View.OnClickListener {
    View mView;
    SeekBar mSeekBar;

    int miTotal = 0;
    int miBufferPercent = 0;
    boolean mbSeek = false;

    public interface MediaPlaySliderViewListener {
        void SliderViewStatusChange(boolean bPause);
        void SliderViewSeekTo(int iCur);
    }
    MediaPlaySliderViewListener mOnSliderViewListener;

    public MediaPlaySliderView(Context context) {
        super(context);
        Init(context);
    }

    public MediaPlaySliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    public MediaPlaySliderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Init(context);
    }

    public MediaPlaySliderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        Init(context);
    }

    private void Init(Context context) {
        mView = LayoutInflater.from(context).inflate(R.layout.view_mediaplayslider, this);

        mSeekBar = (SeekBar) mView.findViewById(R.id.seekbar);
        mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        mView.findViewById(R.id.img_playstatus).setBackgroundResource(R.drawable.btn_video_stop);
        // Starts in the playing state, matching the stop icon.
        mView.findViewById(R.id.img_playstatus).setTag(1);
    }

    /**
     * Rewinds the player through the listener, clears the label and the bar, then flips the
     * button, which reports a pause when it was showing playing.
     */
    public void PlayFinish() {
        if (null != mOnSliderViewListener) {
            mOnSliderViewListener.SliderViewSeekTo(0);
        }
        mSeekBar.setProgress(0);
        ((TextView)mView.findViewById(R.id.tv_playtime)).setText("00:00");
        ChangePlayStatus();
    }

    void ChangePlayStatus() {
        // Without a duration there is nothing to pause, so the button stays as it is.
        if (0 == miTotal) return;
        // Tag 1: playing (stop icon shown), tag 0: paused (play icon shown)
        if (1 == (int)mView.findViewById(R.id.img_playstatus).getTag()) {
            mView.findViewById(R.id.img_playstatus).setBackgroundResource(R.drawable.btn_video_play);
            mView.findViewById(R.id.img_playstatus).setTag(0);
            if (null != mOnSliderViewListener) {
                mOnSliderViewListener.SliderViewStatusChange(true);
            }
        } else {
            mView.findViewById(R.id.img_playstatus).setBackgroundResource(R.drawable.btn_video_stop);
            mView.findViewById(R.id.img_playstatus).setTag(1);
            if (null != mOnSliderViewListener) {
                mOnSliderViewListener.SliderViewStatusChange(false);
            }
        }
    }

    public int GetProgress() {
        return mSeekBar.getProgress();
    }

    public void SetOnSliderViewClickListener(MediaPlaySliderViewListener listener) {
        mOnSliderViewListener = listener;
        // Taps on the button reach onClick only after a listener has been set here.
        findViewById(R.id.img_playstatus).setOnClickListener(this);
    }

    public void ReSet() {
        mSeekBar.setProgress(0);
        mSeekBar.setSecondaryProgress(0);
        ((TextView) mView.findViewById(R.id.tv_playtime)).setText("00:00");
        ((TextView) mView.findViewById(R.id.tv_totaltime)).setText("00:00");
        mView.findViewById(R.id.img_playstatus).setBackgroundResource(R.drawable.btn_video_stop);
        mView.findViewById(R.id.img_playstatus).setTag(1);
    }

    public void SetTotal(int iTotalMs) {
        miTotal = iTotalMs;
        mSeekBar.setMax(iTotalMs);
        String strTime = SecondToTime(miTotal / 1000);
        ((TextView)findViewById(R.id.tv_totaltime)).setText(strTime);
        // A total of an hour or more is formatted with hours; for example, 3725000 ms gives
        // "01:02:05", so the elapsed label starts as "00:00:00" to match.
        if (strTime.split(":").length > 2) {
            ((TextView)findViewById(R.id.tv_playtime)).setText("00:00:00");
        } else {
            ((TextView)findViewById(R.id.tv_playtime)).setText("00:00");
        }
    }

    public int GetTotal() {
        return miTotal;
    }

    public boolean IsSeeking() {
        return mbSeek;
    }

    public void SetCur(int iCurMs) {
        // Ignored until a total is set, and for positions beyond it.
        if (miTotal <= 0) return;
        if (iCurMs > miTotal) return;

        String strTime = SecondToTime(iCurMs / 1000);
        String strTotalTime = ((TextView)findViewById(R.id.tv_totaltime)).getText().toString();
        // Keeps the total's width when the total has hours but the position is under an hour,
        // e.g. "05:12" becomes "00:05:12".
        if (strTime.length() != strTotalTime.length()) strTime = "00:" + strTime;

        ((TextView)findViewById(R.id.tv_playtime)).setText(strTime);
        // This programmatic change fires onProgressChanged with fromUser false, which returns at
        // once, so no seek is sent back.
        mSeekBar.setProgress(iCurMs);
    }

    public void SetBufferPercent(int iPercent) {
        // For example, a 200000 ms total at 45 percent gives 200000 * 45 / 100.0 = 90000 ms of
        // secondary progress.
        int iBufferMs = (int)Math.floor(miTotal * iPercent / 100.0f);
        if(miBufferPercent != iPercent) {
            miBufferPercent = iPercent;
            mSeekBar.setSecondaryProgress(iBufferMs);
        }
    }

    /**
     * Splits whole seconds into hours, minutes and seconds: 3725 gives 1 hour with 125 seconds
     * left, which is 2 minutes and 5 seconds, so "01:02:05"; 312 gives "05:12" without hours.
     */
    private String SecondToTime(int iSecond) {
        long lHours = iSecond / 3600;
        int iSecondLess = iSecond % 3600;
        long lMin = iSecondLess / 60;
        iSecondLess %= 60;
        if (0 < lHours)
            return String.format("%02d:%02d:%02d", lHours, lMin, iSecondLess);
        else
            return String.format("%02d:%02d", lMin, iSecondLess);
    }

    @Override
    public void onClick(View view) {
        // A tap during a drag is dropped so that the play state cannot change mid-seek.
        if (mbSeek) return;

        if (view.getId() == R.id.img_playstatus) {
            ChangePlayStatus();
        }
    }

    SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // Only changes made by the user on the bar cause a seek; the bar's own updates from
            // SetCur are skipped.
            if (!b) return;

            mbSeek = true;
            if (null != mOnSliderViewListener) {
                mOnSliderViewListener.SliderViewSeekTo(i);
            }
            SetCur(i);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mbSeek = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mbSeek = false;
        }
    };
}
