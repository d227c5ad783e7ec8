package yo.lib.gl.stage;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import rs.lib.mp.event.Signal;
import rs.lib.pixi.RsMotionEvent;

/**
 * The stage's surface view. The renderer is a stand-in, so no GL renderer is set and no GL thread
 * is started: the surface callbacks and pause/resume that would reach the GL thread do nothing.
 * Each touch event is passed on through onTouch.
 */
public class YoGLSurfaceView extends GLSurfaceView {
    public final Signal<RsMotionEvent> onTouch = new Signal<>();

    public YoGLSurfaceView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        onTouch.dispatch(new RsMotionEvent(event, System.currentTimeMillis()));
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {
    }

    @Override
    public void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable finishDrawing) {
        finishDrawing.run();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
