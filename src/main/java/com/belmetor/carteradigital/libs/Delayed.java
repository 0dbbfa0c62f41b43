/*
 * Runs a callback once after a delay on the Looper of the calling thread. The static path keeps
 * one pending task for the whole class: each startTask first calls stopTask, so a new request
 * replaces any earlier one. startTaskUnstoppable posts on its own Handler, which stopTask cannot
 * reach.
 */
package com.belmetor.carteradigital.libs;

import android.os.Handler;

import com.belmetor.carteradigital.Home;

public class Delayed {
    private static Handler handler;
    private static Runnable runnable;


    public interface IThreadTask {
        void doTask();
    }

    private static IThreadTask iThreadTask;
    public static void startTask(IThreadTask iThreadTask) {
        startTask(iThreadTask, 100);
    }

    /**
     * The Runnable reads the static task when it runs, so it executes whichever task is current
     * when the delay ends.
     */
    public static void startTask(IThreadTask iThreadTask, long time) {
        stopTask();
        Delayed.iThreadTask = iThreadTask;
        handler = new android.os.Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                if (Delayed.iThreadTask != null) Delayed.iThreadTask.doTask();
            }
        };
        if (handler == null) return;
        handler.postDelayed(runnable, time);
    }

    private IThreadTask iThreadTaskUnstoppable;
    public void startTaskUnstoppable(IThreadTask iThreadTask, long time) {
        iThreadTaskUnstoppable = iThreadTask;
        android.os.Handler h = new android.os.Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                if (iThreadTask != null) iThreadTask.doTask();
            }
        }, time);
    }

    /**
     * Before any task has been scheduled, handler is null; the exception that follows is caught
     * and is logged only in debug mode.
     */
    public static void stopTask() {
        if(Home.debug) Home.Log("Delayed stopTask");
        try {
            handler.removeCallbacks(runnable);
            handler.removeCallbacksAndMessages(null);
            handler = null;
            runnable = null;
        } catch (Exception e) {
            if(Home.debug) Home.Log("Error Delayed:" + e.toString());
        }

    }
}
