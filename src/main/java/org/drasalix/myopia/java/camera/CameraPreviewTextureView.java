package org.drasalix.myopia.java.camera;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

/**
 * The {@link TextureView} the camera preview is drawn on. It turns the preview upright for the
 * current display rotation and keeps the rotation that camera frames need for face detection.
 */
public class CameraPreviewTextureView extends TextureView {

    private Size previewSize = null;
    /**
     * Clockwise rotation in degrees (0, 90, 180 or 270) that makes a camera frame upright. Face
     * boxes from the detector are in the upright frame.
     */
    private int faceDetectorFrameRotation = 0;

    public CameraPreviewTextureView(Context context) {
        this(context, null);
    }

    public CameraPreviewTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraPreviewTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the preview transform for the display rotation, and the frame rotation for the face
     * detector from the sensor and display rotations.
     *
     * @param previewSize     size of the camera frames, landscape
     * @param displayRotation Surface.ROTATION_0 to ROTATION_270 (0 to 3)
     * @param sensorRotation  camera sensor orientation in quarter turns (0 to 3)
     * @return DrasaLixCameraControl.STATUS_OK, or STATUS_PREVIEW_TRANSFORM_ERROR when there is no
     * preview size or the view has no size yet
     */
    public String configureTransform(Size previewSize, int displayRotation, int sensorRotation) {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (previewSize == null || previewSize.getWidth() <= 0 || previewSize.getHeight() <= 0
                || viewWidth <= 0 || viewHeight <= 0) {
            return DrasaLixCameraControl.STATUS_PREVIEW_TRANSFORM_ERROR;
        }
        this.previewSize = previewSize;

        // Front camera: the frame turns with the sensor and with the display.
        faceDetectorFrameRotation = ((sensorRotation + displayRotation) % 4) * 90;

        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if (displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_270) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max(
                    (float) viewHeight / previewSize.getHeight(),
                    (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (displayRotation - 2), centerX, centerY);
        } else if (displayRotation == Surface.ROTATION_180) {
            matrix.postRotate(180, centerX, centerY);
        }
        setTransform(matrix);

        return DrasaLixCameraControl.STATUS_OK;
    }

    public int getFaceDetectorFrameRotation() {
        return faceDetectorFrameRotation;
    }

    /**
     * Maps a rectangle from the upright frame the detector reports in back to the camera frame
     * (previewSize), undoing getFaceDetectorFrameRotation().
     */
    public Rect transformCoordinates(Rect rect) {
        if (previewSize == null)
            return new Rect(rect);

        int w = previewSize.getWidth();
        int h = previewSize.getHeight();
        switch (faceDetectorFrameRotation) {
            case 90:
                return new Rect(rect.top, h - rect.right, rect.bottom, h - rect.left);
            case 180:
                return new Rect(w - rect.right, h - rect.bottom, w - rect.left, h - rect.top);
            case 270:
                return new Rect(w - rect.bottom, rect.left, w - rect.top, rect.right);
            default:
                return new Rect(rect);
        }
    }
}
