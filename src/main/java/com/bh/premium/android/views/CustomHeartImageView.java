/*
 * Blinks a heart icon at a beats-per-minute rate. setBeatRate replaces the Timer, whose task runs
 * on a background thread and posts beat to myHandler's thread. beat shows the on icon and reverts
 * to off 100 ms later. The timer is cancelled on each rate change and on detach.
 */
package com.bh.premium.android.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bh.premium.android.R;

import java.util.Timer;
import java.util.TimerTask;

public class CustomHeartImageView extends ImageView {
    private Handler myHandler = new Handler();
    private Timer timer = new Timer(false);
    final Runnable myRunnable = new Runnable() {
        public void run() {
            beat();
        }
    };

    int heartOnRes = R.drawable.ic_hr_on;
    int heartOffRes = R.drawable.ic_hr_off;

    public CustomHeartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setImageDrawable(getResources().getDrawable(heartOffRes));
    }

    private void beat () {

        setImageDrawable(getResources().getDrawable(heartOnRes));
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                setImageDrawable(getResources().getDrawable(heartOffRes));
            }
        }, 100);
    }

    public void setBeatRate (float beatRate) {
        // A cancelled Timer cannot be rescheduled, so a fresh one is created. A rate of zero or
        // below leaves the heart stopped.
        timer.cancel();
        if (beatRate > 0) {
            timer = new Timer(false);
            // The period is 60000 ms divided by the rate: 75 bpm gives 800 ms. The first beat
            // fires at once.
            timer.schedule( new timerTask(), 0, Math.round(1000f * 60f / beatRate) );
        }
    }

    /**
     * Off the screen the heart stops beating, and its timer thread ends; the ride screen's refresh
     * calls setBeatRate again while it is shown.
     */
    @Override
    protected void onDetachedFromWindow() {
        timer.cancel();
        super.onDetachedFromWindow();
    }

    public class timerTask extends TimerTask {

        @Override
        public void run() {
            myHandler.post(myRunnable);
        }
    }
}
