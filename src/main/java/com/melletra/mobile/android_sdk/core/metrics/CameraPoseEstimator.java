/*
 * Estimates a tilt angle in degrees for a square code from its four detected image corners. When
 * an intrinsic matrix K is known, it fits a homography from fixed reference corners to the
 * detected ones, turns that into a view transform and reads the angle off its rotation. Without K
 * it falls back to a side-length estimate and gathers homographies from frames of the same decoded
 * message at distinct angle bins. From three of them it estimates K, moving UNCALIBRATED to
 * BASIC_CALIBRATION, and the first later re-estimate moves to REFINED_CALIBRATION. All state is
 * changed only through the synchronized computeAngle, which returns the angle and current state in
 * a PoseInfo.
 */
package com.melletra.mobile.android_sdk.core.metrics;

import Jama.Matrix;

import android.util.Log;

import com.melletra.mobile.android_sdk.core.FPoint;
import com.melletra.mobile.android_sdk.def.CameraPoseSetup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class CameraPoseEstimator {
    /**
     * Picks the branch taken in computeAngle; it only ever advances, since reset leaves it
     * untouched.
     */
    private CameraPoseSetup calibrationState;
    private Matrix cameraMatrix;
    private FPoint[] cachedPoints;     // reference points for the cached size and scale
    private int cachedQrSize, cachedModuleScale;  // cache key of the reference points
    private String expectedMessage="";
    private HomographyEstimator homographyEstimator=new HomographyEstimator();
    /**
     * Unit z axis as a 3x1 column; angleFromTransform uses it to pick out the third row of the
     * view matrix.
     */
    private Matrix viewNormal=new Matrix(new double[][]{{0.0},
                                                        {0.0},
                                                        {1.0},}, 3, 1);
    /**
     * Bins of coarse angles that already produced a reference, so each calibration homography
     * comes from a different tilt; cleared by reset.
     */
    private HashSet<Integer> seenAngleBins=new HashSet<Integer>();
    private List<CalibrationReference> calibrationReferences=new ArrayList<CalibrationReference>();
    /**
     * Null with the no-argument constructor until the first intrinsic estimate succeeds;
     * getViewTransform returns null meanwhile.
     */
    private ExtrinsicViewEstimator extrinsicEstimator;
    
    /**
     * Puts kMatrix[0] and [1] on the diagonal, [2] and [3] in the third column and [4] at row 0,
     * column 1, so the array needs at least five entries.
     */
    public CameraPoseEstimator(float[] kMatrix) {
        this.cameraMatrix = new Matrix(new double[][]{
                {kMatrix[0], kMatrix[4], kMatrix[2]},
                {0        , kMatrix[1], kMatrix[3]},
                {0        , 0         , 1        },
        }, 3, 3);
        this.extrinsicEstimator = new ExtrinsicViewEstimator(this.cameraMatrix);
        this.calibrationState = CameraPoseSetup.CAMERA_PROVIDED;
    }

    public CameraPoseEstimator(Matrix kMatrix) {
        this.cameraMatrix = kMatrix;
        this.extrinsicEstimator = new ExtrinsicViewEstimator(this.cameraMatrix);
        this.calibrationState = CameraPoseSetup.CAMERA_PROVIDED;
    }

    public CameraPoseEstimator() {
        this.calibrationState = CameraPoseSetup.UNCALIBRATED;
    }

    /**
     * Needs at least four points in the corner order of buildReferencePoints, because the log line
     * reads qrpoints[0..3] before any branch.
     */
    public synchronized PoseInfo computeAngle(String data, FPoint[] qrpoints, int qrSize, int moduleScale, int width, int height){
        Log.d("CamPose", "QR points: (" + qrpoints[0].getX()+","+qrpoints[0].getY()+"), "+
                "(" + qrpoints[1].getX()+","+qrpoints[1].getY()+"), "+
                "(" + qrpoints[2].getX()+","+qrpoints[2].getY()+"), "+
                "(" + qrpoints[3].getX()+","+qrpoints[3].getY()+")  "
        );

        // A provided or refined K goes straight to the homography pose; BASIC_CALIBRATION still
        // tries to improve K first.
        if (this.calibrationState == CameraPoseSetup.CAMERA_PROVIDED ||
            this.calibrationState == CameraPoseSetup.REFINED_CALIBRATION) {
            return new PoseInfo(this.angleFromProvidedCalibration(qrpoints, qrSize, moduleScale), this.calibrationState);

        } else if (this.calibrationState == CameraPoseSetup.BASIC_CALIBRATION) {
            return new PoseInfo(this.refineAngle(qrpoints, qrSize, moduleScale, width, height), this.calibrationState);

        } else {
            double angle = coarseAngle(qrpoints, qrSize);
            Log.d("CamPose", "coarse angle: " + angle);
            if( this.isExpectedMessage(data) ){

                if( isNewAngleBin(angle) ) {
                    Log.d("CamPose", "is useful ");

                    addCalibrationReference(qrpoints, angle, qrSize, moduleScale);

                    double centerX = width / 2.0;
                    double centerY = height / 2.0;

                    // Three references from different bins are the fewest accepted here; a null K
                    // keeps the state UNCALIBRATED and the coarse angle is returned.
                    if( this.calibrationReferences.size() >= 3){
                        Log.d("CamPose", "computing K");
                        Matrix k = estimateIntrinsics(this.calibrationReferences, centerX, centerY);
                        if( k != null ){
                            Log.d("CamPose", "K is set up ");

                            this.setCameraMatrix(k);
                            this.calibrationState = CameraPoseSetup.BASIC_CALIBRATION;

                            // Built once from the first K; later K changes on this path only
                            // replace cameraMatrix.
                            if( this.extrinsicEstimator == null ){
                                this.extrinsicEstimator = new ExtrinsicViewEstimator(k);
                            }

                            // The newest reference was added from this frame, so its homography
                            // gives this frame's pose.
                            CalibrationReference calibRef = this.calibrationReferences.get(this.calibrationReferences.size() - 1 );
                            ViewTransform viewTransform = this.getViewTransform(calibRef.getMatrix());

                            if(viewTransform!=null) {
                                return new PoseInfo(this.angleFromTransform(viewTransform), this.calibrationState);
                            }
                        }
                    }
                }
            } else {
                Log.d("CamPose", "different message");
                // A different message restarts collection by dropping old bins and references;
                // null or empty data is not stored, so the expected message stays as it was.
                this.setExpectedMessage(data);
                this.reset();
            }

            return new PoseInfo(angle, this.calibrationState);
        }
    }

    private double refineAngle(FPoint[] qrpoints, int qrSize, int moduleScale, int width, int height){
        // acos results lie in 0..180, so 1000 marks that no coarse angle was computed in this
        // call.
        double unsetAngle = 1000; //outbound value for an angle

        Matrix homography = null;

        double coarseAngle = 1000;
        double centerX = width / 2.0;
        double centerY = height / 2.0;

        int count=this.calibrationReferences.size();
        // References are added only while fewer than six exist, so at most six are ever kept.
        if(count < 6){

            Log.d("CamPose", "refining");
            double angle = coarseAngle(qrpoints, qrSize);
            Log.d("CamPose", "coarse angle " + angle);

            if( isNewAngleBin(angle) ) {
                Log.d("CamPose", "is useful in refining");

                this.addCalibrationReference(qrpoints, angle, qrSize, moduleScale);
                // K is re-estimated from all references including the new one; on success the
                // extrinsic estimator is rebuilt with it and the next call takes the
                // provided-calibration path.
                Matrix k = this.estimateIntrinsics(this.calibrationReferences, centerX, centerY);

                if (k != null){
                    Log.d("CamPose", "K is refined");
                    this.setCameraMatrix(k);
                    this.extrinsicEstimator = new ExtrinsicViewEstimator(k);
                    this.calibrationState = CameraPoseSetup.REFINED_CALIBRATION;
                }
                homography = this.calibrationReferences.get(this.calibrationReferences.size() - 1).getMatrix();
            }
            coarseAngle = angle;
        }

        // Reached when the bin was already seen or six references exist, so a fresh homography is
        // fitted for this frame.
        if(homography==null){
            FPoint[] refPoints = getReferencePoints(qrSize, moduleScale);
            homography = this.homographyEstimator.estimateHomography(refPoints, qrpoints);
        }

        ViewTransform viewTransform = this.getViewTransform(homography);
        if( viewTransform == null ){
            Log.d("CamPose", "no extrinsics....");
            if( coarseAngle == unsetAngle  ){
                return coarseAngle(qrpoints, qrSize);
            }

            return coarseAngle;
        }

        return this.angleFromTransform(viewTransform);
    }

    /**
     * Falls back to the coarse estimate when no view transform can be derived from the homography.
     */
    private double angleFromProvidedCalibration(FPoint[] qrpoints, int qrSize, int moduleScale){

        FPoint[] refPoints = getReferencePoints(qrSize, moduleScale);
        Matrix homography = this.homographyEstimator.estimateHomography(refPoints, qrpoints);
        ViewTransform viewTransform = this.getViewTransform(homography);
        if( viewTransform == null ){
            return coarseAngle(qrpoints, qrSize);
        }

        return this.angleFromTransform(viewTransform);
    }

    /**
     * The view matrix must be 3x3 for these products. Its transpose times z is its third row r,
     * and z dot r is r's z entry, so the angle is acos(r[2] / |r|). Angles over 90 are folded, so
     * 120 becomes 60 and the result lies in 0..90.
     */
    private double angleFromTransform(ViewTransform viewTransform){
        Matrix normal = viewTransform.getMatrix().transpose().times(this.viewNormal);
        Matrix viewNormalT = this.viewNormal.transpose();
        Matrix cosine = viewNormalT.times(normal);

        double angle = Math.acos(cosine.get(0, 0) / Math.sqrt(
                        normal.transpose().times(normal).get(0, 0)
                )
        );  // arc cosine

        angle = angle * 180 / Math.PI; // in degrees

        if (angle > 90) {
            angle = -angle + 180;
        }

        Log.d("CamPose", "better angle " + angle);
        return angle;
    }

    /**
     * Works without K from side lengths alone: S is side 0-1, T is 1-2, V is 2-3 and U is 0-3. The
     * angle is acos of the mean of one opposite pair over the longer side of the other pair.
     */
    private double coarseAngle(FPoint[] qrpoints, int qrSize){
        double angle;

        // In reference coordinates, sides 0-1 and 1-2 span qrSize - 7 modules, while the sides
        // ending at corner 3 span about qrSize - 10. For qrSize 21 the scale is 14/11, about 1.27,
        // bringing U and V up to S and T.
        double L1 = qrSize - 7;
        double L2 = qrSize - 10;

        // correction applied to the two sides ending at corner 3
        double scale = L1 / L2;

        double libS = Math.sqrt((qrpoints[1].getX() - qrpoints[0].getX()) *
                (qrpoints[1].getX() - qrpoints[0].getX()) +
                (qrpoints[1].getY() - qrpoints[0].getY()) *
                        (qrpoints[1].getY() - qrpoints[0].getY()));
        double libT = Math.sqrt((qrpoints[1].getX() - qrpoints[2].getX()) *
                (qrpoints[1].getX() - qrpoints[2].getX()) +
                (qrpoints[1].getY() - qrpoints[2].getY()) *
                        (qrpoints[1].getY() - qrpoints[2].getY()));
        double libV = Math.sqrt((qrpoints[3].getX() - qrpoints[2].getX()) *
                (qrpoints[3].getX() - qrpoints[2].getX()) +
                (qrpoints[3].getY() - qrpoints[2].getY()) *
                        (qrpoints[3].getY() - qrpoints[2].getY())) * scale;
        double libU = Math.sqrt((qrpoints[3].getX() - qrpoints[0].getX()) *
                (qrpoints[3].getX() - qrpoints[0].getX()) +
                (qrpoints[3].getY() - qrpoints[0].getY()) *
                        (qrpoints[3].getY() - qrpoints[0].getY())) * scale;

        double horDiff = Math.abs(libU - libT);
        double vertDiff = Math.abs(libS - libV);
        // If the chosen ratio exceeds 1 the other pair is used, which keeps acos in range. With S
        // = V = 100 and T = U = 80, the else branch gives 100/80, so it switches to 80/100, which
        // is 36.87 degrees.
        if (horDiff < vertDiff) {
            angle = Math.acos((libU + libT)/2.0/ Math.max(libS, libV)) * 180 / Math.PI;
            if( Math.max(libS, libV) < (libT + libU) / 2.0  ){
                angle = Math.acos((libS + libV)/2.0/ Math.max(libT, libU)) * 180 / Math.PI;
            }
        } else {
            angle =  Math.acos((libS + libV)/2.0/ Math.max(libT, libU)) * 180 / Math.PI;

            if( Math.max(libT, libU) < (libS + libV) / 2.0  ){
                angle = Math.acos((libU + libT)/2.0/ Math.max(libS, libV)) * 180 / Math.PI;
            }
        }
        return angle;
    }

    private ViewTransform getViewTransform(Matrix homography ){
        if ( this.extrinsicEstimator == null ){
            return null;
        }

        return this.extrinsicEstimator.estimateViewTransform(homography);
    }

    /**
     * The image center is passed as the principal point; callers treat a null result as a failed
     * estimate and keep their previous K.
     */
    private Matrix estimateIntrinsics(List<CalibrationReference> calibrationList, double centerX, double centerY){
        Matrix[] homographies = new Matrix[calibrationList.size()];

        for( int i=0; i < calibrationList.size(); i++ ){
            CalibrationReference calibRef = calibrationList.get(i);
            homographies[i] = calibRef.getMatrix();
        }

        CameraIntrinsicsEstimator intrinsicsEstimator = new CameraIntrinsicsEstimator();

        return intrinsicsEstimator.getCameraIntrinsicsZhang4(homographies, centerX, centerY);
    }

    /**
     * Returns the same cached array while qrSize and moduleScale are unchanged, so callers must
     * not modify it; a change to either rebuilds it.
     */
    private FPoint[] getReferencePoints(int qrSize, int moduleScale) {
        if ( this.cachedPoints==null || qrSize != this.cachedQrSize || moduleScale != this.cachedModuleScale){
            this.cachedQrSize = qrSize;
            this.cachedModuleScale = moduleScale;
            this.cachedPoints = buildReferencePoints(qrSize, moduleScale);
        }

        return this.cachedPoints;
    }

    /**
     * Bins are 4 degrees wide and centred on multiples of 4, mirrored below -2. For example 36.87
     * gives (int)(38.87 / 4) = 9, and -5 gives -1. HashSet.add both tests and records the bin, so
     * a repeat returns false.
     */
    private boolean isNewAngleBin(double angle){
        int signMul = angle>-2.0?1:-1;
        int angleBin = (int) (signMul*(( 2.0 + angle*signMul ) / 4.0 ));

        return this.seenAngleBins.add(angleBin);
    }

    private boolean isExpectedMessage(String data){
        return this.expectedMessage.equals(data);
    }

    /**
     * Order the detected corners must follow, in modules with n = qrSize: 0 at (3.5, -(n-3.5)), 1
     * at (3.5, -3.5), 2 at (n-3.5, -3.5) and 3 at (n-6.5, -(n-6.5)).
     */
    private FPoint[] buildReferencePoints(int qrSize, int moduleScale) {
        // Reference corner coordinates, scaled by 4 * moduleScale
        float unit = moduleScale * 4;
        float near = 3.5f * unit;
        double outer = qrSize - 3.5;
        double inner = qrSize - 6.5;
        return new FPoint[] {
                new FPoint(near, (float) -outer * unit),
                new FPoint(near, -3.5f * unit),
                new FPoint((float) outer * unit, -3.5f * unit),
                new FPoint((float) inner * unit, (float) -inner * unit)
        };
    }

    /**
     * Leaves the state, K and the extrinsic estimator as they are; only reference collection
     * restarts.
     */
    private void reset(){
        this.calibrationReferences.clear();
        this.seenAngleBins.clear();
    }

    private void setCameraMatrix(Matrix matrix){
        this.cameraMatrix = matrix;
    }

    /**
     * The homography maps reference corner i to detected corner i; the entry feeds
     * estimateIntrinsics and, as the newest entry, the current frame's pose.
     */
    private void addCalibrationReference(FPoint[] qrPoints, double angle, int qrSize, int moduleScale){
        FPoint[] referencePoints = this.getReferencePoints(qrSize, moduleScale);
        Matrix homographyMatrix = this.homographyEstimator.estimateHomography(referencePoints, qrPoints);
        CalibrationReference calibRef = new CalibrationReference(angle, qrPoints, homographyMatrix );

        this.calibrationReferences.add(calibRef);
    }

    private void setExpectedMessage(String message){
        if( message != null && !message.equals("")){
            this.expectedMessage = message;
        }
    }

    /**
     * Holds one frame's homography; the list of these is what estimateIntrinsics consumes.
     */
    private class CalibrationReference{
        private Matrix matrix;

        public CalibrationReference(double angle, FPoint[] qrPoints, Matrix homographyMatrix){
            this.matrix=homographyMatrix;
        }

        public Matrix getMatrix() {
            return matrix;
        }
    }
}
