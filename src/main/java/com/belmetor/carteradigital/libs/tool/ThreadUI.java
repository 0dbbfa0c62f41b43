/*
 * Runs a callback with a view on a newly started background thread as soon as the object is
 * constructed. Any exception from the callback is logged through Home.Log, and the stack trace is
 * printed only when Home.debug is set.
 */
package com.belmetor.carteradigital.libs.tool;

import android.view.View;

import com.belmetor.carteradigital.Home;

public class ThreadUI {

    private View view;
    private ListernerThreadView listener;

    public interface ListernerThreadView {
        void onRun(View view);
    }
    public ThreadUI(View view, ListernerThreadView listener) {
        this.listener = listener;
        this.view = view;
        new Thread() {
            @Override
            public void run() {
                try {
                    ThreadUI.this.listener.onRun(ThreadUI.this.view);
                } catch (Exception e) {
                    Home.Log("Error: General.Thread");
                    if (Home.debug)
                        e.printStackTrace();
                }
            }
        }.start();
    }
}
