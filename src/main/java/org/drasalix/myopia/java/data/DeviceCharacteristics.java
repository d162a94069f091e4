/*
 * Gathers display and front-camera facts about the device once, at construction from a Context,
 * and keeps them as a Gson-serializable record. The constructor first measures the display,
 * storing each pair with the smaller value first. It then scans camera IDs for front-facing
 * cameras that lack the logical multi-camera capability and wraps each one that has a usable focal
 * length in a Camera. Last, it picks the index (whichCamera) and cameraMode that later calls use,
 * and most public getters delegate to the Camera at that index. save stores the JSON in shared
 * preferences and publishes this instance on App; load rebuilds it from that JSON, or returns an
 * empty instance when nothing is stored.
 */
package org.drasalix.myopia.java.data;

import android.content.Context;
import android.graphics.Point;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Range;
import android.util.Size;
import android.view.Display;
import android.view.WindowManager;
import android.view.WindowMetrics;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.drasalix.myopia.R;
import org.drasalix.myopia.java.utils.Localization;
import org.drasalix.myopia.java.utils.SharedPref;
import org.drasalix.myopia.java.utils.Utils;
import org.drasalix.myopia.kotlin.core.App;
import org.drasalix.myopia.kotlin.domain.models.Device;

public class DeviceCharacteristics {
    private static final int CAMERA_PRIMARY = 0;
    private static final int CAMERA_SECONDARY = 1;
    /**
     * Index into cameras that every public camera getter uses; only 0 or 1 is ever assigned.
     */
    private int whichCamera = CAMERA_PRIMARY;
    public static final int CAMERA_MODE_DETECTOR_AND_FOCUS = 0;
    public static final int CAMERA_MODE_DETECTOR = 1;
    /**
     * Stays CAMERA_MODE_DETECTOR unless the constructor finds that the camera it checks supports
     * focus.
     */
    private int cameraMode = CAMERA_MODE_DETECTOR;
    private final boolean proximitySensorAvailable = true;
    private final boolean lightSensorAvailable = true;
    private final boolean stepCounterAvailable = true;
    private String makeAndModel;
    private int cameraFrameRate;
    /**
     * Ordered as found in the camera ID list and filled only by the constructor, so it is null in
     * instances made by the private constructor.
     */
    private List<Camera> cameras;
    /**
     * Both arrays hold the smaller value first: DPI as {min, max} and pixels as {short side, long
     * side}.
     */
    private float[] displayDPI;
    private int[] displaySizePixels;
    private boolean deviceIsTablet;
    public static final String KEY_DEVICE_CHARACTERISTICS = "device_info";

    /**
     * Used by load when no JSON is stored. The cameras list and display arrays stay null, so
     * getters that read them throw NullPointerException, while isCompatible returns false.
     */
    private DeviceCharacteristics() {
    }

    public DeviceCharacteristics(Context context) {
        this.cameras = new ArrayList<>();
        this.makeAndModel = this.determineMakeModel();
        this.cameraFrameRate = 1;
        this.deviceIsTablet = context.getResources().getBoolean(R.bool.is_tablet);

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // From API 30 (R), DPI comes from the real metrics of a window context on the default
        // display, while the pixel size is the bounds of the current window reported by
        // windowManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Context displayContext = context.createDisplayContext(context.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY));
            Context windowContext = displayContext.createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,null);

            windowContext.getDisplay().getRealMetrics(metrics);

            WindowMetrics windowMetrics = windowManager.getCurrentWindowMetrics();
            setDisplaySizePixels(windowMetrics.getBounds().width(), windowMetrics.getBounds().height());
            setDisplayDPI(metrics.xdpi, metrics.ydpi);
        }else{
            // The 1920x1080 start value is overwritten by getRealSize, which fills in the full
            // display size.
            Point size = new Point(1920,1080);

            windowManager.getDefaultDisplay().getRealMetrics(metrics);

            windowManager.getDefaultDisplay().getRealSize(size);
            setDisplaySizePixels(size.x, size.y);
            setDisplayDPI(metrics.xdpi, metrics.ydpi);
        }


        try {
            CameraManager manager = (CameraManager) context.getSystemService(context.CAMERA_SERVICE);
            ArrayList<String> possibleIDs = new ArrayList<>();

            // Front-facing cameras that are not logical multi-cameras
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = null;
                // An AssertionError for one ID is logged and that camera is skipped, so the scan
                // goes on with the next ID.
                try {
                    characteristics = manager.getCameraCharacteristics(id);
                } catch (AssertionError e) {
                    Utils.Log("Error getting camera characteristics: " + e.getMessage());
                }
                if(characteristics != null) {
                    boolean isLogical = false;
                    Integer cameraDirection = characteristics.get(CameraCharacteristics.LENS_FACING);
                    int[] cameraCapabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                    if (cameraCapabilities != null && cameraDirection != null) {
                        if (cameraDirection == CameraCharacteristics.LENS_FACING_FRONT) {
                            // A front camera is kept only if none of its capabilities is
                            // LOGICAL_MULTI_CAMERA; cameras that report no facing or no
                            // capabilities are skipped entirely.
                            for (int cameraCapability : cameraCapabilities) {
                                if (cameraCapability != CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA){
                                    continue;
                                }
                                isLogical = true;
                                break;
                            }
                            if(!isLogical){
                                possibleIDs.add(id);
                            }
                        }
                    }
                }
            }
            if(possibleIDs.size() > 0){
                for(String id : possibleIDs){
                    CameraCharacteristics characteristics = null;
                    try {
                        characteristics = manager.getCameraCharacteristics(id);
                    } catch (AssertionError e) {
                        Utils.Log("Error getting camera characteristics: " + e.getMessage());
                    }
                    if(characteristics != null) {
                        // Physical characteristics of the camera device
                        float shortestFocalLength = 0;
                        float[] fL = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);

                        if (fL != null) {
                            // Keeps the smallest nonzero focal length, with 0 meaning none found
                            // yet. While exactly one camera is stored, lengths equal to its focal
                            // length are skipped, so a second camera that shares it reports its
                            // next length: a first camera with [4.0, 2.5] gives 2.5, and a second
                            // with [2.5, 3.1] gives 3.1.
                            for (float l : fL) {
                                if (cameras.size() == 1 && l == cameras.get(0).getFocalLength()) {
                                    continue;
                                }
                                if (shortestFocalLength == 0 || l < shortestFocalLength) {
                                    shortestFocalLength = l;
                                }
                            }
                        }
                        // Cameras whose lengths are missing, all zero or all skipped are not
                        // added, so cameras can end up shorter than possibleIDs.
                        if(shortestFocalLength != 0) {
                            cameras.add(new Camera(id, manager, shortestFocalLength));
                        }
                    }
                }
            }
            if(cameras.size()>=1){
                this.whichCamera = CAMERA_PRIMARY;
                this.cameraMode = CAMERA_MODE_DETECTOR;
                if(supportsFocus(CAMERA_PRIMARY)){
                    this.cameraMode = CAMERA_MODE_DETECTOR_AND_FOCUS;
                }
            }
            // With two or more cameras, only the first two are compared, and the one with the
            // shorter focal length is chosen, the primary on a tie; 2.5 against 3.1 picks index 0.
            // cameraMode is only ever set to DETECTOR_AND_FOCUS here, never back to DETECTOR.
            if(cameras.size()>=2){
                if(this.cameras.get(CAMERA_PRIMARY).getFocalLength() <= this.cameras.get(CAMERA_SECONDARY).getFocalLength()) {
                    this.whichCamera = CAMERA_PRIMARY;
                }else{
                    this.whichCamera = CAMERA_SECONDARY;
                }
                if(supportsFocus(this.whichCamera)){
                    this.cameraMode = CAMERA_MODE_DETECTOR_AND_FOCUS;
                }
            }
        } catch (CameraAccessException e) {
            Utils.Log(e.getMessage());
        }
    }

    /**
     * Returns true as soon as any stored Camera reports itself compatible, and false for a null or
     * empty list.
     */
    public boolean isCompatible(){
        if(this.cameras!=null && this.cameras.size() > 0) {
            for (Camera camera: this.cameras) {
                if(camera.isCompatible()){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Getters that delegate to cameras.get(whichCamera) need at least one stored camera; on an
     * empty list List.get throws IndexOutOfBoundsException.
     */
    public String getCameraId() {
        return getCameraId(this.whichCamera);
    }

    private String getCameraId(int which) {
        return this.cameras.get(which).getCameraId();
    }

    /**
     * Queries the CameraManager afresh for the selected camera's ID instead of keeping a copy, and
     * returns null when that query fails.
     */
    public CameraCharacteristics getCameraCharacteristics(Context context) {
        CameraCharacteristics characteristics = null;
        CameraManager manager = (CameraManager) context.getSystemService(context.CAMERA_SERVICE);
        try {
            characteristics = manager.getCameraCharacteristics(this.getCameraId());
        } catch(AssertionError | CameraAccessException e) {
            Utils.Log("Error getting camera characteristics: " + e.getMessage());
        }
        return characteristics;
    }

    private void setDisplayDPI(float xDPI, float yDPI) {
        this.displayDPI = new float[]{Math.min(xDPI, yDPI), Math.max(xDPI, yDPI)};
    }
    public float[] getDisplayDPI(){
        return this.displayDPI;
    }

    public float getFocalLength() {
        return this.getFocalLength(this.whichCamera);
    }

    private float getFocalLength(int which) {
        return this.cameras.get(which).getFocalLength();
    }

    public int getSensorOrientation() {
        return this.getSensorOrientation(this.whichCamera);
    }

    private int getSensorOrientation(int which) {
        return this.cameras.get(which).getSensorOrientation();
    }

    public Range<Integer> getLowFPS() {
        return this.cameras.get(this.whichCamera).getFPS(0);
    }

    public Range<Integer> getHighFPS() {
        return this.cameras.get(this.whichCamera).getFPS(1);
    }

    /**
     * Unlike the other camera getters it takes the index directly, because the constructor calls
     * it while it is still choosing whichCamera.
     */
    public boolean supportsFocus(int which) {
        return this.cameras.get(which).supportsFocus();
    }

    public boolean supportsFacePriority() {
        return this.supportsFacePriority(this.whichCamera);
    }

    private boolean supportsFacePriority(int which) {
        return this.cameras.get(which).supportsFacePriority();
    }

    private int getAFCalibration(int which){
        return this.cameras.get(which).getAFCalibration();
    }

    public float getPreviewPixelAngle(Size previewSize) {
        return this.cameras.get(this.whichCamera).getPreviewPixelAngle(previewSize);
    }

    public float getPreviewPixelAngle() {
        return this.getPreviewPixelAngle(this.whichCamera);
    }

    private float getPreviewPixelAngle(int which) {
        return this.cameras.get(which).getPreviewPixelAngle();
    }

    public Size getPreviewSize() {
        return this.getPreviewSize(this.whichCamera);
    }

    /**
     * The Camera gives two ints in either order, and the result puts the larger first, so {1080,
     * 1920} becomes Size 1920x1080: landscape, the opposite order to getDisplaySizePixels.
     */
    private Size getPreviewSize(int which) {
        int[] previewSize = this.cameras.get(which).getPreviewSize();
        return new Size(Math.max(previewSize[0], previewSize[1]), Math.min(previewSize[0], previewSize[1]));
    }

    public int getAFMode() {
        return this.getAFMode(this.whichCamera);
    }

    private int getAFMode(int which) {
        return this.cameras.get(which).getAFMode();
    }

    /**
     * Width is the short side and height the long side, as setDisplaySizePixels stores them: a
     * 2400x1080 window gives Size 1080x2400.
     */
    public Size getDisplaySizePixels(){
        return new Size(this.displaySizePixels[0], this.displaySizePixels[1]);
    }

    public void setDisplaySizePixels(int x, int y){
        this.displaySizePixels = new int[]{Math.min(x,y), Math.max(x,y)};
    }

    public boolean isTablet() {
        return this.deviceIsTablet;
    }

    public void save() {
        Gson gson = new Gson();
        // Publishes this instance on App and then stores its full Gson JSON, every non-static
        // field including the camera list, under KEY_DEVICE_CHARACTERISTICS.
        App.currentDeviceCharacteristics = this;
        SharedPref.write(KEY_DEVICE_CHARACTERISTICS, gson.toJson(this));
    }

    public static DeviceCharacteristics load() {
        Gson gson = new Gson();
        String json = SharedPref.read(KEY_DEVICE_CHARACTERISTICS, "");
        // An empty string stands for nothing saved yet, and only then is the empty
        // private-constructor instance returned.
        if(!json.equals("")) {
            Utils.Log(String.format(
                    Localization.gcl(),
                    "Loading Device Settings. JSON: %s.",
                    json)
            );
            return gson.fromJson(json, DeviceCharacteristics.class);
        }
        return new DeviceCharacteristics();
    }

    public static DeviceCharacteristics loadWithCalibrationFactors(float focalLength, float sensorOrientation) {
        return new DeviceCharacteristics();
    }

    public String getSimpleJSON() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public String getMakeAndModel() {
        return makeAndModel;
    }

    /**
     * Joins manufacturer, model, product and CPU architecture with spaces, dropping any part that
     * repeats an earlier one: "Brand P1 P1 aarch64" becomes "Brand P1 aarch64".
     */
    private String determineMakeModel() {
        List<String> modelComps = new ArrayList<>();
        modelComps.add(Build.MANUFACTURER);
        modelComps.add(Build.MODEL);
        modelComps.add(Build.PRODUCT);
        modelComps.add(System.getProperty("os.arch"));

        return TextUtils.join(" ", modelComps.stream().distinct().collect(Collectors.toList()));
    }

    public Device toDevice(int iid) 
    { 
        // The Device receives the given ID, make and model, tablet flag and the three sensor
        // flags, which are always true, with false and two 1.0f constants between them.
        return new Device(iid, this.makeAndModel, this.deviceIsTablet, false, 1.0f, 1.0f, this.proximitySensorAvailable, this.lightSensorAvailable, this.stepCounterAvailable); 
    }

}
