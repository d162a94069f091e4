// Stand-in for ML Kit's com.google.mlkit.vision.face.FaceLandmark, written for this app
// (org.drasalix.myopia): the landmark constants and getPosition() its callers use, plus a public
// constructor so a run or test can describe a face. Not the library's source.
package com.google.mlkit.vision.face;

import android.graphics.PointF;

/** One point on a face (an eye, the nose base) in the processed image's pixel coordinates. */
public class FaceLandmark {

    public static final int LEFT_EYE = 4;
    public static final int RIGHT_EYE = 10;
    public static final int NOSE_BASE = 6;

    private final int landmarkType;
    private final float x;
    private final float y;

    /**
     * @param landmarkType one of {@link #LEFT_EYE}, {@link #RIGHT_EYE}, {@link #NOSE_BASE}
     * @param position     where it is, in the processed image's pixels
     */
    public FaceLandmark(int landmarkType, PointF position) {
        this.landmarkType = landmarkType;
        this.x = position == null ? 0f : position.x;
        this.y = position == null ? 0f : position.y;
    }

    int getLandmarkType() {
        return landmarkType;
    }

    /**
     * A new point on each call: the app rewrites the returned point in place, and a face handed
     * in once may be reported again on later frames.
     */
    public PointF getPosition() {
        return new PointF(x, y);
    }

    @Override
    public String toString() {
        return "FaceLandmark(type=" + landmarkType + ", x=" + x + ", y=" + y + ")";
    }
}
