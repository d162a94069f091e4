// Stand-in for ML Kit's com.google.mlkit.vision.face.FaceDetectorOptions, written for this app
// (org.drasalix.myopia): the mode constants and Builder calls its callers use, plus getters the
// stand-in FaceDetector reads (package-private). Not the library's source.
package com.google.mlkit.vision.face;

/** What a face detector reports: landmarks, eye classification, tracking ids. */
public class FaceDetectorOptions {

    public static final int PERFORMANCE_MODE_FAST = 1;

    public static final int LANDMARK_MODE_NONE = 1;
    public static final int LANDMARK_MODE_ALL = 2;

    public static final int CLASSIFICATION_MODE_NONE = 1;
    public static final int CLASSIFICATION_MODE_ALL = 2;

    private final int performanceMode;
    private final int landmarkMode;
    private final int classificationMode;
    private final float minFaceSize;
    private final boolean trackingEnabled;

    private FaceDetectorOptions(Builder b) {
        this.performanceMode = b.performanceMode;
        this.landmarkMode = b.landmarkMode;
        this.classificationMode = b.classificationMode;
        this.minFaceSize = b.minFaceSize;
        this.trackingEnabled = b.trackingEnabled;
    }

    int getPerformanceMode() {
        return performanceMode;
    }

    int getLandmarkMode() {
        return landmarkMode;
    }

    int getClassificationMode() {
        return classificationMode;
    }

    float getMinFaceSize() {
        return minFaceSize;
    }

    boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    @Override
    public String toString() {
        return "FaceDetectorOptions(performance=" + performanceMode + ", landmarks=" + landmarkMode
                + ", classification=" + classificationMode + ", minFaceSize=" + minFaceSize
                + ", tracking=" + trackingEnabled + ")";
    }

    public static class Builder {
        private int performanceMode = PERFORMANCE_MODE_FAST;
        private int landmarkMode = LANDMARK_MODE_NONE;
        private int classificationMode = CLASSIFICATION_MODE_NONE;
        private float minFaceSize = 0.1f;
        private boolean trackingEnabled = false;

        public Builder() {
        }

        public Builder setPerformanceMode(int mode) {
            this.performanceMode = mode;
            return this;
        }

        public Builder setLandmarkMode(int mode) {
            this.landmarkMode = mode;
            return this;
        }

        public Builder setClassificationMode(int mode) {
            this.classificationMode = mode;
            return this;
        }

        /** Smallest face to report, as a fraction of the image width (kept, see FaceDetector). */
        public Builder setMinFaceSize(float size) {
            this.minFaceSize = size;
            return this;
        }

        public Builder enableTracking() {
            this.trackingEnabled = true;
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(this);
        }
    }
}
