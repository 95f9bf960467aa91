/*
 * Floats a launcher-icon bubble above other apps for as long as the service exists. onCreate adds
 * an ImageView overlay window through WindowManager at offset (0,100) from the top-left corner. A
 * touch listener drags it by rewriting the shared layout params and pushing them with
 * updateViewLayout, and onDestroy removes the window.
 */
package pl.pridatro.terminal;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

// Pływajaca kropka czatu
public class Service_chat extends Service {
    private WindowManager windowManager;
    private ImageView bubbleView;
    WindowManager.LayoutParams bubbleParams;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        bubbleView = new ImageView(this);
        bubbleView.setImageResource(R.drawable.ic_launcher);
        // The window type is TYPE_APPLICATION_OVERLAY on API 26 and later and TYPE_PHONE before
        // that. FLAG_NOT_FOCUSABLE leaves key input to the windows underneath.
        bubbleParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        // TOP|LEFT gravity makes x and y offsets from the top-left corner of the screen.
        bubbleParams.gravity = Gravity.TOP | Gravity.LEFT;
        bubbleParams.x = 0;
        bubbleParams.y = 100;
        windowManager.addView(bubbleView, bubbleParams);
        bubbleView.setOnTouchListener(new View.OnTouchListener() {
            private int startX, startY;
            private float touchX, touchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The window position and the raw finger position are captured at press
                        // time. Raw coordinates are screen-based, so they stay stable while the
                        // view itself moves.
                        startX = bubbleParams.x;
                        startY = bubbleParams.y;
                        touchX = event.getRawX();
                        touchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // New position is the start position plus the finger's travel. For
                        // example, a window at (0,100) pressed at raw (50,300) and dragged to
                        // (80,340) moves to (30,140).
                        bubbleParams.x = startX + (int) (event.getRawX() - touchX);
                        bubbleParams.y = startY + (int) (event.getRawY() - touchY);
                        windowManager.updateViewLayout(bubbleView, bubbleParams);
                        return true;
                }
                // Other actions, such as cancel, are not consumed.
                return false;
            }
        });
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bubbleView != null) windowManager.removeView(bubbleView);
    }
}
