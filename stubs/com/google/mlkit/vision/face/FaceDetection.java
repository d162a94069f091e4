// Stand-in for ML Kit's com.google.mlkit.vision.face.FaceDetection, written for this app
// (org.drasalix.myopia): getClient(options), the member its callers use, plus setNextFaces, the
// way a run or test hands in what the camera frames show (no face model is served here). Not the
// library's source.
package com.google.mlkit.vision.face;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Makes face detectors, and holds the faces the camera currently sees. */
public final class FaceDetection {

    private static volatile List<Face> nextFaces = Collections.emptyList();

    private FaceDetection() {
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }

    /**
     * Sets the faces that every frame processed from now on shows, until set again; null or an
     * empty list means no face. Coordinates are in the processed image's pixels. Applies to all
     * detectors, including ones already made.
     */
    public static void setNextFaces(List<Face> faces) {
        nextFaces = faces == null
                ? Collections.<Face>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(faces));
    }

    static List<Face> currentFaces() {
        return nextFaces;
    }
}
