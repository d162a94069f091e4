// Stand-in for ML Kit's com.google.mlkit.vision.face.Face, written for this app
// (org.drasalix.myopia): the getters its callers use, plus a public constructor so a run or test
// can describe the face the next frame shows (see FaceDetection.setNextFaces). Not the library's
// source.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A detected face, in the processed image's pixel coordinates. */
public class Face {

    private final Rect boundingBox;
    private final Integer trackingId;
    private final Float leftEyeOpenProbability;
    private final Float rightEyeOpenProbability;
    private final List<FaceLandmark> landmarks;

    /**
     * @param boundingBox             the face's box in the image (required; copied)
     * @param trackingId              the id that follows this face across frames, or null
     * @param leftEyeOpenProbability  0..1, or null when not known
     * @param rightEyeOpenProbability 0..1, or null when not known
     * @param landmarks               eyes, nose base...; null or empty for none
     */
    public Face(Rect boundingBox, Integer trackingId, Float leftEyeOpenProbability,
                Float rightEyeOpenProbability, List<FaceLandmark> landmarks) {
        if (boundingBox == null) throw new IllegalArgumentException("boundingBox is required");
        this.boundingBox = new Rect(boundingBox);
        this.trackingId = trackingId;
        this.leftEyeOpenProbability = leftEyeOpenProbability;
        this.rightEyeOpenProbability = rightEyeOpenProbability;
        this.landmarks = landmarks == null
                ? Collections.<FaceLandmark>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(landmarks));
    }

    /** A copy of the face's box. */
    public Rect getBoundingBox() {
        return new Rect(boundingBox);
    }

    public Integer getTrackingId() {
        return trackingId;
    }

    /** The landmark of that type, or null if the face has none. */
    public FaceLandmark getLandmark(int landmarkType) {
        for (FaceLandmark l : landmarks) {
            if (l.getLandmarkType() == landmarkType) return l;
        }
        return null;
    }

    public Float getLeftEyeOpenProbability() {
        return leftEyeOpenProbability;
    }

    public Float getRightEyeOpenProbability() {
        return rightEyeOpenProbability;
    }

    /** This face as a detector with these options reports it (see FaceDetector.process). */
    Face shapedBy(FaceDetectorOptions options) {
        boolean landmarksOn = options.getLandmarkMode() == FaceDetectorOptions.LANDMARK_MODE_ALL;
        boolean classificationOn = options.getClassificationMode() == FaceDetectorOptions.CLASSIFICATION_MODE_ALL;
        return new Face(boundingBox,
                options.isTrackingEnabled() ? trackingId : null,
                classificationOn ? leftEyeOpenProbability : null,
                classificationOn ? rightEyeOpenProbability : null,
                landmarksOn ? landmarks : null);
    }

    @Override
    public String toString() {
        return "Face(box=" + boundingBox + ", trackingId=" + trackingId
                + ", leftEyeOpen=" + leftEyeOpenProbability + ", rightEyeOpen=" + rightEyeOpenProbability
                + ", landmarks=" + landmarks + ")";
    }
}
