package org.drasalix.myopia.java.data;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;

/**
 * The camera2 characteristics of one lens that the app uses, read once at construction. Only
 * plain values are kept, so DeviceCharacteristics can store it as JSON.
 */
public class Camera {
    /**
     * Preview frames for face detection are the smallest ones of at least this size.
     */
    private static final int MIN_PREVIEW_WIDTH = 640;
    private static final int MIN_PREVIEW_HEIGHT = 480;
    private static final int FPS_LOW = 0;
    private static final int FPS_HIGH = 1;

    private String cameraId;
    private float focalLength;                  // mm, the shortest one the lens offers
    private float sensorWidth;                  // mm, width of the active sensor area (landscape)
    private int sensorOrientation;              // 0 to 270
    private int[] previewSize;                  // [width, height], landscape
    private int[] lowFPS;                       // [lower, upper]
    private int[] highFPS;                      // [lower, upper]
    private boolean focus;
    private boolean facePriority;
    private int AFCalibration;
    private int AFMode;

    public Camera(String cameraId, CameraManager manager, float shortestFocalLength) throws CameraAccessException {
        this.cameraId = cameraId;
        this.focalLength = shortestFocalLength;

        CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

        Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        this.sensorOrientation = orientation != null ? orientation : 0;

        // Physical width scaled down to the active array, the part of the sensor frames come from.
        SizeF physicalSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        Rect activeArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        Size pixelArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
        if (physicalSize != null) {
            this.sensorWidth = physicalSize.getWidth();
            if (activeArray != null && pixelArray != null && pixelArray.getWidth() > 0)
                this.sensorWidth = physicalSize.getWidth() * activeArray.width() / pixelArray.getWidth();
        }

        Size size = findPreviewSize(characteristics);
        if (size != null)
            this.previewSize = new int[]{size.getWidth(), size.getHeight()};

        // Low: the slowest range, preferring a fixed rate. High: the fastest range, likewise.
        Range<Integer>[] ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (ranges != null) {
            for (Range<Integer> range : ranges) {
                int lower = range.getLower();
                int upper = range.getUpper();
                if (lower < 1)
                    continue;
                if (lowFPS == null || upper < lowFPS[1] || (upper == lowFPS[1] && lower > lowFPS[0]))
                    lowFPS = new int[]{lower, upper};
                if (highFPS == null || upper > highFPS[1] || (upper == highFPS[1] && lower > highFPS[0]))
                    highFPS = new int[]{lower, upper};
            }
        }

        // A fixed-focus lens reports a minimum focus distance of 0.
        Float minimumFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        this.AFMode = CameraMetadata.CONTROL_AF_MODE_OFF;
        if (minimumFocusDistance != null && minimumFocusDistance > 0 && afModes != null) {
            for (int mode : afModes) {
                if (mode == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO) {
                    this.AFMode = mode;
                    break;
                }
                if (mode == CameraMetadata.CONTROL_AF_MODE_AUTO)
                    this.AFMode = mode;
            }
        }
        this.focus = this.AFMode != CameraMetadata.CONTROL_AF_MODE_OFF;

        Integer calibration = characteristics.get(CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION);
        this.AFCalibration = calibration != null ? calibration : CameraMetadata.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_UNCALIBRATED;

        int[] sceneModes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);
        if (sceneModes != null) {
            for (int mode : sceneModes) {
                if (mode == CameraMetadata.CONTROL_SCENE_MODE_FACE_PRIORITY) {
                    this.facePriority = true;
                    break;
                }
            }
        }
    }

    /**
     * The smallest YUV_420_888 output size of at least 640x480, or the largest one when none is
     * that big. Null when the camera lists none.
     */
    public static Size findPreviewSize(CameraCharacteristics characteristics) {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null)
            return null;
        Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
        if (sizes == null || sizes.length == 0)
            return null;

        Size smallestBigEnough = null;
        Size largest = null;
        for (Size size : sizes) {
            long area = (long) size.getWidth() * size.getHeight();
            if (largest == null || area > (long) largest.getWidth() * largest.getHeight())
                largest = size;
            if (Math.max(size.getWidth(), size.getHeight()) >= MIN_PREVIEW_WIDTH
                    && Math.min(size.getWidth(), size.getHeight()) >= MIN_PREVIEW_HEIGHT
                    && (smallestBigEnough == null || area < (long) smallestBigEnough.getWidth() * smallestBigEnough.getHeight()))
                smallestBigEnough = size;
        }
        return smallestBigEnough != null ? smallestBigEnough : largest;
    }

    /**
     * A lens can measure distances when it has a preview size and a known sensor size.
     */
    public boolean isCompatible() {
        return previewSize != null && focalLength > 0 && sensorWidth > 0;
    }

    public String getCameraId() {
        return cameraId;
    }

    public float getFocalLength() {
        return focalLength;
    }

    public int getSensorOrientation() {
        return sensorOrientation;
    }

    /**
     * @param which 0 for the low (battery) range, 1 for the high range. Without listed ranges,
     *              15 and 30 fps fixed.
     */
    public Range<Integer> getFPS(int which) {
        int[] fps = which == FPS_HIGH ? highFPS : lowFPS;
        if (fps == null)
            return which == FPS_HIGH ? new Range<>(30, 30) : new Range<>(15, 15);
        return new Range<>(fps[0], fps[1]);
    }

    public boolean supportsFocus() {
        return focus;
    }

    public boolean supportsFacePriority() {
        return facePriority;
    }

    public int getAFCalibration() {
        return AFCalibration;
    }

    public int getAFMode() {
        return AFMode;
    }

    /**
     * [width, height] of the preview frames, landscape; [0, 0] when none was found.
     */
    public int[] getPreviewSize() {
        return previewSize != null ? previewSize : new int[]{0, 0};
    }

    public float getPreviewPixelAngle() {
        int[] size = getPreviewSize();
        return getPreviewPixelAngle(new Size(size[0], size[1]));
    }

    /**
     * Angle in radians that one pixel of a preview of this size covers: the horizontal field of
     * view, 2 * atan(sensorWidth / (2 * focalLength)), over the preview's longer side.
     */
    public float getPreviewPixelAngle(Size previewSize) {
        int width = Math.max(previewSize.getWidth(), previewSize.getHeight());
        if (width <= 0 || focalLength <= 0 || sensorWidth <= 0)
            return 0;
        return (float) (2 * Math.atan(sensorWidth / (2 * focalLength)) / width);
    }
}
