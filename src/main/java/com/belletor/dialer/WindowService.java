/*
 * Keeps one inflated call-state view that can float over other apps as a system-alert window,
 * driven by the "doWhat" string extra. onCreate inflates and sizes the view without adding it. "1"
 * only sets ifNeedAdded, "2" adds the view when that flag is set and it is not already shown, and
 * "0" removes it, so a "1" must arrive before any "2" has an effect. Dragging the view moves the
 * window through wmParams, and onDestroy removes any view still shown.
 */
package com.belletor.dialer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class WindowService extends Service {
    public WindowManager.LayoutParams wmParams;
    public WindowManager wm;
    public View view;
    public TextView mTipText;
    public Button mButtonClose;
    public float mTouchStartX;
    public float mTouchStartY;
    public float x;
    public float y;
    /**
     * isAdded mirrors whether the window manager currently holds the view; showView and removeView
     * check it so that adding and removing happen only once.
     */
    public boolean isAdded = false;// 是否已增加浮动窗口
    public boolean ifNeedAdded = false;

    public float screenWidth;
    public float screenHeight;

    public float viewX=0;
    public float viewY=0;
    public float viewWidth=480;
    public float viewHeight=240;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();
        createWindow(); // 建立DAEMON WINDOW
    }

    /*
     * 启动服务,根据doWhat更新界面
     * @see android.app.Service#onStart(android.content.Intent, int)
     */
    @SuppressWarnings("deprecation")
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        try {
            // A null intent or a missing extra raises NullPointerException, which is swallowed;
            // unrecognised values are ignored.
            String doWhat = intent.getStringExtra("doWhat");
            if (doWhat.equals("1")) {
                updateView();
            } else if (doWhat.equals("0")) {
                removeView();
            } else if (doWhat.equals("2")) {
                showView();
            }
        } catch (NullPointerException e) {
        }
    }

    public void createWindow() {
        final LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        view = inflater.inflate(R.layout.window_callstate, null);

        wm = (WindowManager) getApplicationContext().getSystemService(
                Context.WINDOW_SERVICE);
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight();

        // On a 1080-pixel-wide display, viewWidth is 1020 and viewHeight is 255; the height is
        // capped at 607.
        viewWidth = screenWidth - 60;
        viewHeight = viewWidth / 4;
        if (viewHeight > 607){
            viewHeight = 607;
        }

        wmParams = new WindowManager.LayoutParams();
        wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT; // 系统弹出窗口
        wmParams.format = PixelFormat.RGBA_8888;
        // The window never takes key focus, and touches outside its bounds pass to the windows
        // behind it.
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;//非交互窗口
        wmParams.width = (int) viewWidth;
        wmParams.height = (int) viewHeight;

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                x = event.getRawX();
                y = event.getRawY();

                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mTouchStartX = event.getX();
                    mTouchStartY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Subtracting the touch point inside the view and half the free space turns
                    // the raw point into an offset from the centred position, e.g. width 1080 and
                    // viewWidth 1020 leave 30 on each side, so rawX 530 with getX 500 gives viewX
                    // 0.
                    viewX = x - mTouchStartX - (screenWidth - viewWidth) / 2;
                    viewY = y - mTouchStartY - (screenHeight - viewHeight)
                            / 2;

                    updateViewPosition(v);
                    break;
                case MotionEvent.ACTION_UP:
                    updateViewPosition(v);
                    // The start offsets are cleared once the gesture ends; the next ACTION_DOWN
                    // sets them again.
                    mTouchStartX = mTouchStartY = 0;
                    break;
                }
                // Returning true consumes every event, so the view receives the whole gesture.
                return true;
            }
        });
    }

    public void updateViewPosition(View v) {
        wmParams.x = (int) viewX;
        wmParams.y = (int) viewY;
        // Applies the new offsets to the window holding the view.
        wm.updateViewLayout(view, wmParams);
    }

    public void showView() {
        if (isAdded == false && ifNeedAdded) {
            wm.addView(view, wmParams);
            isAdded = true;
        }
    }

    public void updateView() {
        ifNeedAdded = true;
    }

    public void removeView() {
        if (isAdded) {
            wm.removeView(view);
            isAdded = false;
        }
    }

    @Override
    public void onDestroy() {
        // Takes the overlay off the screen before the service goes away.
        removeView();
        super.onDestroy();
    }
}
