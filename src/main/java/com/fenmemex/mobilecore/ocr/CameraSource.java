/*
 * start() opens the back camera, derives the rotation from the display and the sensor, picks a
 * preview size from the requested view size, then installs FrameCallback and starts the preview.
 * stop() undoes this in reverse order, and release() also drops the processor and shuts the
 * executor down. The requested size and the OnCameraCreated listener are read only inside start(),
 * so they must be set before it. FrameCallback shares previewSize, rotation, facing and the
 * processing flag with the executor task, and the flag keeps at most one frame queued or in work.
 */
package com.fenmemex.mobilecore.ocr;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Back camera of the device (legacy Camera API) for the text scanner. It shows the preview on the
 * given surface and hands each NV21 preview frame to the frame processor on a background thread;
 * a frame that arrives while the previous one is still being processed is dropped.
 */
@SuppressWarnings("deprecation")
public class CameraSource {

    private static final String TAG = "CameraSource";

    private final Activity activity;
    /**
     * A single worker thread, so frames reach the processor in order and never at the same time.
     */
    private final ExecutorService processingExecutor = Executors.newSingleThreadExecutor();

    private Camera camera;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Holds 0 to 3, computed in start() before the preview size is chosen.
     */
    private int rotation;
    private Size previewSize;
    /**
     * Zero or less in either dimension keeps the camera's current preview size.
     */
    private int requestedPreviewWidth;
    private int requestedPreviewHeight;
    private TextRecogniser frameProcessor;
    private OnCameraCreated onCameraCreated;
    /**
     * Volatile because the executor thread clears it while the preview callback thread reads and
     * sets it.
     */
    private volatile boolean processing;

    public interface OnCameraCreated {
        void onCameraCreated(Camera camera);
    }

    public CameraSource(Activity activity) {
        this.activity = activity;
    }

    public void setRequestedPreviewWidth(int width) {
        requestedPreviewWidth = width;
    }

    public void setRequestedPreviewHeight(int height) {
        requestedPreviewHeight = height;
    }

    public void setOnCameraCreated(OnCameraCreated onCameraCreated) {
        this.onCameraCreated = onCameraCreated;
    }

    public synchronized void setFrameProcessor(TextRecogniser processor) {
        frameProcessor = processor;
    }

    /**
     * Opens the camera and starts the preview on the holder's surface. Does nothing while the
     * camera is already running.
     */
    public synchronized void start(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            return;
        }
        int cameraId = findCameraId();
        camera = Camera.open(cameraId);
        if (camera == null) {
            throw new IOException("Could not open the camera");
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        if (Camera.getNumberOfCameras() > 0) {
            Camera.getCameraInfo(cameraId, info);
        }
        facing = info.facing;
        // Must come before choosePreviewSize, which reads rotation to swap the requested width and
        // height.
        rotation = computeRotation(info);

        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = choosePreviewSize(parameters);
        // With no size, previewSize keeps its earlier value, which is null before the first start.
        // While it is null, every frame is dropped.
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
            previewSize = new Size(size.width, size.height);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
        // setDisplayOrientation takes degrees, so the quarter turns are multiplied back; for
        // example, 1 gives 90.
        camera.setDisplayOrientation(rotation * 90);
        // Runs after the parameters are applied and before the preview starts, so the listener
        // sees the configured camera.
        if (onCameraCreated != null) {
            onCameraCreated.onCameraCreated(camera);
        }
        camera.setPreviewCallback(new FrameCallback());
        camera.setPreviewDisplay(holder);
        camera.startPreview();
    }

    /**
     * Stops the preview and frees the camera for other apps; start() opens it again.
     */
    public synchronized void stop() {
        if (camera != null) {
            // The callback is cleared first so that no frame is handed on while the camera is
            // being torn down.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            try {
                camera.setPreviewDisplay(null);
            } catch (IOException e) {
                Log.e(TAG, "Failed to clear the preview display", e);
            }
            camera.release();
            camera = null;
        }
    }

    public synchronized void release() {
        stop();
        frameProcessor = null;
        // After shutdown, FrameCallback drops every frame, so a later start() shows a preview but
        // nothing is processed.
        processingExecutor.shutdown();
    }

    public synchronized boolean isStopped() {
        return camera == null;
    }

    /**
     * Size of the camera frames, as the sensor delivers them (before rotation); null until the
     * camera has started.
     */
    public Size getPreviewSize() {
        return previewSize;
    }

    /**
     * Quarter turns clockwise that bring a frame upright on the display.
     */
    public int getRotation() {
        return rotation;
    }

    public synchronized void enableFlash(boolean enable) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        String mode = enable ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        // An unsupported mode is ignored without notice, and the flash stays as it was.
        if (flashModes != null && flashModes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    private int findCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        // Without a back camera, camera 0 is used, whatever way it faces.
        return 0;
    }

    private int computeRotation(Camera.CameraInfo info) {
        int degrees = 0;
        WindowManager windowManager = activity.getWindowManager();
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: break;
        }
        int angle;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras are mirrored, so the display rotation is added and the sum inverted.
            // For example, orientation 270 with the display at 0 gives (360 - 270) % 360 = 90, one
            // quarter turn.
            angle = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            // Back camera example: sensor orientation 90 with the display in portrait (0) gives
            // 90, one quarter turn; with the display at 90 it gives 0.
            angle = (info.orientation - degrees + 360) % 360;
        }
        return angle / 90;
    }

    /**
     * The supported size nearest to the requested view size; the request is turned into the
     * sensor's orientation first. Without a request the camera's current size is kept.
     */
    private Camera.Size choosePreviewSize(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty() || requestedPreviewWidth <= 0 || requestedPreviewHeight <= 0) {
            return parameters.getPreviewSize();
        }
        // An odd quarter turn means the sensor lies sideways to the view, so a 1080x1920 request
        // becomes 1920x1080. A supported 1920x1080 then scores 0, and 1280x720 scores 640 + 360 =
        // 1000.
        boolean swap = rotation % 2 == 1;
        int width = swap ? requestedPreviewHeight : requestedPreviewWidth;
        int height = swap ? requestedPreviewWidth : requestedPreviewHeight;
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.width - width) + Math.abs(size.height - height);
            // The test is strictly less than, so on a tie the size listed first wins.
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    private class FrameCallback implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(final byte[] data, Camera camera) {
            // The fields are read once into locals so that the checks and the task use the same
            // processor and size, even if another thread changes the fields meanwhile.
            final TextRecogniser processor = frameProcessor;
            final Size size = previewSize;
            if (data == null || processor == null || size == null || processing
                    || processingExecutor.isShutdown()) {
                return;
            }
            // Set before the task is queued so that the next frame is dropped; the finally block
            // clears it even when process throws.
            processing = true;
            final TextRecogniser.FrameMetadata metadata =
                    new TextRecogniser.FrameMetadata(size.getWidth(), size.getHeight(), rotation, facing);
            processingExecutor.execute(() -> {
                try {
                    processor.process(ByteBuffer.wrap(data), metadata);
                } finally {
                    processing = false;
                }
            });
        }
    }
}
