// Stand-in for ML Kit's com.google.mlkit.vision.face.FaceDetector, written for this app
// (org.drasalix.myopia): process(InputImage) and close(), the members its callers use. There is
// no face model here: process() reports the faces last handed to FaceDetection.setNextFaces, as a
// completed Task from the served play-services-tasks. Not the library's source.
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

/**
 * A detector made by {@link FaceDetection#getClient(FaceDetectorOptions)}. Each processed frame
 * shows the faces set with {@link FaceDetection#setNextFaces(List)} (none until then), reported as
 * this detector's options allow: landmarks only with LANDMARK_MODE_ALL, eye-open probabilities
 * only with CLASSIFICATION_MODE_ALL, tracking ids only with enableTracking(). The minimum face size
 * is kept in the options but not applied: the faces handed in are reported as given.
 */
public class FaceDetector implements Closeable {

    private final FaceDetectorOptions options;
    private volatile boolean closed = false;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options != null ? options : new FaceDetectorOptions.Builder().build();
    }

    /**
     * A completed Task with the faces in the frame (an empty list for none). After close(), a
     * failed Task. A null image throws, as there is nothing to process.
     */
    public Task<List<Face>> process(InputImage image) {
        if (image == null) throw new NullPointerException("image");
        if (closed) {
            return Tasks.forException(new IllegalStateException("This detector is already closed"));
        }
        List<Face> shown = FaceDetection.currentFaces();
        List<Face> result = new ArrayList<>(shown.size());
        for (Face f : shown) result.add(f.shapedBy(options));
        return Tasks.forResult(result);
    }

    @Override
    public void close() {
        closed = true;
    }
}
