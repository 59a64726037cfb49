/*
 * Base view that repaints itself about twice a second. The first onDraw only starts a background
 * thread and draws nothing; every later draw goes to drawContent. That thread calls onTick off the
 * UI thread, then postInvalidate, then sleeps 500 ms, and it stops once detaching clears running.
 */
package com.selmeria.peiqiyi.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public abstract class AutoRefreshView extends View {
    private RefreshThread refreshThread;
    /**
     * volatile so that the clear made on the UI thread is seen by the refresh loop on its own
     * thread.
     */
    private volatile boolean running = true;

    public AutoRefreshView(Context context) {
        super(context);
    }

    protected abstract void drawContent(Canvas canvas);

    protected abstract void onTick();

    class RefreshThread extends Thread {
        @Override
        public void run() {
            while (running) {
                onTick();
                postInvalidate();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        running = false;
        super.onDetachedFromWindow();
    }
    @Override
    protected final void onDraw(Canvas canvas) {
        if (refreshThread == null) {
            refreshThread = new RefreshThread();
            refreshThread.start();
        } else {
            drawContent(canvas);
        }
    }
}
