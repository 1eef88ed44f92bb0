/*
 * A countdown that reposts itself on a Handler once a second, calling onTick for each remaining
 * second and onComplite at the end. start stores the arguments, removes any pending post of this
 * runnable, and calls run at once on the caller's thread. Example: seconds = 3 calls onTick twice,
 * one second apart, then onComplite about two seconds after start.
 */
package com.fm.lib.utils;

import com.fm.libcore4all.core.interfaces.Handler;

public class DelayTickTimerRunnable implements Runnable
{
    //------------------------------------------------------------

    private int seconds;
    private Handler handler;
    /**
     * Set by start and never reset, so it stays true after completion.
     */
    private boolean started = false;
    private Runnable onTick, onComplite;

    //------------------------------------------------------------

    public int getSeconds() {
        return seconds;
    }

    public boolean getStarted()
    {
        return started;
    }

    public void start(Handler handler, int seconds, Runnable onTick, Runnable onComplite)
    {
        this.seconds = seconds;
        this.onComplite = onComplite;
        this.onTick = onTick;
        this.handler =  handler;
        started = true;

        handler.removeCallbacks(this);

        this.run();
    }

    //------------------------------------------------------------

    @Override
    public void run() {

        seconds--;

        if (seconds > 0)
        {
            try {
                // An exception from onTick is swallowed so the next post still happens; onComplite
                // is not guarded like this.
                onTick.run();
            }
            catch (Exception ex)
            {
                // ошибка тика не должна останавливать таймер
            }

            handler.postDelayed(this, 1_000);
        }
        else {
            onComplite.run();
        }

    } // end run()

    //------------------------------------------------------------

} // end class
