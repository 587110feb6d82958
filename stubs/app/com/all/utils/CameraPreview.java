// Replacement for a helper library no registry serves, written from its callers: runs a camera
// preview on a SurfaceHolder and hands each frame, converted from NV21 to a reduced Bitmap, to a
// callback on the UI thread.
package com.all.utils;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

public class CameraPreview implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public interface PreviewCallback {
        /** frame is scaled down to scalePercent of the preview size; orientation is the camera's, in degrees. */
        void onPreviewFrame(CameraPreview preview, Bitmap frame, int orientation, int scalePercent);

        void onError(CameraPreview preview, Exception ex);
    }

    private static final int MAX_FRAME_WIDTH = 160;

    private final Camera camera;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PreviewCallback callback;
    private SurfaceHolder holder;
    private boolean started;
    private boolean previewing;

    public CameraPreview(Camera camera) {
        this.camera = camera;
    }

    public void setPreviewCallback(PreviewCallback callback) {
        this.callback = callback;
    }

    public void start() {
        started = true;
        startPreview();
    }

    public void stop() {
        started = false;
        stopPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.holder = holder;
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopPreview();
        this.holder = null;
    }

    private void startPreview() {
        if (!started || holder == null || previewing) return;
        try {
            camera.setDisplayOrientation(cameraOrientation());
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
            previewing = true;
        } catch (Exception e) {
            reportError(e);
        }
    }

    private void stopPreview() {
        if (!previewing) return;
        previewing = false;
        try {
            camera.setPreviewCallback(null);
            camera.stopPreview();
        } catch (Exception e) {
            reportError(e);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (!previewing || callback == null || data == null) return;
        try {
            Camera.Size size = cam.getParameters().getPreviewSize();
            int step = Math.max(1, size.width / MAX_FRAME_WIDTH);
            final Bitmap frame = nv21ToBitmap(data, size.width, size.height, step);
            final int orientation = cameraOrientation();
            final int scalePercent = 100 / step;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (previewing && callback != null) {
                        callback.onPreviewFrame(CameraPreview.this, frame, orientation, scalePercent);
                    }
                }
            });
        } catch (Exception e) {
            reportError(e);
        }
    }

    private void reportError(final Exception e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onError(CameraPreview.this, e);
            }
        });
    }

    /** The mounting angle of the back camera, which Camera.open() opens. */
    private static int cameraOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) return info.orientation;
        }
        return 0;
    }

    /** Every step-th pixel of an NV21 frame (full Y plane, then interleaved V/U at half resolution). */
    private static Bitmap nv21ToBitmap(byte[] nv21, int width, int height, int step) {
        if (nv21.length < width * height * 3 / 2) {
            throw new IllegalArgumentException("short frame: " + nv21.length + " bytes for " + width + "x" + height);
        }
        int w = width / step, h = height / step;
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int sy = y * step;
            int uvRow = width * height + (sy >> 1) * width;
            for (int x = 0; x < w; x++) {
                int sx = x * step;
                int luma = Math.max(0, (nv21[sy * width + sx] & 0xFF) - 16) * 1192;
                int uv = uvRow + (sx & ~1);
                int v = (nv21[uv] & 0xFF) - 128;
                int u = (nv21[uv + 1] & 0xFF) - 128;
                int r = clamp((luma + 1634 * v) >> 10);
                int g = clamp((luma - 833 * v - 400 * u) >> 10);
                int b = clamp((luma + 2066 * u) >> 10);
                pixels[y * w + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : (c > 255 ? 255 : c);
    }
}
