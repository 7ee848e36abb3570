/*
 * Reports elapsed milliseconds to a listener about every 10 ms while running, using a
 * self-reposting Runnable on a Handler bound to the creating thread's looper.
 */
package com.tornevan.handheldamr.utilities

import android.os.Handler
import android.os.SystemClock

class Timer
{
    private val MS_INTERVAL = 10
    private var mListener: ((Long) -> Unit)? = null
    private val mHandler = Handler()
    private var mStartTime: Long = 0
    private var mElapsedTime: Long = 0
    private var mRunnable: Runnable? = null

    fun setTickListener(listener: (Long) -> Unit)
    {
        this.mListener = listener
    }

    fun start()
    {
        mStartTime = SystemClock.elapsedRealtime()
        mElapsedTime = 0
        mRunnable = Runnable {
            // Reposting first keeps the ticks coming. The first run happens synchronously inside
            // start, with elapsed time near 0.
            mHandler.postDelayed(mRunnable, MS_INTERVAL.toLong())
            mElapsedTime = SystemClock.elapsedRealtime() - mStartTime
            mListener?.invoke(mElapsedTime)
        }
        mRunnable?.run()
    }

    fun stop(): Long
    {
        mHandler.removeCallbacks(mRunnable)
        // Returns the value computed at the last tick, not a fresh clock reading.
        return mElapsedTime
    }
}
