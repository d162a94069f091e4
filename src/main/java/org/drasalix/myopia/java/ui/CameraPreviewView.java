package org.drasalix.myopia.java.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.parse.Parse;

import org.drasalix.myopia.R;
import org.drasalix.myopia.java.camera.CameraPreviewTextureView;
import org.drasalix.myopia.java.utils.Utils;

/**
 * Holds a camera preview layout and attaches it to a WindowManager as a full-screen, fully
 * transparent overlay window. This View itself is never drawn.
 */
public class CameraPreviewView extends View {
    /*
        variables
        ... pre-set
     */

    public final static int STATUS_OK = 1;
    public final static int STATUS_ERROR_OVERLAY_PERMISSION = 2;
    public final static int STATUS_ERROR_OTHER = 3;

    /*
        variables
        ... tracking
     */

    private boolean viewIsAddedByManager = false;
    public boolean surfaceTextureAvailable = false;

    /*
        objects
     */

    private final View view;

    private final CameraPreviewTextureView atv_camera_preview;

    private final WindowManager.LayoutParams params;

    private CameraPreviewSurfaceStateInterface surfaceStateInterface;

    /*
        constructor
     */

    public CameraPreviewView(Context context, WindowManager windowManager) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context.getApplicationContext());

        params = new WindowManager.LayoutParams();
        // Not focusable and not touchable, so the overlay never takes input from whatever lies
        // beneath it.
        params.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.gravity = Gravity.START | Gravity.BOTTOM;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.format = PixelFormat.RGB_888;
        // This window type needs the draw-over-other-apps permission, which add() checks first.
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

        // Alpha 0 keeps the overlay invisible to the user.
        params.alpha = 0f;

        view = inflater.inflate(R.layout.layout_camera_preview_view, null, false);

        atv_camera_preview = view.findViewById(R.id.atv_camera_preview);
        atv_camera_preview.setSurfaceTextureListener(new CameraPreviewSurfaceTextureListener());

        // The status of this add is discarded. If the overlay permission is missing, the caller
        // has to call add() again later.
        if (windowManager != null)
            add(windowManager);
    }

    /*
        public methods
     */

    public int add(WindowManager windowManager) {
        // A null manager or an already attached view returns STATUS_ERROR_OTHER, so a second add()
        // does not report STATUS_OK.
        if (windowManager != null && view != null && !viewIsAddedByManager) {

            if (!Settings.canDrawOverlays(Parse.getApplicationContext())) {

                return STATUS_ERROR_OVERLAY_PERMISSION;
            } else {

                windowManager.addView(view, params);
                // This flag pairs add with remove, so the view is never added twice or removed
                // when it is not attached.
                viewIsAddedByManager = true;
                Utils.Log("CameraPreviewView added to manager");
                return STATUS_OK;
            }
        }

        return STATUS_ERROR_OTHER;
    }

    public void remove(WindowManager windowManager) {
        if (windowManager != null && view != null && viewIsAddedByManager) {
            windowManager.removeView(view);
            viewIsAddedByManager = false;
        }
    }

    public CameraPreviewTextureView getCameraPreviewTextureView() {
        return atv_camera_preview;
    }

    /*
        classes
     */

    public interface CameraPreviewSurfaceStateInterface {

        void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height);

        void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height);

        boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface);

        void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface);

    }

    public class CameraPreviewSurfaceTextureListener implements TextureView.SurfaceTextureListener {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

            // Set before forwarding, so the listener already sees the surface as available.
            surfaceTextureAvailable = true;

            if (surfaceStateInterface != null)
                surfaceStateInterface.onSurfaceTextureAvailable(surface, width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
            if (surfaceStateInterface != null)
                surfaceStateInterface.onSurfaceTextureSizeChanged(surface, width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
            surfaceTextureAvailable = false;

            if (surfaceStateInterface != null)
                return surfaceStateInterface.onSurfaceTextureDestroyed(surface);
            else
                return false;
        }

        @Override
        public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
            if (surfaceStateInterface != null)
                surfaceStateInterface.onSurfaceTextureUpdated(surface);
        }
    }

    /*
        getter & setter
     */

    public void setCameraPreviewSurfaceStateInterface(CameraPreviewSurfaceStateInterface surfaceStateInterface) {
        // The available callback is not replayed. A listener set after the surface exists should
        // check surfaceTextureAvailable.
        this.surfaceStateInterface = surfaceStateInterface;
    }


}
