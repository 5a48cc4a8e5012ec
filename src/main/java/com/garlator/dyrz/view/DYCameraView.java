/*
 * startPreview opens a camera on first use, sets the display rotation from that camera's info and
 * attaches the preview to this view's surface holder. takePicture marks the preview as stopped
 * before shooting. Errors while opening or starting the preview are swallowed, and they show only
 * as isPreviewing returning false.
 */
package com.garlator.dyrz.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A camera preview over android.hardware.Camera: opens the first camera id it is given (or
 * another when that one can't be opened), starts its preview and takes pictures.
 */
public class DYCameraView extends SurfaceView {
    private Camera camera;
    private int firstCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int curOpenCameraId = -1;
    private int iDisplayOrientation;
    private boolean previewing;

    public DYCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFirstCameraId(int id) {
        firstCameraId = id;
    }

    /** The preview keeps the size its layout gives it, full screen or not. */
    public void setFullScreen(boolean fullScreen) {
    }

    public void startPreview() {
        try {
            if (camera == null) {
                open();
            }
            // No id could be opened, so no preview starts and previewing keeps its previous value.
            if (camera == null) {
                return;
            }
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(curOpenCameraId, info);
            // Front cameras invert the sensor orientation to offset the mirrored preview. An
            // orientation of 270 gives (360 - 270) % 360 = 90, and 0 gives 0 rather than 360. Back
            // cameras use the orientation as it is.
            iDisplayOrientation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - info.orientation % 360) % 360 : info.orientation;
            camera.setDisplayOrientation(iDisplayOrientation);
            SurfaceHolder holder = getHolder();
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            previewing = true;
        } catch (Exception e) {
            previewing = false;
        }
    }

    private void open() {
        int count = Camera.getNumberOfCameras();
        // Index -1 tries firstCameraId, then ids 0 to count-1 in turn until one opens, so the
        // preferred id can be tried twice.
        for (int i = -1; i < count && camera == null; i++) {
            int id = i < 0 ? firstCameraId : i;
            try {
                camera = Camera.open(id);
                curOpenCameraId = id;
            } catch (RuntimeException e) {
                camera = null;
            }
        }
    }

    public boolean isPreviewing() {
        return previewing;
    }

    public void takePicture(Camera.PictureCallback callback) {
        previewing = false;
        camera.takePicture(null, null, callback);
    }

    public int getiDisplayOrientation() {
        return iDisplayOrientation;
    }

    public int getCurOpenCameraId() {
        return curOpenCameraId;
    }
}
