/*
 * Runs a Camera2 preview into a CameraPreviewTextureView and an ImageReader, and feeds selected
 * YUV frames to an ML Kit face detector that reports head distance, eye spacing, eye openness and
 * eye positions. The Builder reads device settings from App.currentDeviceCharacteristics and
 * registers for camera availability. The caller must then set the preview size, pixel angle and
 * display rotation, and call configureFaceDetector before start(). start() launches a
 * HandlerThread for camera callbacks and a worker thread, then opens the camera under a one-permit
 * semaphore; onOpened builds the capture session, and onConfigured starts the repeating request.
 * Each ImageReader frame is dropped or converted to NV21 and optionally cropped to a square around
 * the last face. The worker submits it to the detector, and the success listener fills a shared
 * Bundle for FaceDetectionInterface.
 */
package org.drasalix.myopia.java.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.face.FaceLandmark;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.drasalix.myopia.java.utils.Utils;
import org.drasalix.myopia.kotlin.core.App;

/**
 * Several threads share the fields below: the caller's thread, the HandlerThread that receives
 * camera, session and ImageReader callbacks, the frame worker, and whatever thread ML Kit uses for
 * Task listeners, which is the main thread when no executor is given.
 */
@SuppressWarnings("MissingPermission")
public class DrasaLixCameraControl {
    public static final String THREAD_CAMERA = "DrasaLixCameraThread";
    /**
     * The value configureTransform must return for start() and resumePreview() to go on.
     */
    public static final String STATUS_OK = "status_ok";
    /**
     * These status strings are delivered as errorCode through
     * CameraAvailableInterface.onCameraError by piggybackError.
     */
    public static final String STATUS_CAMERA_ID_PERMISSIONS_ERROR = "fake_camera_id";
    public static final String STATUS_CAMERA_BUSY_ERROR = "camera_busy_id";
    public static final String STATUS_PREVIEW_TRANSFORM_ERROR = "fake_preview_transform";
    public static final String STATUS_SURFACE_UNCONFIGURED_ERROR = "fake_surface_id";
    /**
     * Bundle keys of the detection result. DISTANCE holds one float, or two (head, then eye
     * spacing) in calibration mode. PROBABILITY holds left and right eye open probabilities, and
     * POSITION holds left x, left y, right x, right y.
     */
    public static final String KEY_DETECTION_RESULT_MODE = "detectionResultMode";
    public static final String KEY_DETECTION_RESULT_FACE_RECT = "detectionResultFaceRect";
    public static final String KEY_DETECTION_RESULT_DISTANCE = "detectionResultDistance";
    public static final String KEY_DETECTION_RESULT_EYE_PROBABILITY = "detectionResultProbability";
    public static final String KEY_DETECTION_RESULT_EYE_POSITION = "detectionResultPosition";
    /**
     * Assumed real widths, in whatever unit the distances come out in. Each distance is (width /
     * 2) / tan(half angle), floored at DEFAULT_IPD.
     */
    public static final float DEFAULT_HEAD_WIDTH = 150;
    public static final float DEFAULT_IPD = 60;
    /**
     * Modes pick the camera FPS range and detector options in configureFaceDetector, and change
     * the frame-dropping rule in updateFrameDropping.
     */
    public static final int FACE_DETECTOR_MODE_BATTERY = 0;
    public static final int FACE_DETECTOR_MODE_CALIBRATION = 1;
    public static final int FACE_DETECTOR_MODE_BLINK_RATE = 2;
    /**
     * Semaphore of 1 permit guarding the opening and closing of the camera.
     */
    private final Semaphore mCameraOpenCloseLock = new Semaphore(1);
    // Set while start() holds the permit for an open in flight; the first of onOpened,
    // onDisconnected, onError or a throwing openCamera gives it back, and only that one.
    private final AtomicBoolean mOpenPermitHeld = new AtomicBoolean(false);
    /**
     * The lower bound serves as the frame-drop ceiling, as getFPS() and as the base of
     * getFaceDetectorFPS(). The whole range goes to CONTROL_AE_TARGET_FPS_RANGE only when the next
     * session is configured.
     */
    private Range<Integer> FPS = new Range<>(15, 15);
    private int AFMode =
            CameraCharacteristics.CONTROL_AF_MODE_OFF;    // Autofocus mode used for the preview
    // requests.
    private float focalLength;
    /**
     * Divided by 90 in getSensorRotation to get quarter turns for configureTransform.
     */
    private int sensorOrientation;                        // From 0 to 270.
    private int displayRotation;                        // From 0 to 270, default = 0, used for
    // orientating the preview correctly.
    private float previewPixelAngle;                    // Angle covered by a single preview
    // pixel.
    private Size previewSize;
    /**
     * Set true in onOpened and false by stop() and by the device callbacks. onConfigured and the
     * ImageReader listener test it before doing any work.
     */
    private boolean cameraIsOpen = false;        // If the camera is currently open or not.
    private boolean enableFacePriority = false;    // Enable Face priority if it's supported by
    // the device. False by default.
    /**
     * An {@link CameraPreviewTextureView} for camera preview.
     */
    private CameraPreviewTextureView cameraPreviewTextureView = null;
    /**
     * ID of the current {@link CameraDevice}.
     */
    private String cameraId;
    /**
     * A {@link CameraCaptureSession } for camera preview.
     */
    private CameraCaptureSession mCaptureSession;
    /**
     * A reference to the opened {@link CameraDevice}.
     */
    private CameraDevice cameraDevice;
    /**
     * The {@link CaptureRequest} to capture preview frames from the camera.
     */
    private CaptureRequest mPreviewRequest;
    /**
     * An additional thread for running tasks that won't be executed in the UI thread.
     */
    private HandlerThread mBackgroundThread;
    /**
     * A {@link Handler} for running tasks on the additional Thread.
     */
    private Handler mBackgroundHandler;
    /**
     * Stays null until configureFaceDetector runs. start(), stop() and the ImageReader listener
     * dereference it, so the detector must be configured before the camera starts.
     */
    private FrameProcessingRunnable frameProcessingRunnable;
    /**
     * Non-null means a worker thread was started and not yet joined. configureFaceDetector relies
     * on this to decide whether to restart processing.
     */
    private Thread mProcessingThread;
    /**
     * Builder of the {@link CaptureRequest} for camera preview.
     */
    private CaptureRequest.Builder previewRequestBuilder;
    /**
     * An {@link SurfaceTexture }.
     * Specifies which Surfaces should be used as targets for {@link CaptureRequest}s, to be
     * associated with
     * {@code CameraCaptureSession}.
     */
    private SurfaceTexture cameraSurface;
    /**
     * Created per session with maxImages 1, so each image must be closed before the next one can
     * be acquired.
     */
    private ImageReader imageReaderPreview;
    /**
     * Handles every image available on the ImageReader.
     */
    private final OnImageAvailableCallback onImageAvailableCallback;
    /**
     * A shortcut to the CameraManager.
     */
    private CameraManager cameraManager;
    /**
     * Delegated callback passed to openCamera.
     */
    private final Camera2StateCallback mStateCallback;
    /**
     * Delegated callback to attach to the CameraManager.
     */
    private final Camera2AvailabilityCallback mAvailabilityCallback;
    /**
     * Capture callback of the repeating preview request.
     */
    private final CameraCaptureSession.CaptureCallback mCaptureCallback =
            new CameraCaptureSession.CaptureCallback() {
                // Lost buffers are only logged, and the repeating request keeps running.
                @Override
                public void onCaptureBufferLost(CameraCaptureSession session,
                                                CaptureRequest request,
                                                Surface target,
                                                long frameNumber) {
                    super.onCaptureBufferLost(session, request, target, frameNumber);
                    Utils.Log("Buffer Lost");
                }

                @Override
                public void onCaptureProgressed(CameraCaptureSession session,
                                                CaptureRequest request,
                                                CaptureResult partialResult) {
                }

                @Override
                public void onCaptureCompleted(CameraCaptureSession session,
                                               CaptureRequest request,
                                               TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);
                }
            };
    private FaceDetector faceDetector = null;
    private FaceDetectionInterface faceDetectionInterface;

    /**
     * Only the Builder sets cameraPreviewTextureView and cameraId, which start() needs, so
     * instances are meant to come from Builder.build().
     */
    public DrasaLixCameraControl() {
        onImageAvailableCallback = new OnImageAvailableCallback();
        mStateCallback = new Camera2StateCallback();
        mAvailabilityCallback = new Camera2AvailabilityCallback();
    }

    /**
     * Copies the whole Y buffer and then the plane 2 (V) buffer into one array. The result has
     * NV21 layout only when plane 2 holds interleaved V/U bytes and the rows carry no padding,
     * because no stride is consulted. The length is the sum of both buffers' remaining bytes, and
     * reading moves the buffers' positions.
     */
    private static byte[] YUV420ToNV21(Image image) {
        ByteBuffer y = image.getPlanes()[0].getBuffer();
        ByteBuffer uv = image.getPlanes()[2].getBuffer();
        int ySize = y.remaining();
        int uvSize = uv.remaining();
        byte[] ret = new byte[ySize + uvSize];

        y.get(ret, 0, ySize);
        uv.get(ret, ySize, uvSize);
        return ret;
    }

    /**
     * Copies a rectangle out of an NV21 frame of the given width. The left and top edges are moved
     * to even values in place, on the caller's Rect, because each V/U pair covers a 2x2 block of Y
     * pixels. An odd start would split pairs and swap the chroma. The rectangle must lie inside
     * the frame, or arraycopy throws.
     */
    private static byte[] cropNV21(byte[] input, int inputWidth, Rect cropArea) {
        if (cropArea.left % 2 == 1)
            cropArea.offset(-1, 0);
        if (cropArea.top % 2 == 1)
            cropArea.offset(0, -1);
        byte[] output = new byte[(int) Math.floor(cropArea.width() * cropArea.height() * 1.5)];
        // Copy Y
        final int uvSeparator = (int) Math.ceil(input.length / 1.5);
        final int uvOutputSeparator = cropArea.width() * cropArea.height();
        // Each output row takes width bytes from row (top + row). Example: a 240x240 crop at
        // (200,120) in a 640-wide frame reads its first row at 120*640+200 = 77000.
        for (int row = 0; row < cropArea.height(); row++) {
            System.arraycopy(input, (cropArea.top + row) * inputWidth + cropArea.left, output,
                    row * cropArea.width(), cropArea.width());
        }
        // Copy UV
        for (int row = 0; row < (int) Math.floor(cropArea.height() / 2.0); row++) {
            System.arraycopy(input, uvSeparator + (cropArea.top / 2 + row) * inputWidth + cropArea.left,
                    output, uvOutputSeparator + row * cropArea.width(), cropArea.width());
        }
        return output;
    }

    /**
     * Gets the CameraManager from the preview view's context and registers for availability
     * changes. With a null Handler, those callbacks go to the calling thread's Looper. Only Errors
     * thrown by registration are caught.
     */
    private void setCameraId(String cameraId) {
        this.cameraId = cameraId;
        cameraManager =
                (CameraManager)
                        cameraPreviewTextureView.getContext().getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager != null) {
            try {
                cameraManager.registerAvailabilityCallback(mAvailabilityCallback, null);
            } catch (Error e) {
                Utils.Log("Camera Manager is not available: " + e.getMessage());
            }
        }
    }

    /**
     * The frame-drop ceiling follows this at once, but the camera sees the new range only at the
     * next session configuration.
     */
    public void setFPS(Range<Integer> fps) {
        FPS = fps;
    }

    public int getFPS() {
        return FPS.getLower();
    }

    /**
     * Applied as CONTROL_AF_MODE when the next session is configured.
     */
    public void setAFMode(int AFMode) {
        this.AFMode = AFMode;
    }

    public boolean isCameraOpen() {
        return cameraIsOpen;
    }

    public void setFacePriority(boolean enableFacePriority) {
        this.enableFacePriority = enableFacePriority;
    }

    /**
     * Sent as LENS_FOCAL_LENGTH in the preview request.
     */
    public void setFocalLength(float focalLength) {
        this.focalLength = focalLength;
    }

    public void setSensorOrientation(int sensorOrientation) {
        this.sensorOrientation = sensorOrientation;
    }

    /**
     * Converts degrees to quarter turns, e.g. 270 gives 3 and 90 gives 1.
     */
    private int getSensorRotation() {
        return (int) Math.floor(sensorOrientation / 90f);
    }

    public int getDisplayRotation() {
        return displayRotation;
    }

    /**
     * Read by start() and resumePreview() when they configure the preview transform.
     */
    public void setDisplayRotation(int displayRotation) {
        this.displayRotation = displayRotation;
    }

    /**
     * Must be set before configureFaceDetector, whose processor builds its DetectionArea from it,
     * and before start(), which sizes the transform, the SurfaceTexture and the ImageReader with
     * it.
     */
    public void setPreviewSize(Size previewSize) {
        this.previewSize = previewSize;
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public void setPreviewPixelAngle(float previewPixelAngle) {
        this.previewPixelAngle = previewPixelAngle;
    }

    /**
     * The delegate is called on the camera HandlerThread, after this class has updated its own
     * state.
     */
    public void registerCamera2StateCallback(CameraStateInterface cameraStateInterface) {
        mStateCallback.mDelegate = cameraStateInterface;
    }

    /**
     * The compareAndSet lets only the first caller return the permit taken in start(). For
     * example, if openCamera throws and onError also fires, the second call finds the flag already
     * false and does nothing, so the semaphore never goes above one permit.
     */
    private void releaseOpenPermit() {
        if (mOpenPermitHeld.compareAndSet(true, false)) {
            mCameraOpenCloseLock.release();
        }
    }

    /**
     * Errors go through the availability delegate together with the current cameraId. When no
     * delegate is registered, they are dropped.
     */
    private void piggybackError(String errorString) {     // Piggyback on this method to deliver
        // errors.
        if (mAvailabilityCallback.mDelegate != null) {
            mAvailabilityCallback.mDelegate.onCameraError(cameraId, errorString);
        }
    }

    public void registerCamera2AvailabilityCallback(
            CameraAvailableInterface cameraAvailableInterface) {
        mAvailabilityCallback.mDelegate = cameraAvailableInterface;
    }

    /**
     * Starts a background thread and its {@link Handler}.
     */
    private void startBackgroundThread() {
        // A new HandlerThread is created on every start(). Its Handler receives device, session,
        // capture and ImageReader callbacks, so these all run one at a time in order.
        mBackgroundThread = new HandlerThread(THREAD_CAMERA);
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    /**
     * Stops the background thread and its {@link Handler}.
     */
    private void stopBackgroundThread() {
        // quitSafely lets messages that are already due run before the looper ends. The thread is
        // joined only from another thread, because a thread joining itself would never return.
        try {
            if (mBackgroundThread != null) {
                mBackgroundThread.quitSafely();
                // stop() may run on this thread, from a delegate answering a session error.
                if (Thread.currentThread() != mBackgroundThread) {
                    mBackgroundThread.join();
                }
                mBackgroundThread = null;
                mBackgroundHandler = null;
            }
        } catch (InterruptedException e) {
            Utils.Log(e.getMessage());
        }
    }

    /**
     * Starts the background and frame processing threads and opens the {@link CameraDevice }.
     */
    public void start() throws IOException {
        // Without the camera permission, nothing is started and the error goes to the availability
        // delegate instead of being thrown.
        if (ContextCompat.checkSelfPermission(cameraPreviewTextureView.getContext(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {    // If
            // permissions are granted:
            if (cameraIsOpen)            // Exit immediately if the camera is already open.
                return;

            // Everything below runs only when the permission is granted and the camera is not
            // open.
            Utils.Log("Camera2 Initializing");

            startBackgroundThread();

            // Prepare for processing frames
            mProcessingThread = new Thread(frameProcessingRunnable);
            frameProcessingRunnable.setActive(true);
            mProcessingThread.start();

            // When the SurfaceTexture is not ready, the IOException is thrown after both threads
            // have already started. stop() is what ends them.
            if (cameraPreviewTextureView.isAvailable()) {
                // If the textureview has been set up correctly:
                final String errorCode =
                        cameraPreviewTextureView.configureTransform(previewSize, getDisplayRotation(),
                                getSensorRotation());

                if (!errorCode.equals(STATUS_OK) || cameraIsOpen) {
                    piggybackError(errorCode);
                } else {
                    try {
                        // Waits up to 10 s for a permit held by an open still waiting for its
                        // callback, or by a stop() in progress. The RuntimeException thrown on
                        // timeout is caught by this same try, so start() only logs it and returns.
                        if (!mCameraOpenCloseLock.tryAcquire(10000, TimeUnit.MILLISECONDS)) {
                            piggybackError(STATUS_CAMERA_BUSY_ERROR);
                            throw new RuntimeException("Time out waiting to lock camera opening.");
                        }
                        // Records that this call owns the permit, so releaseOpenPermit can hand it
                        // back.
                        mOpenPermitHeld.set(true);
                        // Otherwise we open the camera and setup everything:

                        try {
                            // Callbacks arrive on the background Handler. onOpened, onDisconnected
                            // or onError returns the permit, and onOpened continues the setup.
                            cameraManager.openCamera(cameraId, mStateCallback, mBackgroundHandler);
                            // binds onOpened, onDisconnected and onError
                        } catch (CameraAccessException | RuntimeException e) {
                            // Some failures also post onError; the permit goes back once.
                            releaseOpenPermit();
                            // The rethrown exception reaches the outer catch and is only logged.
                            throw e;
                        }

                    } catch (InterruptedException | CameraAccessException | RuntimeException e) {
                        Utils.Log(e.getMessage());
                    }
                }
            } else {
                throw new IOException("AutoFitTextureView for the camera preview not available.");
            }
        } else piggybackError(STATUS_CAMERA_ID_PERMISSIONS_ERROR);
    }

    /**
     * Closes the camera and stops the face detection
     */
    public void release() {
        // The availability callback is unregistered, but piggybackError still reaches the delegate
        // directly.
        Utils.Log("Camera2 Release");

        if (cameraManager != null) {
            cameraManager.unregisterAvailabilityCallback(mAvailabilityCallback);
        }

        // Closes the session first; stop() then finds mCaptureSession already null.
        closePreviewSession();

        // Closing the device and releasing the detector happen only once configureFaceDetector has
        // created a processor. After stop() has joined the worker,
        // frameProcessingRunnable.release() only closes the detector.
        if (frameProcessingRunnable != null) { // If the frame processor has been configured
            // (detector too):
            stop();
            frameProcessingRunnable.release();
        }
    }

    /**
     * Stops the face detection and closes the camera
     */
    public void stop() {
        // Ends the worker first, then takes the open/close permit so the camera is not closed
        // while an open is still waiting for its callback. The finally block returns that permit,
        // ends the HandlerThread and clears cameraIsOpen.
        Utils.Log("Camera2 Stop");
        try {

            // Wakes the worker from wait() so it sees mActive false and returns; without this the
            // join below would block forever.
            frameProcessingRunnable.setActive(false);
            if (mProcessingThread != null) {
                try {
                    mProcessingThread.join();
                } catch (InterruptedException e) {
                    Utils.Log("Frame processing thread interrupted on release.");
                }
                mProcessingThread = null;
            }

            // Blocks until any pending open has called back and released its permit.
            mCameraOpenCloseLock.acquire();
            if (mCaptureSession != null) {
                mCaptureSession.close();
                mCaptureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (imageReaderPreview != null) {
                imageReaderPreview.close();
                imageReaderPreview = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            mCameraOpenCloseLock.release();
            // The HandlerThread is stopped only after the device and reader are closed, so their
            // callbacks have a looper while closing starts.
            stopBackgroundThread();
            cameraIsOpen = false;
        }
    }

    /**
     * Releases the frame processor
     */
    public void releaseFrameProcessor() {
        // Stops and joins the worker like stop(), but leaves the camera open. release() then
        // closes the detector and clears faceDetector, which makes configureFaceDetector build a
        // new one.
        Utils.Log("Camera2 Release Frame Processor");

        frameProcessingRunnable.setActive(false);

        if (mProcessingThread != null) {
            try {
                mProcessingThread.join();
            } catch (InterruptedException e) {
                Utils.Log("Frame processing thread interrupted on release.");
            }
            mProcessingThread = null;
        }

        frameProcessingRunnable.release();
    }

    /**
     * Creates the preview capture session on the opened camera and starts the repeating request
     */
    private void createCameraPreviewSession() {
        // Runs on the camera HandlerThread from onOpened, with cameraDevice already set.
        Utils.Log("Camera 2 Create Preview Session");
        try {
            cameraSurface = cameraPreviewTextureView.getSurfaceTexture();
            // The preview buffer and the ImageReader get the same size, so detector pixel
            // coordinates and the transform use one scale.
            cameraSurface.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());

            imageReaderPreview =
                    ImageReader.newInstance(
                            previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 1);
            // Frames arrive on the background Handler, in order with the camera callbacks.
            imageReaderPreview.setOnImageAvailableListener(onImageAvailableCallback, mBackgroundHandler);

            Surface previewSurface = new Surface(cameraSurface);

            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

            previewRequestBuilder.addTarget(previewSurface);
            // Both surfaces are targets, so every repeating frame goes to the screen and to the
            // detector path. Both must also appear in the session's surface list below.
            previewRequestBuilder.addTarget(imageReaderPreview.getSurface());

            CameraCaptureSession.StateCallback captureStateCallback =
                    new CameraCaptureSession.StateCallback() {
                        // Delivered on the same HandlerThread as onOpened. Since onOpened sets
                        // cameraIsOpen right after this session is requested, this method sees it
                        // true unless the device was closed or reported an error in between.
                        @Override
                        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                            // Callback immediately after a CameraCaptureSession is fully configured
                            // and starts
                            // processing capture requests.

                            if (cameraDevice == null) return; // If the camera has been closed in
                            // the
                            // meantime (by stop() or release()) return.

                            // Pass the controller object to the CaptureSession
                            mCaptureSession = cameraCaptureSession;

                            try {
                                // Prepare and set the final CaptureRequest parameters
                                if (cameraIsOpen) { // Only if the camera wasn't stopped or
                                    // released in the meantime.

                                    previewRequestBuilder.set(
                                            CaptureRequest.CONTROL_AF_MODE, AFMode); // Default = 0 = OFF

                                    previewRequestBuilder.set(
                                            CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                                            FPS); // Default = 15

                                    previewRequestBuilder.set(
                                            CaptureRequest.LENS_FOCAL_LENGTH, focalLength);

                                    // Camera2 applies CONTROL_SCENE_MODE only when CONTROL_MODE is
                                    // USE_SCENE_MODE, so both keys are set together.
                                    if (enableFacePriority) {
                                        previewRequestBuilder.set(
                                                CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE);
                                        previewRequestBuilder.set(
                                                CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_FACE_PRIORITY);
                                    }

                                    mPreviewRequest = previewRequestBuilder.build(); // Build the
                                    // CaptureRequest
                                    try {
                                        // Send the request for continuous capture:
                                        if (mCaptureSession != null) {
                                            // Capture results and lost-buffer events go to
                                            // mCaptureCallback on the background Handler.
                                            mCaptureSession.setRepeatingRequest(mPreviewRequest,
                                                    mCaptureCallback, mBackgroundHandler);
                                        }
                                    } catch (IllegalArgumentException e) {
                                        // If the surface isn't configured:
                                        Utils.Log("Error while configuring repeating request: " + e.getMessage());
                                        // An unconfigured surface is reported to the delegate; a
                                        // CameraAccessException below is only logged.
                                        piggybackError(STATUS_SURFACE_UNCONFIGURED_ERROR);
                                    }
                                }
                            } catch (CameraAccessException e) {
                                Utils.Log(e.getMessage());
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                            // This is called when it was impossible to configure everything:
                            Utils.Log("Camera Configuration failed!");
                            // The session could not be built with the two surfaces, and the error
                            // is passed on through the availability delegate.
                            piggybackError(STATUS_SURFACE_UNCONFIGURED_ERROR);
                        }

                        @Override
                        public void onClosed(@NonNull CameraCaptureSession session) {
                            Utils.Log("Camera quit!");
                        }
                    };

            // The surface list must match the request targets added above, or setRepeatingRequest
            // rejects the request.
            cameraDevice.createCaptureSession(
                    Arrays.asList(previewSurface, imageReaderPreview.getSurface()),
                    captureStateCallback,
                    mBackgroundHandler);

        } catch (Error | CameraAccessException e) {
            // Errors and CameraAccessException are reported as busy; other runtime exceptions
            // propagate out to onOpened.
            piggybackError(STATUS_CAMERA_BUSY_ERROR);
            Utils.Log(e.getMessage());
        }
    }

    /**
     * Closes the camera preview session
     */
    private void closePreviewSession() {
        Utils.Log("Camera2 closePreviewSession()");

        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
    }

    /**
     * Reconfigures the preview transform and restarts the face detection
     */
    public void resumePreview() {
        // Reapplies the view transform and starts a new worker thread, without touching the camera
        // device or capture session.
        Utils.Log("Camera2 resumePreview()");

        final String errorCode =
                cameraPreviewTextureView.configureTransform(previewSize, getDisplayRotation(),
                        getSensorRotation());
        Utils.Log("status " + errorCode);
        // Only a STATUS_OK transform starts processing; any other code goes to the delegate.
        if (errorCode.equals(STATUS_OK)) {
            mProcessingThread = new Thread(frameProcessingRunnable);
            frameProcessingRunnable.setActive(true);
            mProcessingThread.start();
        } else {
            piggybackError(errorCode);
        }
    }

    /**
     * Reads the mode from the current processor, so it must not be called before
     * configureFaceDetector has created one.
     */
    public int getFaceDetectorMode() {
        return frameProcessingRunnable.faceDetectorMode;
    }

    /**
     * The expected detection rate is the FPS lower bound divided by the drop divisor. For example,
     * battery mode at 15 fps gives 15/15 = 1 detection per second, and another mode with two
     * detections in flight gives 15/2 = 7.5.
     */
    public float getFaceDetectorFPS() {
        return (float) FPS.getLower() / frameProcessingRunnable.processOneEveryThisMany;
    }

    /**
     * Defaults are fast mode with no landmarks and no classification. An unknown mode keeps these
     * defaults and the current FPS. The FPS chosen here reaches the camera only at the next
     * session configuration.
     */
    public void configureFaceDetector(FaceDetectionInterface faceDetectionInterface, int mode) {

        int performance = FaceDetectorOptions.PERFORMANCE_MODE_FAST;
        int landmark = FaceDetectorOptions.LANDMARK_MODE_NONE;
        int classification = FaceDetectorOptions.CLASSIFICATION_MODE_NONE;

        switch (mode) {
            case FACE_DETECTOR_MODE_BATTERY:
                setFPS(App.currentDeviceCharacteristics.getLowFPS());
                break;
            case FACE_DETECTOR_MODE_CALIBRATION:
                setFPS(App.currentDeviceCharacteristics.getLowFPS());
                landmark = FaceDetectorOptions.LANDMARK_MODE_ALL;
                break;
            case FACE_DETECTOR_MODE_BLINK_RATE:
                setFPS(App.currentDeviceCharacteristics.getHighFPS());
                landmark = FaceDetectorOptions.LANDMARK_MODE_ALL;
                classification = FaceDetectorOptions.CLASSIFICATION_MODE_ALL;
                break;
        }

        // A new detector is built only on the first call or when the mode changes; otherwise only
        // the interface is swapped. When faceDetector is null, the short-circuit skips
        // getFaceDetectorMode, which would otherwise read a null processor.
        if (faceDetector == null || getFaceDetectorMode() != mode) {
            // Captured before releaseFrameProcessor clears mProcessingThread, so processing
            // restarts only if it was running.
            boolean wasRunning = mProcessingThread != null;
            if (frameProcessingRunnable != null) {
                releaseFrameProcessor();
            }
            // Tracking is enabled because the success listener locks onto a face's tracking id. A
            // minimum face size of 0.3 is, by ML Kit's definition, the head width as a fraction of
            // image width.
            FaceDetectorOptions faceDetectorOptions =
                    new FaceDetectorOptions.Builder()
                            .setPerformanceMode(performance)
                            .setLandmarkMode(landmark)
                            .setClassificationMode(classification)
                            .setMinFaceSize(0.3f)
                            .enableTracking()
                            .build();

            faceDetector = FaceDetection.getClient(faceDetectorOptions);
            // The new processor creates its DetectionArea from previewSize and starts with the
            // full frame.
            frameProcessingRunnable = new FrameProcessingRunnable(mode);
            if (wasRunning) {
                mProcessingThread = new Thread(frameProcessingRunnable);
                frameProcessingRunnable.setActive(true);
                mProcessingThread.start();
            }
        }

        this.faceDetectionInterface = faceDetectionInterface;
    }

    @SuppressWarnings("BusyWait")
    public interface FaceDetectionInterface {
        void onFaceDetected(Bundle result);

        void onFaceLost();
    }

    public interface CameraAvailableInterface {
        void onCameraAvailable(String cameraID);

        void onCameraUnavailable(String cameraID);

        /**
         * Also reached through piggybackError.
         */
        void onCameraError(String cameraID,
                           String errorCode);          // Also used to deliver the permission
        // error, camera in use error and unconfigured preview.
    }

    public interface CameraStateInterface {
        void onClosed(CameraDevice camera);

        void onDisconnected(CameraDevice cameraDevice);

        void onError(CameraDevice cameraDevice, int error);

        void onOpened(CameraDevice cameraDevice);
    }

    /**
     * Static, so it holds no reference to the control; it only forwards to its delegate when one
     * is set.
     */
    private static class Camera2AvailabilityCallback extends CameraManager.AvailabilityCallback {
        private CameraAvailableInterface mDelegate;        // Delegated callback

        @Override
        public void onCameraAvailable(@NonNull String cameraId) {
            super.onCameraAvailable(cameraId);
            if (mDelegate != null) {
                mDelegate.onCameraAvailable(cameraId);
            }
        }

        @Override
        public void onCameraUnavailable(@NonNull String cameraId) {
            super.onCameraUnavailable(cameraId);
            if (mDelegate != null) {
                mDelegate.onCameraUnavailable(cameraId);
            }
        }
    }

    private class Camera2StateCallback extends CameraDevice.StateCallback {
        /**
         * Set by registerCamera2StateCallback; may be null.
         */
        private CameraStateInterface mDelegate;        // Delegated callback

        @Override
        public void onOpened(CameraDevice cameraDevice) {
            // This is called when the camera is open
            Utils.Log("Camera2 onOpened()");
            // The permit goes back first so a waiting stop() or start() can proceed. The device is
            // stored before createCameraPreviewSession, which reads it.
            releaseOpenPermit();
            DrasaLixCameraControl.this.cameraDevice = cameraDevice;
            createCameraPreviewSession();
            // Set only after the session is requested. onConfigured is queued on this same thread,
            // so it runs afterwards and sees true.
            cameraIsOpen = true;
            if (mDelegate != null) {
                mDelegate.onOpened(cameraDevice);
            }
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            // Returns the permit if the open was still pending, closes the device and clears the
            // state. The delegate receives the device after it has been closed.
            releaseOpenPermit();
            cameraDevice.close();
            DrasaLixCameraControl.this.cameraDevice = null;
            cameraIsOpen = false;
            if (mDelegate != null) {
                mDelegate.onDisconnected(cameraDevice);
            }
        }

        @Override
        public void onClosed(@NonNull CameraDevice camera) {
            super.onClosed(camera);

            // Only clears the flag; the device field has already been cleared by stop() or by the
            // other callbacks.
            cameraIsOpen = false;
            if (mDelegate != null) {
                mDelegate.onClosed(camera);
            }
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            // Handled the same way as a disconnect; the error code is passed to the delegate
            // unchanged.
            releaseOpenPermit();
            cameraDevice.close();
            DrasaLixCameraControl.this.cameraDevice = null;
            cameraIsOpen = false;
            if (mDelegate != null) {
                mDelegate.onError(cameraDevice, error);
            }
        }
    }

    /**
     * Handles every image available on preview frames.
     */
    private class OnImageAvailableCallback implements ImageReader.OnImageAvailableListener {
        /**
         * Counts frames since the last one handed to the processor, and resets to 0 at each
         * handoff.
         */
        private int frameCounter = 0;

        @Override
        public void onImageAvailable(ImageReader myImageReader) {

            // The drop divisor is refreshed on every frame, even after the camera has closed.
            frameProcessingRunnable.updateFrameDropping();

            // A closed camera skips acquiring, so frames that arrive after stop() are never
            // converted.
            if (cameraIsOpen) // Skip frames arriving after the camera was closed
                try {
                    frameCounter++;
                    Image frame = myImageReader.acquireNextImage();
                    // With divisor 3, counts 1 and 2 are dropped and count 3 is handed over, then
                    // the counter resets. A dropped frame writes the skip marker into the pending
                    // slot.
                    if (frameProcessingRunnable.shouldDropThisFrame(frameCounter)) {
                        frameProcessingRunnable.setNextFrame(null);
                    } else {
                        try {
                            // setNextFrame copies the pixels into a new array before it returns,
                            // so the image can be closed right after.
                            frameProcessingRunnable.setNextFrame(frame);
                        } catch (OutOfMemoryError err) {
                            Utils.Log("Out of memory while processing frame: " + err.getMessage());
                        }
                        frameCounter = 0;
                    }
                    // The reader holds one image, so closing it here lets the next frame be
                    // acquired.
                    if (frame != null)
                        frame.close();
                } catch (Error | IllegalStateException f) {
                    Utils.Log(Objects.requireNonNull(f.getMessage()));
                }
        }
    }

    /**
     * This helper class runs face detection on a background thread and delivers the
     * results to the registered {@link FaceDetectionInterface}.
     */
    private class FrameProcessingRunnable implements Runnable {

        /**
         * Marker written for dropped frames; the worker compares it by content.
         */
        private final byte[] FRAME_SKIP = new byte[1];
        /**
         * Guards the pending frame, its size, the counters, mActive and the DetectionArea. The
         * detector callbacks take it too.
         */
        private final Object mLock = new Object();
        /**
         * Holds only the latest frame, so a newer frame replaces one the worker has not taken yet.
         */
        private byte[] pendingPreviewFrame = null;   // The newest frame, not yet handed to the detector.
        private int pendingFrameWidth = 0;
        private int pendingFrameHeight = 0;
        private boolean mActive = true;
        private int processOneEveryThisMany = 1;
        /**
         * acquired counts frames submitted to the detector, and processed counts detections that
         * finished with success or failure. Their difference is the number of detections in
         * flight.
         */
        private int lastProcessedFrameId = 0;
        private int lastAcquiredFrameId = 0;

        /**
         * A single Bundle is filled by every successful detection and handed to the interface each
         * time.
         */
        private final Bundle result = new Bundle();

        private final DetectionArea detectionArea;
        private final int faceDetectorMode;

        /**
         * Requires previewSize to be set, since the DetectionArea is built from it here.
         */
        FrameProcessingRunnable(int faceDetectorMode) {
            Utils.Log("FrameProcessingRunnable created. Mode: " + faceDetectorMode);
            this.faceDetectorMode = faceDetectorMode;
            detectionArea = new DetectionArea(previewSize);
        }

        /**
         * As soon as the processor is set to active, this method is called in a background thread
         * and will, for every frame, fetch data from input array on and eventually run face
         * detect.
         */
        @Override
        public void run() {

            while (true) {
                // The lock is held while a frame is taken and submitted. Detection then runs
                // asynchronously, and its listeners take the lock again later.
                synchronized (mLock) {

                    // As long as we don't have any frames to process and we keep
                    // the processor active, wait.
                    while (mActive && (pendingPreviewFrame == null ||
                            Arrays.equals(pendingPreviewFrame, new byte[1]))
                    ) {
                        try { // Wait for next frame to be received from ImageReader
                            // wait() releases mLock, so setNextFrame and setActive can run; they
                            // call notifyAll to wake it.
                            mLock.wait();
                        } catch (InterruptedException e) {
                            Utils.Log("Frame processing loop terminated." + e);
                            return;
                        }
                    }

                    // If the processor was shut off while waiting:
                    if (!mActive) {
                        return; // exit
                    }

                    // Skipped frames carry no image data, for the others the detection runs
                    // in the background.
                    if (!Arrays.equals(pendingPreviewFrame, FRAME_SKIP)) {
                        try {
                            // Counted before submission, so updateFrameDropping sees the detection
                            // as in flight until a listener counts it as processed.
                            lastAcquiredFrameId++;
                            // Width and height are the crop size when a half area is active, and
                            // the rotation comes from the preview view.
                            faceDetector.process(InputImage.fromByteArray(
                                            pendingPreviewFrame,
                                            pendingFrameWidth,
                                            pendingFrameHeight,
                                            cameraPreviewTextureView.getFaceDetectorFrameRotation(),
                                            ImageFormat.NV21
                                    )
                            ).addOnSuccessListener(faceDetectionListener)
                                    .addOnFailureListener(e -> {
                                        synchronized (mLock) {
                                            // Failures also count as processed, so the in-flight
                                            // gap shrinks and frame dropping can ease.
                                            lastProcessedFrameId++;
                                        }
                                        Utils.Log("Face detection failed: " + e.getMessage());
                                    });
                        } catch (Throwable t) {
                            Utils.Log(
                                    "Detect in image exception: "
                                            + t.getMessage()
                                            + " active: "
                                            + mActive
                                            + ", detector is null: "
                                            + (faceDetector == null));
                        }
                    }

                    // Emptying the slot makes the loop wait for the next frame.
                    pendingPreviewFrame = null;
                }
            }
        }

        /**
         * If the worker thread is still alive, this calls the outer stop(), which also closes the
         * camera. Clearing faceDetector makes configureFaceDetector build a new one.
         */
        void release() {
            if (mProcessingThread != null && mProcessingThread.getState() != Thread.State.TERMINATED) {
                stop();
            }
            if (faceDetector != null) {
                faceDetector.close();
                faceDetector = null;
            }
        }

        /**
         * Zeroing both counters resets the drop divisor to 1 for non-battery modes, and notifyAll
         * wakes a waiting worker so it sees the new flag.
         */
        void setActive(boolean active) {
            synchronized (mLock) {
                lastAcquiredFrameId = 0;
                lastProcessedFrameId = 0;
                mActive = active;
                mLock.notifyAll();
            }
        }

        /**
         * Sets the frame data received from the camera, and
         * notifies the processing thread to continue.
         */
        void setNextFrame(Image image) {
            synchronized (mLock) {
                if (image == null) {
                    pendingPreviewFrame = FRAME_SKIP;
                } else {
                    // With a half area active, the frame is cropped around the last face. If
                    // cropping throws, the area goes back to full and the uncropped frame is used.
                    if (detectionArea.isFull()) {
                        pendingPreviewFrame = YUV420ToNV21(image);
                    } else {
                        byte[] nv21 = YUV420ToNV21(image);
                        try {
                            pendingPreviewFrame = cropNV21(nv21, previewSize.getWidth(), detectionArea.getRect());
                        } catch (Exception e) {
                            Utils.Log("Frame cropping error: " + e.getMessage());
                            detectionArea.setFull();
                            pendingPreviewFrame = nv21;
                        }
                    }
                    // Read after any fallback to full, so the size always matches the stored
                    // frame.
                    pendingFrameWidth = detectionArea.getWidth();
                    pendingFrameHeight = detectionArea.getHeight();
                }
                mLock.notifyAll();
            }
        }

        /**
         * Battery mode (0) keeps one frame in every FPS lower-bound frames, e.g. 1 in 15. Other
         * modes keep one frame per detection in flight, clamped to between 1 and the lower bound.
         * For example, 5 acquired and 2 processed gives a divisor of 3.
         */
        private void updateFrameDropping() {
            if (getFaceDetectorMode() == 0) {
                processOneEveryThisMany = FPS.getLower();
            } else {
                processOneEveryThisMany = Math.min(FPS.getLower(), Math.max(1, lastAcquiredFrameId - lastProcessedFrameId));
            }
        }

        /**
         * The counter is reset after each handoff, so with divisor 1 no frame is dropped, and with
         * divisor N every Nth frame is kept.
         */
        private boolean shouldDropThisFrame(int frameNumber) {
            return frameNumber % processOneEveryThisMany != 0;
        }

        /**
         * Processes the detection results and delivers them to the registered
         * {@link FaceDetectionInterface}.
         */
        private final OnSuccessListener<List<Face>> faceDetectionListener =
                new OnSuccessListener<List<Face>>() {
                    private static final int FACE_LOST = -1;
                    PointF leftEye;
                    PointF rightEye;
                    PointF noseBase;
                    Float leftEyeProbability;
                    Float rightEyeProbability;
                    FaceLandmark leftEyeLandmark;
                    FaceLandmark rightEyeLandmark;
                    FaceLandmark noseBaseLandmark;

                    double faceHalfAngle;
                    Face face;

                    int faceTrackingId = FACE_LOST;
                    float rawDistanceHead = 0;
                    float rawDistanceIPD = 0;

                    @Override
                    public void onSuccess(List<Face> faces) {
                        synchronized (mLock) {

                            // Counted as processed before anything else, so frame dropping eases
                            // even when the result is ignored.
                            lastProcessedFrameId++;

                            int newFaceTrackingId = FACE_LOST;
                            // No faces clears the tracked id, widens the search back to the full
                            // frame and reports the loss.
                            if (faces.isEmpty()) {
                                faceTrackingId = FACE_LOST;
                                detectionArea.setFull();
                                if (faceDetectionInterface != null) {
                                    faceDetectionInterface.onFaceLost();
                                }
                            } else {
                                // Only the first face in the list is measured.
                                face = faces.get(0);

                                // This block prevents setting a new face if another is already
                                // being tracked
                                if (faceTrackingId == FACE_LOST && face.getTrackingId() != null)
                                    faceTrackingId = newFaceTrackingId = face.getTrackingId();
                                // One face is always accepted. With two or more faces, the frame
                                // is used only when no id was held before this call, either
                                // because this call just adopted the first face's id or because
                                // both ids stay FACE_LOST since the face had none. Once an id is
                                // held, frames with several faces are skipped, even if the first
                                // face carries that id.
                                if (faces.size() == 1 || newFaceTrackingId == faceTrackingId) {
                                    result.putInt(KEY_DETECTION_RESULT_MODE, getFaceDetectorMode());
                                    result.putParcelable(KEY_DETECTION_RESULT_FACE_RECT, detectionArea.getRect());

                                    // Bounding box width in pixels times the per-pixel angle gives
                                    // the angle the head covers. Cropping does not scale the
                                    // frame, so the pixel angle still applies.
                                    faceHalfAngle = face.getBoundingBox().width() * previewPixelAngle / 2.0f;
                                    // Example: a 200 px wide face at 0.001 rad per pixel gives a
                                    // half angle of 0.1. Then 75 / tan(0.1) is about 747.5, which
                                    // is above the floor of 60.
                                    rawDistanceHead = (float) Math.max(DEFAULT_IPD, (DEFAULT_HEAD_WIDTH / 2) / Math.tan(faceHalfAngle));

                                    switch (getFaceDetectorMode()) {
                                        case FACE_DETECTOR_MODE_BATTERY:
                                            result.putFloatArray(KEY_DETECTION_RESULT_DISTANCE, new float[]{rawDistanceHead});
                                            break;
                                        case FACE_DETECTOR_MODE_CALIBRATION:
                                            leftEyeLandmark = face.getLandmark(FaceLandmark.LEFT_EYE);
                                            rightEyeLandmark = face.getLandmark(FaceLandmark.RIGHT_EYE);

                                            if (leftEyeLandmark != null)
                                                leftEye = leftEyeLandmark.getPosition();
                                            if (rightEyeLandmark != null)
                                                rightEye = rightEyeLandmark.getPosition();

                                            // Both eye points may come from earlier faces when
                                            // landmarks are missing. When either point has never
                                            // been set, no distance is written in this call.
                                            if (leftEye != null && rightEye != null) {
                                                // To get the distance from the two eyes:
                                                // c = sqrt(sum(p(xi) - p(yi))^2)
                                                // where c = eyes' distance and p(xi) = point(x1)
                                                double fullAngle = Math.sqrt(Math.pow(Math.abs(leftEye.x - rightEye.x), 2) + Math.pow(Math.abs(leftEye.y - rightEye.y), 2)) * previewPixelAngle;
                                                faceHalfAngle = fullAngle / 2.0f;
                                                // Example: eyes 80 px apart at 0.001 rad per pixel
                                                // give a half angle of 0.04, and 30 / tan(0.04) is
                                                // about 749.6.
                                                rawDistanceIPD = (float) Math.max(DEFAULT_IPD, (DEFAULT_IPD / 2) / Math.tan(faceHalfAngle));
                                                result.putFloatArray(KEY_DETECTION_RESULT_DISTANCE, new float[]{rawDistanceHead, rawDistanceIPD});
                                            }
                                            break;
                                        case FACE_DETECTOR_MODE_BLINK_RATE:
                                            leftEyeLandmark = face.getLandmark(FaceLandmark.LEFT_EYE);
                                            rightEyeLandmark = face.getLandmark(FaceLandmark.RIGHT_EYE);
                                            noseBaseLandmark = face.getLandmark(FaceLandmark.NOSE_BASE);

                                            leftEyeProbability = face.getLeftEyeOpenProbability();
                                            rightEyeProbability = face.getRightEyeOpenProbability();

                                            // Missing landmarks become new (0,0) points and
                                            // missing probabilities become 0, so every key in this
                                            // mode is always written.
                                            if (leftEyeLandmark != null)
                                                leftEye = leftEyeLandmark.getPosition();
                                            else leftEye = new PointF(0, 0);
                                            if (rightEyeLandmark != null)
                                                rightEye = rightEyeLandmark.getPosition();
                                            else rightEye = new PointF(0, 0);
                                            if (noseBaseLandmark != null)
                                                noseBase = noseBaseLandmark.getPosition();
                                            else noseBase = new PointF(0, 0);

                                            if (leftEyeProbability == null)
                                                leftEyeProbability = 0f;
                                            if (rightEyeProbability == null)
                                                rightEyeProbability = 0f;

                                            // With previewPixelAngle we now transform the pixel
                                            // data into angles relative to the nose.
                                            // In this way we make the data independent of camera
                                            // resolution.
                                            leftEye.x = (leftEye.x - noseBase.x) * previewPixelAngle;
                                            leftEye.y = (leftEye.y - noseBase.y) * previewPixelAngle;
                                            rightEye.x = (rightEye.x - noseBase.x) * previewPixelAngle;
                                            rightEye.y = (rightEye.y - noseBase.y) * previewPixelAngle;

                                            result.putFloatArray(KEY_DETECTION_RESULT_DISTANCE, new float[]{rawDistanceHead});
                                            result.putFloatArray(KEY_DETECTION_RESULT_EYE_PROBABILITY, new float[]{leftEyeProbability, rightEyeProbability});
                                            result.putFloatArray(KEY_DETECTION_RESULT_EYE_POSITION, new float[]
                                                    {leftEye.x, leftEye.y, rightEye.x, rightEye.y});
                                            break;
                                    }

                                    // Tries to narrow the next frames to a square around this
                                    // face. It only has an effect while the full area is in use.
                                    detectionArea.setHalf(face.getBoundingBox());

                                    if (faceDetectionInterface != null) {
                                        faceDetectionInterface.onFaceDetected(result);
                                    }
                                }
                            }
                        }
                    }
                };

        /**
         * The region of each frame given to the detector: either the whole preview or a fixed-size
         * square placed around the last face. Changes are made under mLock.
         */
        private class DetectionArea {
            private final Rect halfPreviewArea;
            private final Rect fullPreviewArea;

            private Rect currentArea;
            private boolean currentAreaIsFull;

            DetectionArea(Size previewSize) {
                fullPreviewArea = new Rect(0, 0, previewSize.getWidth(), previewSize.getHeight());

                int width = (int) Math.floor(previewSize.getWidth() / 2f);
                int height = (int) Math.floor(previewSize.getHeight() / 2f);

                // The square's side is half of the shorter preview dimension, e.g. 240x240 for a
                // 640x480 preview.
                halfPreviewArea = new Rect(0, 0, Math.min(width, height), Math.min(width, height));

                currentArea = fullPreviewArea;
                currentAreaIsFull = true;
            }

            public int getWidth() {
                return currentArea.width();
            }

            public int getHeight() {
                return currentArea.height();
            }

            /**
             * Returns the live Rect. cropNV21 may shift it in place, and the result Bundle stores
             * it.
             */
            public Rect getRect() {
                return currentArea;
            }

            public boolean isFull() {
                return currentAreaIsFull;
            }

            public void setFull() {
                synchronized (mLock) {
                    currentArea = fullPreviewArea;
                    currentAreaIsFull = true;
                }
            }

            /**
             * Does nothing when a half area is already active or the face is wider than the
             * square. Otherwise it centres the square on the face, as mapped through the preview
             * view, and then pushes it back inside the frame.
             */
            public void setHalf(Rect newArea) {
                synchronized (mLock) {
                    // Only shrink from the full area, and only if the face fits in the half area
                    if (!currentAreaIsFull || newArea.width() > halfPreviewArea.width())
                        return;

                    Rect newHalf = new Rect(halfPreviewArea);

                    Rect transformedArea = cameraPreviewTextureView.transformCoordinates(newArea);

                    int subX = (int) Math.floor(newHalf.width() / 2f);
                    int subY = (int) Math.floor(newHalf.height() / 2f);

                    newHalf.offset(transformedArea.centerX() - subX, transformedArea.centerY() - subY);

                    // Example in a 640x480 preview with a 240 square centred at (600,100): the
                    // square spans 480..720 by -20..220, so fixT is 20, fixR is -80 and fixB
                    // reuses fixT. The offset moves it to 400..640 by 0..240.
                    int fixL = (newHalf.left < 0) ? -newHalf.left : 0;
                    int fixT = (newHalf.top < 0) ? -newHalf.top : 0;
                    int fixR = (newHalf.right > fullPreviewArea.width()) ? -(newHalf.right - fullPreviewArea.width()) : fixL;
                    int fixB = (newHalf.bottom > fullPreviewArea.height()) ? -(newHalf.bottom - fullPreviewArea.height()) : fixT;

                    newHalf.offset(fixR, fixB);

                    // Safety checks
                    if (newHalf.width() < 100 || newHalf.height() <= 100 ||
                            newHalf.width() > fullPreviewArea.width() || newHalf.height() > fullPreviewArea.height())
                        return;

                    currentArea = new Rect(newHalf);
                    currentAreaIsFull = false;
                }
            }
        }
    }

    public static class Builder {
        private final DrasaLixCameraControl cameraControl;

        /**
         * The view is stored before setCameraId, which takes its CameraManager from the view's
         * context. Preview size, display rotation, pixel angle and the detector are left to the
         * setters and configureFaceDetector.
         */
        public Builder(CameraPreviewTextureView cameraPreviewTextureView) {
            cameraControl = new DrasaLixCameraControl();

            if (cameraPreviewTextureView.getContext() == null) {
                throw new IllegalArgumentException("No context supplied.");
            }

            cameraControl.cameraPreviewTextureView = cameraPreviewTextureView;

            cameraControl.setCameraId(App.currentDeviceCharacteristics.getCameraId());
            cameraControl.setSensorOrientation(App.currentDeviceCharacteristics.getSensorOrientation());
            cameraControl.setAFMode(App.currentDeviceCharacteristics.getAFMode());
            cameraControl.setFocalLength(App.currentDeviceCharacteristics.getFocalLength());
            cameraControl.setFacePriority(App.currentDeviceCharacteristics.supportsFacePriority());
            cameraControl.setFPS(App.currentDeviceCharacteristics.getLowFPS());
        }

        /**
         * Every call returns the same instance built by the constructor.
         */
        public DrasaLixCameraControl build() {
            return cameraControl;
        }
    }
}
