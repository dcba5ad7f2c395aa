/*
 * Checks how well a QR code was captured and cuts image crops around the code or its secure
 * graphic. verifyScan decodes the code from a gray image and, for readable states, calls
 * checkCaptureQuality. That step estimates the module size from the pattern-center distances and
 * turns it into a capture resolution, then tests blur and glare and writes state and scores back
 * into the QRCodeData. getCrop later refines the four pattern centers by thresholding and region
 * growing, then cuts either a padded QR rectangle or a graphic rectangle. It needs the base image
 * that verifyScan stores, and it overwrites the stored corners each time.
 */
package com.melletra.mobile.android_sdk.core.auth;

import com.melletra.mobile.android_sdk.core.CropResult;
import com.melletra.mobile.android_sdk.core.FPoint;
import com.melletra.mobile.android_sdk.core.QRCodeData;
import com.melletra.mobile.android_sdk.core.ROI;
import com.melletra.mobile.android_sdk.core.SimpleImage;
import com.melletra.mobile.android_sdk.core.blur.BlurData;
import com.melletra.mobile.android_sdk.core.blur.BlurDetector;
import com.melletra.mobile.android_sdk.core.blur.BlurDetector2D;
import com.melletra.mobile.android_sdk.core.blur.SecureGraphicProcessor;
import com.melletra.mobile.android_sdk.core.glare.GlareDetector;
import com.melletra.mobile.android_sdk.core.sgv.FpV2EncodedParams;
import com.melletra.mobile.android_sdk.def.CodeOrigin;
import com.melletra.mobile.android_sdk.def.CodeState;
import com.melletra.mobile.android_sdk.def.CropType;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Holds the three quality thresholds as mutable instance state that every quality check reads, so
 * setter changes apply to the next verifyScan call.
 */
public class LocalProcessing {
    /**
     * getFpCrop reads this flag: true selects homography resampling (cropSynchronisedFP), false
     * selects a direct rectangular copy from the base image (cropUnSynchronisedFp).
     */
    public static final boolean synchronise = false;

    /**
     * checkCaptureQuality compares each capture resolution against this value; a resolution equal
     * to or below it gives TOO_SMALL, and resolution divided by this value is stored as the size
     * proportion.
     */
    private float mMinCaptureResolution;
    /**
     * Passed to BlurDetector.testBlur when blur is measured on the QR code itself.
     */
    private int mQrBlurThreshold;
    /**
     * Passed to BlurDetector2D.testBlur when blur is measured on the detected secure-graphic
     * markers.
     */
    private int mMarkersBlurThreshold;

    public LocalProcessing(float minCaptureResolution, int qrBlurThreshold, int markersBlurThreshold) {
        mMinCaptureResolution = minCaptureResolution;
        mQrBlurThreshold = qrBlurThreshold;
        mMarkersBlurThreshold = markersBlurThreshold;
    }

    /**
     * Projects each point through a 3x3 homography stored row-major in nine doubles, dividing by
     * the third homogeneous coordinate. The output keeps the input's order and length. With the
     * identity matrix {1,0,0,0,1,0,0,0,1}, the point (5,7) comes back as (5,7).
     */
    private FPoint[] applyHomographyOnPoints(FPoint[] corners, double[] homographyMatrix) {
        // Extract the homographyMatrix elements from double[]
        double h00 = homographyMatrix[0];
        double h01 = homographyMatrix[1];
        double h02 = homographyMatrix[2];
        double h10 = homographyMatrix[3];
        double h11 = homographyMatrix[4];
        double h12 = homographyMatrix[5];
        double h20 = homographyMatrix[6];
        double h21 = homographyMatrix[7];
        double h22 = homographyMatrix[8];

        FPoint[] transformedCorners = new FPoint[corners.length];

        int i = 0;
        for (FPoint corner : corners) {
            double x = corner.getX();
            double y = corner.getY();

            // Both coordinates share the same denominator h20*x + h21*y + h22, which is the
            // perspective divide.
            double newX = (h00 * x + h01 * y + h02) / (h20 * x + h21 * y + h22);
            double newY = (h10 * x + h11 * y + h12) / (h20 * x + h21 * y + h22);

            transformedCorners[i++] = new FPoint((float) newX, (float) newY);
        }

        return transformedCorners;
    }

    /**
     * Corners are pattern centers that sit 3.5 modules in from the code edge, as in
     * getHomographyMatrixFromPatterns, so neighbouring centers are qrSize - 7 modules apart. d is
     * the mean of the 0-1 and 1-2 side lengths divided by that count, giving pixels per module.
     * The method fills qrCodeData's state, scores and size proportion and returns nothing.
     */
    private void checkCaptureQuality(byte[] grayImage, int imageWidth, int imageHeight, QRCodeData qrCodeData, boolean fpCrop) {
        FPoint[] corners = qrCodeData.getCorners();
        int qrSize = qrCodeData.getQrSize();
        float ds1 = (float) Math.sqrt(Math.pow((corners[0].getY() - corners[1].getY()), 2) + Math.pow((corners[0].getX() - corners[1].getX()), 2));
        float ds2 = (float) Math.sqrt(Math.pow((corners[1].getY() - corners[2].getY()), 2) + Math.pow((corners[1].getX() - corners[2].getX()), 2));
        // Example: qrSize 25 with both sides 180 px gives d = 180 / 18 = 10 px per module.
        float d = (ds1 + ds2) / 2 / (qrSize - 7);

        int printSize;

        // A print size of 100 is used for proof sheets, version 1 and unlisted versions. Versions
        // 4, 7, 8 and 9 read a physical size, and the cast assumes those versions carry
        // FpV2EncodedParams.
        if (qrCodeData.getOrigin() != CodeOrigin.PROOFSHEET) {
            switch (qrCodeData.getEncodedParams().getVersion()) {
                case 1:
                    printSize = 100;
                    break;

                case 4:
                case 7:
                case 8:
                case 9:
                    printSize = ((FpV2EncodedParams) qrCodeData.getEncodedParams()).getPhysicalSize();
                    break;

                default:
                    printSize = 100;
            }
        } else {
            printSize = 100;
        }

        // qrSize * d is the full code width in pixels. Example: 25 * 10 = 250 px at print size 100
        // gives 250 * 2.54 / 1 = 635.
        float captureResolution = getCaptureResolution(qrSize * d, printSize);
        QualityCheckResult qualityCheckResult;

        boolean testQRBlur;
        boolean testSecBlur;

        // Proof sheets, and version 7 when fpCrop is true, test QR blur. Otherwise an outside
        // graphic tests marker blur and every other code tests QR blur. In every branch exactly
        // one of the two flags is true, so the secure-graphic check below always runs with
        // testSecBlur true.
        if (captureResolution > mMinCaptureResolution) {
            // test blur
            if (qrCodeData.getOrigin() == CodeOrigin.PROOFSHEET
                    || ((qrCodeData.getEncodedParams().getVersion() == 7 && fpCrop))) {
                testQRBlur = true;
                testSecBlur = false;
            } else {
                if (qrCodeData.getOrigin() != CodeOrigin.PROOFSHEET && qrCodeData.getEncodedParams().isFpOutside()) {
                    testQRBlur = false;
                    testSecBlur = true;
                } else {
                    testQRBlur = true;
                    testSecBlur = false;
                }
            }

            // Both checks receive the fractional module size d; each one truncates it to int where
            // whole pixels are needed.
            if (testQRBlur) {
                // above minimum capture resolution => test blur
                qualityCheckResult = qrQualityCheck(grayImage, imageWidth, qrCodeData, d, mQrBlurThreshold);
            } else {
                qualityCheckResult = secureGraphicQualityCheck(grayImage, imageWidth, imageHeight, qrCodeData, d, mMarkersBlurThreshold, testSecBlur);
            }

        } else {
            // A too-small capture skips the blur and glare tests, so its blur and glare scores
            // stay at whatever QualityCheckResult starts with.
            qualityCheckResult = new QualityCheckResult(CodeState.TOO_SMALL);
        }
        // The proportion is set for every outcome. Example: resolution 635 against a minimum of
        // 500 gives 1.27; values at or below 1 match the TOO_SMALL case.
        qualityCheckResult.setSizeProportion(captureResolution / mMinCaptureResolution);

        // This is the only step that copies results onto qrCodeData, so it must run after one of
        // the branches above has produced a result.
        setQualityResults(qrCodeData, qualityCheckResult);
    }

    /**
     * Region growing must start on a black pixel. A white (255) seed is moved to the nearest black
     * pixel found along the four axes, and if none is found the original seed is kept. The seed's
     * fractional coordinates are added before the index is truncated to int.
     */
    private FPoint checkSeed(byte[] image, int width, int height, FPoint seed) {
        if (image[(int) ((width * seed.getY()) + seed.getX())] == (byte) 255) {
            FPoint newSeed = this.findNearestBlack(image, width, height, seed);
            if (newSeed != null) {
                return newSeed;
            } else {
                return seed;
            }
        } else {
            return seed;
        }
    }

    /**
     * Averages the coordinates of every 255 pixel in the size[0] x size[1] mask, then adds the
     * window offsets to return to full-image coordinates. Example: marked pixels (2,3) and (4,3)
     * with offsets (100,50) give (103,53).
     */
    private FPoint computeCenterOfMass(byte[] image, int[] size, int xOffset, int yOffset) {
        int x, y;
        float sumX, sumY, count;

        sumX = 0;
        sumY = 0;
        count = 0;

        for (x = 0; x < size[0]; ++x) {
            for (y = 0; y < size[1]; ++y) {
                if ( image[(size[0] * y) + x] == (byte) 255) {

                    sumY += y;
                    sumX += x;
                    count += 1;

                }
            }
        }

        return new FPoint(sumX / count + xOffset, sumY / count + yOffset);
    }

    /**
     * Copies height rows of width bytes from a row-major buffer, starting at (x,y).
     * System.arraycopy throws IndexOutOfBoundsException if the region leaves the input; getFpCrop
     * and getQrCrop catch that and return null.
     */
    private byte[] cropByteArray(byte[] input, int inputWidth, int x, int y, int width, int height) {
        byte[] croppedImage = new byte[width * height];

        for (int iy = 0; iy < height; ++iy) {
            System.arraycopy(input, (y + iy) * inputWidth + x, croppedImage, iy * width, width);
        }

        return croppedImage;
    }

    /**
     * Builds a homography from a synthetic grid with cellSizeInPixels per module onto the detected
     * pattern centers. It then resamples only the centered placeholder square, so the output is in
     * grid space rather than image space.
     */
    private CropResult cropSynchronisedFP(QRCodeData qrCodeData, int cellSizeInPixels, int placeholderSizeInCells) {
        double[] homographyMatrix;
        byte[] dataImg;
        int qrVersionSize = qrCodeData.getQrSize();
        homographyMatrix = getHomographyMatrixFromPatterns(qrVersionSize, cellSizeInPixels, qrCodeData.getCorners());

        // Example: cell size 4 px and a 9-cell placeholder give a 36 x 36 crop.
        int cropSize = cellSizeInPixels * placeholderSizeInCells;
        int[] size = {cropSize, cropSize};
        int[] offset = {0, 0};
        // Centers the placeholder in the grid. With qrSize 25, a 9-cell placeholder and 4 px
        // cells, the offset is (25 - 9) * 4 / 2 = 32 in both axes.
        offset[0] = (qrVersionSize - placeholderSizeInCells) * cellSizeInPixels / 2;
        offset[1] = offset[0];

        float ds1 = (float) Math.sqrt(Math.pow((qrCodeData.getCorners()[0].getY() - qrCodeData.getCorners()[1].getY()), 2) + Math.pow((qrCodeData.getCorners()[0].getX() - qrCodeData.getCorners()[1].getX()), 2));
        // This is image pixels per grid pixel. Example: side 180 px, qrSize 25 and cell 4 give 180
        // / (18 * 4) = 2.5; the resampler uses it for its interpolation fractions.
        float d = ds1 / ((qrVersionSize - 7) * cellSizeInPixels);
        dataImg = performHomographyBilinearOnlyFP(homographyMatrix, d, size, offset, qrCodeData.getBaseImage().getData(), qrCodeData.getBaseImage().getWidth());

        SimpleImage cropImg = new SimpleImage(cropSize, cropSize, dataImg);
        // The origin is 0,0 because the resampled pixels do not map to one rectangle of the source
        // image.
        return new CropResult(cropImg, new int[]{0,0}, CropType.FP);
    }

    /**
     * Picks four corner points for the graphic region, takes their unclamped bounding box, and
     * copies that rectangle directly from the base image. The returned origin is the rectangle's
     * top-left in image coordinates, so crop pixels can be mapped back.
     */
    private CropResult cropUnSynchronisedFp(QRCodeData qrCodeData, int cellSizeInPixels, int placeholderSizeInCells, boolean testQRBlur) {
        FPoint[] fpCropParams;
        int qrVersionSize = qrCodeData.getQrSize();

        // Version 7 with testQRBlur false, and any code whose graphic lies outside, use the
        // outside crop limits, with d recomputed exactly as in checkCaptureQuality. Every other
        // code crops the placeholder at the code's center.
        if ((qrCodeData.getEncodedParams().getVersion() == 7) && !testQRBlur) {
            FPoint[] corners = qrCodeData.getCorners();
            float ds1 = (float) Math.sqrt(Math.pow((corners[0].getY() - corners[1].getY()), 2) + Math.pow((corners[0].getX() - corners[1].getX()), 2));
            float ds2 = (float) Math.sqrt(Math.pow((corners[1].getY() - corners[2].getY()), 2) + Math.pow((corners[1].getX() - corners[2].getX()), 2));
            float d = (ds1 + ds2) / 2 / (qrVersionSize - 7);

            fpCropParams = getFpOutsideCropLimit(qrCodeData, d);
        } else if (qrCodeData.getEncodedParams().isFpOutside()) {
            FPoint[] corners = qrCodeData.getCorners();
            float ds1 = (float) Math.sqrt(Math.pow((corners[0].getY() - corners[1].getY()), 2) + Math.pow((corners[0].getX() - corners[1].getX()), 2));
            float ds2 = (float) Math.sqrt(Math.pow((corners[1].getY() - corners[2].getY()), 2) + Math.pow((corners[1].getX() - corners[2].getX()), 2));
            float d = (ds1 + ds2) / 2 / (qrVersionSize - 7);

            fpCropParams = getFpOutsideCropLimit(qrCodeData, d);
        } else {
            // The grid cell size here is the encoded cellSizeInPixels. Applying the homography to
            // the grid corners returns the placeholder corners in image pixels.
            fpCropParams = getQrCenterPlaceholderCorners(cellSizeInPixels, placeholderSizeInCells, qrVersionSize, qrCodeData.getCorners());
        }

        // The bounding box is neither padded nor clamped. A graphic extending past the image makes
        // cropByteArray throw, and getFpCrop turns that into a null crop.
        ROI cropParams = getCropParams(fpCropParams);
        byte[] dataImg = cropByteArray(qrCodeData.getBaseImage().getData(), qrCodeData.getBaseImage().getWidth(), cropParams.getX(),
                cropParams.getY(), cropParams.getWidth(), cropParams.getHeight());

        SimpleImage cropImg = new SimpleImage(cropParams.getWidth(), cropParams.getHeight(), dataImg);
        return new CropResult(cropImg, new int[]{cropParams.getX(), cropParams.getY()}, CropType.FP);
    }

    /**
     * Cuts a padded, clamped rectangle around the whole QR code from the base image. Its returned
     * corners are shifted into crop coordinates.
     */
    private CropResult doQRCrop(QRCodeData qrCodeData) {
        FPoint[] corners = qrCodeData.getCorners();
        SimpleImage image = qrCodeData.getBaseImage();

        int qrVersionSize = qrCodeData.getQrSize();
        int squareSizeInPixels;

        float ds1 = (float) Math.sqrt(Math.pow((corners[0].getY() - corners[1].getY()), 2) + Math.pow((corners[0].getX() - corners[1].getX()), 2));
        float ds2 = (float) Math.sqrt(Math.pow((corners[1].getY() - corners[2].getY()), 2) + Math.pow((corners[1].getX() - corners[2].getX()), 2));
        float d = (ds1 + ds2) / 2 / (qrVersionSize - 7);

        FPoint[] cropParams;
        // 3.5 modules is the distance between a pattern center and the code edge, matching the
        // grid used in getHomographyMatrixFromPatterns.
        squareSizeInPixels = (int) (3.5 * d);
        cropParams = Common.getDiagonalOuterCorners(corners, squareSizeInPixels);

        // When the graphic lies outside, entries 0 and 3 are replaced with the far outside-limit
        // points (1 and 3), which lie fpOffsetPixels beyond the near ones. This widens the crop to
        // take in the graphic.
        if (qrCodeData.getOrigin() != CodeOrigin.PROOFSHEET && qrCodeData.getEncodedParams().isFpOutside()) {
            FPoint[] fpCropParams = getFpOutsideCropLimit(qrCodeData, d);

            cropParams[0] = fpCropParams[1];
            cropParams[3] = fpCropParams[3];
        }

        // This uses the padded overload, which grows the box by 2/33 of its size on each side and
        // clamps it to the image.
        ROI cropCoords = getCropParams(image.getWidth(), image.getHeight(), cropParams);
        FPoint[] transformedCorners = new FPoint[corners.length];

        // Shifts each corner by the crop origin. Example: corner (420,310) with crop origin
        // (400,300) becomes (20,10).
        for (int i = 0; i < corners.length; i++) {
            transformedCorners[i] = new FPoint(corners[i].getX() - cropCoords.getX(), corners[i].getY() - cropCoords.getY());
        }

        SimpleImage cropImg = new SimpleImage(cropCoords.getWidth(), cropCoords.getHeight(), cropByteArray(image.getData(),
                image.getWidth(), cropCoords.getX(), cropCoords.getY(), cropCoords.getWidth(), cropCoords.getHeight()));

        // The corners are already relative to the crop, so the stored origin is 0,0 rather than
        // the crop position.
        return new CropResult(cropImg, new int[]{0, 0}, transformedCorners, CropType.QR);
    }

    /**
     * Blur is decided first, and glare is measured only on frames that are not blurry, so a blurry
     * result keeps its default glare score.
     */
    private QualityCheckResult evaluateQuality(BlurData testBlur, byte[] grayImage, int imageWidth, ROI cropParams) {
        QualityCheckResult qualityCheckResult = new QualityCheckResult();

        qualityCheckResult.setBlurScore(testBlur.getScore());

        if (testBlur.isBlurry()) {
            qualityCheckResult.setCodeState(CodeState.BLURRY);
        } else {
            GlareDetector glareDetector = new GlareDetector();
            float glareProportion = glareDetector.detectGlare(grayImage, imageWidth, cropParams);
            qualityCheckResult.setGlareScore(glareProportion);

            // The comparison is strict: a glare proportion of 0.03 gives GLARE, while exactly 0.02
            // still gives OK.
            if (glareProportion > 0.02) {
                qualityCheckResult.setCodeState(CodeState.GLARE);
            } else {
                qualityCheckResult.setCodeState(CodeState.OK);
            }
        }

        return qualityCheckResult;
    }

    /**
     * Breadth-first flood fill over 4-connected neighbours: it turns black (0) pixels reachable
     * from the seed white (255) in place. The seed pixel itself is only marked as checked and
     * keeps its value. It is used only for the fourth pattern center, before that window is
     * inverted.
     */
    private void fillWhiteCenter(byte[] image, int[] size, FPoint seed) {
        byte[] checked = new byte[size[0] * size[1]];
        ArrayDeque<FPoint> buffer = new ArrayDeque<>();

        // The seed is moved onto a black pixel first; otherwise a white seed would spread to
        // nothing, because only black neighbours are queued.
        seed = this.checkSeed(image, size[0], size[1], seed);
        buffer.add(seed);
        // The checked mask stops pixels from being queued twice, which is what lets the loop
        // terminate.
        checked[(int) (seed.getY() * size[0] + seed.getX())] = (byte) 255;

        FPoint point;
        int x, y, index;

        while (!buffer.isEmpty()) {
            point = buffer.poll();
            x = (int) point.getX();
            y = (int) point.getY();


            // Iterate neighborhood
            for (int dir = 0; dir < 4; dir++) {
                int nx = x;
                int ny = y;

                switch (dir) {
                    case 0:
                        // Left neighbor
                        if (x > 0) {
                            nx = x - 1;
                        }
                        break;
                    case 1:
                        // Right neighbor
                        if (x < size[0] - 1) {
                            nx = x + 1;
                        }
                        break;
                    case 2:
                        // Upper neighbor
                        if (y > 0) {
                            ny = y - 1;
                        }
                        break;
                    case 3:
                        // Bottom neighbor
                        if (y < size[1] - 1) {
                            ny = y + 1;
                        }
                        break;
                }


                // Compute index
                index = size[0] * ny + nx;

                // At an image edge the missing neighbour falls back to the current point, which is
                // already checked, so it is skipped and no index leaves the buffer.
                if (checked[index] == 0) {
                    // Not seen before point
                    checked[index] = (byte) 255;

                    // Check if black
                    if (image[index] == 0) {
                        // Fill point
                        image[index] = (byte) 255;
                        buffer.add(new FPoint(nx, ny));
                    }
                }
            }
        }
    }

    /**
     * Probes at growing distance i in a fixed order: right, left, down, then up, along the seed's
     * row and column only, and returns the first black pixel. Diagonal pixels are never examined.
     */
    private FPoint findNearestBlack(byte[] image, int width, int height, FPoint position) {
        int x = (int) position.getX();
        int y = (int) position.getY();
        int yWidth = y * width;
        int i = 1;

        while (true) {
            // The search ends with null as soon as any one probe would leave the image. Example:
            // seed x = 10 in a 15-wide image stops at i = 5, even if the other directions still
            // have room.
            if ((x - i) < 0 || (x + i) >= width || (y - i) < 0 || (y + i) >= height) {
                return null;
            }

            // At equal distance the right neighbour wins over the left, down and up ones.
            if ( image[yWidth + (x + i)] == (byte) 0) {
                return new FPoint(x + i, y);

            } else if (image[yWidth + (x - i)] == (byte) 0) {
                return new FPoint(x - i, y);

            } else if ( image[((y + i) * width) + x] == (byte) 0) {
                return new FPoint(x, y + i);

            } else if (image[((y - i) * width) + x] == (byte) 0) {
                return new FPoint(x, y - i);
            }

            i++;
        }
    }

    /**
     * Bounding box of the candidate points with width max - min, so the last row and column are
     * excluded. Example: points (5,7) and (20,30) give ROI (5,7,15,23).
     */
    private static ROI getCropParams(ArrayList<SecureGraphicProcessor.Candidate> candidates) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;

        for (SecureGraphicProcessor.Candidate candidate : candidates) {
            if (candidate.getPoint().x < minX) {
                minX = candidate.getPoint().x;
            }

            if (candidate.getPoint().y < minY) {
                minY = candidate.getPoint().y;
            }

            if (candidate.getPoint().x > maxX) {
                maxX = candidate.getPoint().x;
            }

            if (candidate.getPoint().y > maxY) {
                maxY = candidate.getPoint().y;
            }
        }

        return new ROI(minX, minY, maxX - minX, maxY - minY);
    }

    /**
     * Chooses the cell size and placeholder size per encoding version, then crops. Unlisted
     * versions return null, and any exception during refinement or cropping also yields null
     * instead of propagating.
     */
    private CropResult getFpCrop(QRCodeData qrCodeData, boolean testQRBlur) {
        CropResult crop;

        try {
            int cellSizeInPixels, placeholderSizeInCells;
            // Refinement overwrites qrCodeData's corners, so each later call starts from the
            // centers refined by the previous one.
            updateToPreciseCenters(qrCodeData);

            // The switch is on the encoded version, not the QR size.
            switch (qrCodeData.getEncodedParams().getVersion()) {
                case 1:
                    int[] qrParams = qrCodeData.getParams();

                    cellSizeInPixels = qrParams[6];
                    // Version 1 reads the cell size and placeholder width from raw params at
                    // indexes 6 and 7, and adds two cells to the stored width. Example: params[7]
                    // = 7 gives a 9-cell placeholder.
                    placeholderSizeInCells = 2 + qrParams[7];

                break;

                case 4:
                case 7:
                case 8:
                case 9:
                    FpV2EncodedParams encodedParams = (FpV2EncodedParams) qrCodeData.getEncodedParams();
                    cellSizeInPixels = encodedParams.getCellSizeInPixels();
                    placeholderSizeInCells = encodedParams.getPlaceholderSizeCells();

                    break;

                default:
                    return null;
            }

            if (LocalProcessing.synchronise) {
                crop = cropSynchronisedFP(qrCodeData, cellSizeInPixels, placeholderSizeInCells);
            } else {
                crop = cropUnSynchronisedFp(qrCodeData, cellSizeInPixels, placeholderSizeInCells, testQRBlur);
            }
        } catch (Exception e) {
            // Crop failures are not reported; getCrop's callers only see null.
            crop = null;
        }

        return crop;
    }

    /**
     * Returns four image points bounding a graphic outside the code. Points 0 and 1 leave corner 0
     * along the corner1-to-corner0 direction, at distances gap and gap + fpOffsetPixels. Points 2
     * and 3 do the same from start6 along the corner2-to-start6 direction. For physical sizes
     * under 100 the first pair is shifted sideways one way and the second pair the other way.
     */
    private FPoint[] getFpOutsideCropLimit(QRCodeData qrCodeData, float d) {
        FPoint[] corners = qrCodeData.getCorners();
        FpV2EncodedParams encodedParams = (FpV2EncodedParams) qrCodeData.getEncodedParams();
        int placeholderSize = encodedParams.getPlaceholderSizeCells();
        int fpOffset = encodedParams.getSecureGraphicOffset();
        int physicalSize = encodedParams.getPhysicalSize();
        FPoint[] fpCropParams = new FPoint[4];
        float gap = 3.5f * d;
        float ds1 = gap;
        FPoint adjustX;
        FPoint adjustY;

        // point0 is the unit vector from corner 1 to corner 0, and point1 the unit vector from
        // corner 1 to corner 3.
        FPoint point0 = getNormalizedVector(corners[1], corners[0]);
        FPoint point1 = getNormalizedVector(corners[1], corners[3]);
        // sqrt(18) * d is the diagonal of a 3 x 3 module square; with d = 10 it is about 42.4 px,
        // which places start6 that far past corner 3.
        float ds3 = (float) Math.sqrt(18 * d * d);
        FPoint start6 = new FPoint(corners[3].getX() + (point1.getX() * ds3), corners[3].getY() + (point1.getY() * ds3));

        float adjustLeftLength = 0;
        float fpOutsideGap = 0;
        // The offset is converted to float before the division, so it is not truncated to an
        // integer. Example: placeholder 9, offset 10, physical size 50, qrSize 25 and d 10 give (9
        // + 10 * 2 / 50 * 25) * 10 = 190 px.
        float fpOffsetPixels = (placeholderSize + ((float) fpOffset * 2 / physicalSize * qrCodeData.getQrSize())) * d;

        // At physical size 100 or more, adjustX and adjustY are both zero vectors and fpOutsideGap
        // stays 0, so the points are not shifted sideways.
        if (physicalSize < 100) {
            fpOutsideGap = 4 * d;
            // sqrt(24.5) * d equals 3.5 * sqrt(2) * d, the diagonal of a 3.5-module square, about
            // 4.95 * d.
            adjustLeftLength = (float) Math.sqrt(24.5 * d * d);
            FPoint adjustLeft = getNormalizedVector(corners[2], corners[0]);

            adjustX = new FPoint(gap * point0.getX(), gap * point0.getY());
            adjustY = new FPoint(adjustLeftLength * adjustLeft.getX(), adjustLeftLength * adjustLeft.getY());

            // Wide offsets replace the default 4 * d sideways gap. Example: fpOffsetPixels 300,
            // qrSize 25 and d 10 give 300 > 250, so the gap becomes (300 - 180) / 2 = 60.
            if (fpOffsetPixels > (float) qrCodeData.getQrSize() * d) {
                fpOutsideGap = (fpOffsetPixels - (float) (qrCodeData.getQrSize() - 7) * d) / 2;
            }
        } else {
            adjustX = new FPoint(0, 0);
            adjustY = new FPoint(0, 0);
        }

        // Direction used to shift the crop sideways; zero when no adjustment is needed
        FPoint adjust = getNormalizedVector(adjustX, adjustY);

        // After this, ds1 equals gap + fpOffsetPixels, so points 1 and 3 lie fpOffsetPixels beyond
        // points 0 and 2 along their directions.
        ds1 += fpOffsetPixels;

        fpCropParams[0] = new FPoint(corners[0].getX() + (point0.getX() * gap) + (adjust.getX() * fpOutsideGap), corners[0].getY() + (point0.getY() * gap) + (adjust.getY() * fpOutsideGap));
        fpCropParams[1] = new FPoint(corners[0].getX() + (point0.getX() * ds1) + (adjust.getX() * fpOutsideGap), corners[0].getY() + (point0.getY() * ds1) + (adjust.getY() * fpOutsideGap));

        // The second pair's direction runs from corner 2 through start6 and onward.
        FPoint point3 = getNormalizedVector(corners[2], start6);

        // The sideways adjustment is subtracted here but added for points 0 and 1, so the two
        // pairs move in opposite directions.
        fpCropParams[2] = new FPoint(start6.getX() + (point3.getX() * gap) - (adjust.getX() * fpOutsideGap), start6.getY() + (point3.getY() * gap) - (adjust.getY() * fpOutsideGap));
        fpCropParams[3] = new FPoint(start6.getX() + (point3.getX() * ds1) - (adjust.getX() * fpOutsideGap), start6.getY() + (point3.getY() * ds1) - (adjust.getY() * fpOutsideGap));

        return fpCropParams;

    }

    /**
     * Sets the grid positions of the four pattern centers, with cellSizeInPixels per module, in
     * the same order as the detected corners: 0 bottom-left, 1 top-left, 2 top-right, 3 at 6.5
     * modules from the bottom-right. Callers apply the returned matrix to grid points to get image
     * points.
     */
    private double[] getHomographyMatrixFromPatterns(int qrVersionSize, int cellSizeInPixels, FPoint[] corners) {
        // Example: qrSize 25 and 4 px cells give (14,86), (14,14), (86,14) and (74,74).
        FPoint[] gridPatternCenters = {new FPoint(3.5f * cellSizeInPixels, (float) (qrVersionSize - 3.5) * cellSizeInPixels),
                new FPoint(3.5f * cellSizeInPixels, 3.5f * cellSizeInPixels),
                new FPoint((float) (qrVersionSize - 3.5) * cellSizeInPixels, 3.5f * cellSizeInPixels),
                new FPoint((float) (qrVersionSize - 6.5) * cellSizeInPixels, (float) (qrVersionSize - 6.5) * cellSizeInPixels)
        };
        Homography homography = new Homography();
        homography.computeHomography(gridPatternCenters, corners);
        return homography.getMatrixDouble();
    }

    /**
     * Unit vector from start to end. Example: (0,0) to (3,4) gives (0.6,0.8).
     */
    private FPoint getNormalizedVector(FPoint start, FPoint end) {
        float vectorX = end.getX() - start.getX();
        float vectorY = end.getY() - start.getY();
        float norm = (float) Math.sqrt(vectorX * vectorX + vectorY * vectorY);

        // A zero-length vector returns (0,0) instead of NaN, which getFpOutsideCropLimit relies on
        // to disable its sideways shift.
        if (norm != 0) {
            return new FPoint(vectorX / norm, vectorY / norm);
        } else {
            return new FPoint(0, 0);
        }
    }

    /**
     * Maps the centered placeholder square from grid coordinates into the image through the
     * pattern-center homography. The size argument is the grid's pixels per module.
     */
    private FPoint[] getQrCenterPlaceholderCorners(int size, int placeholderSize, int qrSize, FPoint[] corners) {
        double[] homographyMatrix = getHomographyMatrixFromPatterns(qrSize, size, corners);

        // Integer division centers the placeholder. Example: qrSize 25 with a 9-cell placeholder
        // gives cells 8 to 17; an odd leftover puts the extra cell after the placeholder.
        int first = (qrSize - placeholderSize) / 2;
        int last = first + placeholderSize;

        FPoint[] gridPlaceholderCorners = {
                new FPoint(size * first, size * first),
                new FPoint(size * last, size * first),
                new FPoint(size * last, size * last),
                new FPoint(size * first, size * last)
        };

        // The returned order is top-left, top-right, bottom-right, bottom-left in grid
        // orientation.
        return applyHomographyOnPoints(gridPlaceholderCorners, homographyMatrix);
    }

    /**
     * Refines the pattern centers, then cuts the QR rectangle. Any exception yields null.
     */
    private CropResult getQrCrop(QRCodeData qrCodeData) {
        CropResult crop;

        try {
            updateToPreciseCenters(qrCodeData);

            crop = doQRCrop(qrCodeData);
        } catch (Exception e) {
            crop = null;
        }

        return crop;
    }

    /**
     * Builds a 256-bin histogram of the window and walks it to where the cumulative count first
     * reaches 10% and 90% of the pixels. The threshold is the midpoint of those two indexes.
     * Example: 10% reached in bin 40 and 90% in bin 200 gives indexes 41 and 201 and a threshold
     * of 121.
     */
    private int getThreshold(byte[] image, int imageWidth, int[] offset, int[] size) {
        int[] histogram = new int[256];

        // Both quantile counts are truncated to int; an empty window makes both 0, so neither loop
        // runs and the threshold is 0.
        int firstQuantile = (int) (size[0] * 0.1f * size[1]);
        int thirdQuantile = (int) (0.9f * size[0] * size[1]);
        int lowIndex, highIndex, x, y, countLow, countHigh;

        for (x = 0; x < size[0]; x++) {
            for (y = 0; y < size[1]; y++) {
                histogram[ (image[((offset[1] + y) * imageWidth) + (offset[0] + x)]) & 0xFF]++;
            }
        }


        countLow = 0;
        lowIndex = 0;

        // The loop exits one bin past the one that reached the quota, so lowIndex and highIndex
        // are one above the quantile bins.
        while (countLow < firstQuantile) {
            countLow += histogram[lowIndex];
            lowIndex ++;
        }


        countHigh = 0;
        highIndex = 0;

        while(countHigh < thirdQuantile) {
            countHigh += histogram[highIndex];
            highIndex ++;
        }

        // Integer division rounds the midpoint down.
        return (lowIndex + highIndex) / 2;
    }

    /**
     * True only if all four points lie inside the image: 0 <= x < width and 0 <= y < height.
     */
    private boolean isFpInFrame(FPoint[] corners, int imageWidth, int imageHeight) {
        for (FPoint corner : corners) {
            if (corner.getX() < 0 || corner.getX() >= imageWidth
                    || corner.getY() < 0 || corner.getY() >= imageHeight) {
                return false;
            }
        }

        return true;
    }

    /**
     * For each grid pixel in the offset window, projects through the homography and samples the
     * four source pixels at and right of, and below, the truncated position. They are blended
     * bilinearly with weights from the fractional parts of x * d and y * d. Samples that read past
     * the buffer become 0.
     */
    private byte[] performHomographyBilinearOnlyFP(double homographyArray[], float d, int[] finalImageSize, int[] offsets, byte[] inImg, int width) {
        int wfin = finalImageSize[0];
        int hfin = finalImageSize[1];

        double homogX, homogY, x0, h0;
        float factorX, factorY;

        byte[][] outImageSquare = new byte[wfin][hfin];
        int index0, index1, index2, index3;
        final double h00 = homographyArray[0];
        final double h01 = homographyArray[1];
        final double h02 = homographyArray[2];
        final double h10 = homographyArray[3];
        final double h11 = homographyArray[4];
        final double h12 = homographyArray[5];
        final double h20 = homographyArray[6];
        final double h21 = homographyArray[7];
        final double h22 = homographyArray[8];

        final int xOffsetMax = offsets[0] + wfin;
        final int yOffsetMax = offsets[1] + hfin;

        for (int y = offsets[1]; y < yOffsetMax; y++) {
            for (int x = offsets[0]; x < xOffsetMax; x++) {

                // h0 is the shared perspective denominator for both projected coordinates.
                h0 = x * h20 + y * h21 + h22;
                factorX = x * d;
                factorY = y * d;
                // Example: x * d = 12.3 gives factorX 0.3, so the left sample is weighted 0.7 and
                // the right one 0.3.
                factorX = factorX - (int) factorX;
                factorY = factorY - (int) factorY;

                homogX = (x * h00 + y * h01 + h02) / h0;
                homogY = (x * h10 + y * h11 + h12) / h0;
                index0 = (int) homogX;
                index1 = (int) homogY;

                // index0 is reused as the linear source index, and index1 to index3 as sample
                // values once the row has been folded in.
                try {
                    index0 = index0 + index1 * width;
                    index1 = (inImg[index0] & 0xff);
                    index2 = (inImg[index0 + 1] & 0xff);
                    index3 = (inImg[index0 + width] & 0xff);
                    byte upRightByte = inImg[index0 + width + 1];
                    x0 = index1 * (1 - factorX) * (1 - factorY) + index2 * factorX * (1 - factorY) + index3 * factorY * (1 - factorX) + (upRightByte & 0xff) * (factorX * factorY);
                    outImageSquare[x - offsets[0]][y - offsets[1]] = (byte) x0;
                } catch (Exception e) {
                        outImageSquare[x - offsets[0]][y - offsets[1]] = 0;
                }
            }
        }

        // The working array is indexed [x][y]; this flattens it to row-major order.
        byte[] ret = new byte[wfin * hfin];

        for (int x = 0; x < wfin; x++) {
            for (int y = 0; y < hfin; y++) {
                ret[x + (y * wfin)] = outImageSquare[x][y];
            }
        }

        return ret;
    }

    /**
     * Same 4-connected breadth-first walk as fillWhiteCenter, but the input is left untouched. It
     * returns a separate mask with 255 at the seed and at every black pixel connected to it.
     */
    private byte[] performRegionGrowing(byte[] image, int[] size, FPoint seed) {
        byte[] marked = new byte[size[0] * size[1]];
        byte[] checked = new byte[size[0] * size[1]];
        ArrayDeque<FPoint> buffer = new ArrayDeque<>();

        // If the seed is white and no black pixel is found, the seed is still marked, so the mask
        // always has at least that one pixel.
        seed = checkSeed(image, size[0], size[1], seed);
        buffer.add(seed);
        // The seed goes into both masks before the loop, so it is counted in the center of mass
        // and never re-queued.
        marked[(int) (seed.getY() * size[0] + seed.getX())] = (byte) 255;
        checked[(int) (seed.getY() * size[0] + seed.getX())] = (byte) 255;

        FPoint point;
        int x, y, index;

        while (!buffer.isEmpty()) {
            point = buffer.poll();
            x = (int) point.getX();
            y = (int) point.getY();


            // Iterate neighborhood
            for (int dir = 0; dir < 4; dir++) {
                int nx = x;
                int ny = y;

                switch (dir) {
                    case 0:
                        // Left neighbor
                        if (x > 0) {
                            nx = x - 1;
                        }
                        break;
                    case 1:
                        // Right neighbor
                        if (x < size[0] - 1) {
                            nx = x + 1;
                        }
                        break;
                    case 2:
                        // Upper neighbor
                        if (y > 0) {
                            ny = y - 1;
                        }
                        break;
                    case 3:
                        // Bottom neighbor
                        if (y < size[1] - 1) {
                            ny = y + 1;
                        }
                        break;
                }


                // Compute index
                index = size[0] * ny + nx;

                // Only unvisited pixels are examined, which bounds the work at one visit per
                // pixel.
                if (checked[index] == (byte) 0) {
                    // Not seen before point
                    checked[index] = (byte) 255;

                    // Check if black
                    if (image[index] == (byte) 0) {
                        // Mark point
                        marked[index] = (byte) 255;
                        buffer.add(new FPoint(nx, ny));
                    }
                }
            }
        }

        // 255 marks the blob; computeCenterOfMass averages exactly those pixels.
        return marked;
    }

    /**
     * Blur is measured over the pattern centers with the module size truncated to whole pixels.
     * Glare is measured inside the plain, unpadded bounding box of the same centers.
     */
    private QualityCheckResult qrQualityCheck(byte[] grayImage, int imageWidth, QRCodeData qrCodeData, float d, int qrBlurThreshold) {
        BlurData qrCodeTestBlur = BlurDetector.testBlur(grayImage, imageWidth, qrCodeData.getCorners(), (int) d, qrBlurThreshold);
        return evaluateQuality(qrCodeTestBlur, grayImage, imageWidth, getCropParams(qrCodeData.getCorners()));
    }

    /**
     * Chooses a search region for the secure-graphic markers, detects them, measures marker blur,
     * and measures glare around them. The encoded params are cast to FpV2EncodedParams, so this
     * path assumes a version that carries them.
     */
    private QualityCheckResult secureGraphicQualityCheck(byte[] grayImage, int imageWidth, int imageHeight, QRCodeData qrCodeData, float d, int markersBlurThreshold, boolean testSecBlur) {
        FpV2EncodedParams encodedParams = (FpV2EncodedParams) qrCodeData.getEncodedParams();
        ROI cropParams;

        // An outside graphic is only usable if all four limit points are inside the frame;
        // otherwise the result is FP_NOT_IN_FRAME with no blur or glare scores.
        if (testSecBlur) {
            FPoint[] fpCropParams = getFpOutsideCropLimit(qrCodeData, d);

            if (isFpInFrame(fpCropParams, imageWidth, imageHeight)) {
                cropParams = getCropParams(fpCropParams);
            } else {
                // Returning here skips marker detection entirely.
                return new QualityCheckResult(CodeState.FP_NOT_IN_FRAME);
            }
        } else {
            FPoint[] fpCropParams = getQrCenterPlaceholderCorners((int) d, encodedParams.getPlaceholderSizeCells(), qrCodeData.getQrSize(), qrCodeData.getCorners());
            cropParams = getCropParams(fpCropParams);
        }

        // The marker detector receives the module size truncated to int, as does the centered
        // branch above.
        SecureGraphicProcessor.MarkersResult markersResult = SecureGraphicProcessor.detectMarkers(grayImage, imageWidth, cropParams, (int) d, encodedParams);
        QualityCheckResult qualityCheckResult = new QualityCheckResult();

        if (markersResult != null) {
            // Converts the encoded marker size from grid pixels to image pixels. Example: d 10,
            // cell size 4 and marker size 6 give 15 px.
            int markerSize = (int) ((d / encodedParams.getCellSizeInPixels()) * encodedParams.getMarkerSize());
            BlurData markersBlur = BlurDetector2D.testBlur(markersResult.getCrop().getData(), markersResult.getCrop().getWidth(),
                    markersResult.getCandidates(), markerSize, markersBlurThreshold);

            qualityCheckResult = evaluateQuality(markersBlur, markersResult.getCrop(), markersResult.getCandidates());
        } else {
            // No markers found means UNREADABLE, again with no scores set.
            qualityCheckResult.setCodeState(CodeState.UNREADABLE);
        }

        return qualityCheckResult;
    }

    /**
     * A null result or a result without a state marks the code UNREADABLE and leaves its scores
     * unchanged. Otherwise state, blur, glare and size proportion are all copied.
     */
    private void setQualityResults(QRCodeData qrCodeData, QualityCheckResult qualityCheckResult) {
        if (qualityCheckResult == null || qualityCheckResult.getCodeState() == null) {
            qrCodeData.setState(CodeState.UNREADABLE);
        } else {
            qrCodeData.setState(qualityCheckResult.getCodeState());
            qrCodeData.setBlurScore(qualityCheckResult.getBlurScore());
            qrCodeData.setGlareProportion(qualityCheckResult.getGlareScore());
            qrCodeData.setSizeProportion(qualityCheckResult.getSizeProportion());
        }
    }

    /**
     * For each of the four pattern centers, cuts a square window around it and binarizes it with
     * getThreshold. It grows the dark blob containing the center and replaces the center with the
     * blob's center of mass. All four corners are replaced together at the end.
     */
    private void updateToPreciseCenters(QRCodeData qrCodeData) {
        FPoint[] corners = qrCodeData.getCorners();

        // Uses the longer of the two sides, divided by qrSize - 7, times 5, so the base square is
        // five modules wide.
        double squareSize = Math.max(Math.sqrt(Math.pow((corners[0].getY() - corners[1].getY()), 2) + Math.pow((corners[0].getX() - corners[1].getX()), 2)),
                Math.sqrt(Math.pow((corners[1].getY() - corners[2].getY()), 2) + Math.pow((corners[1].getX() - corners[2].getX()), 2))) / (qrCodeData.getQrSize() - 7) * 5;
        // The window side is the square's diagonal. Example: side 180 and qrSize 25 give
        // squareSize 50 and a window of 71 px.
        int imageSquareSize = Math.round((float) Math.sqrt(Math.pow(squareSize, 2) + Math.pow(squareSize, 2)));
        FPoint[] preciseFpCenters = new FPoint[4];

        SimpleImage image = qrCodeData.getBaseImage();

        for (int i = 0; i < 4; i++) {
            int xOffset = (int) corners[i].getX();
            int yOffset = (int) corners[i].getY();

            // The window is centered on the current corner and then clamped. Near the left or top
            // edge it shifts inward; near the right or bottom edge it shrinks.
            xOffset = xOffset - (imageSquareSize / 2);
            yOffset = yOffset - (imageSquareSize / 2);

            if (xOffset < 0) {
                xOffset = 0;
            }

            if (yOffset < 0) {
                yOffset = 0;
            }

            // The - 1 tests the window's last pixel. Example: width 640, offset 600 and window 71
            // gives xSize 40.
            int xSize;
            if (xOffset + imageSquareSize - 1 >= image.getWidth())
                xSize = image.getWidth() - xOffset;
            else
                xSize = imageSquareSize;

            int ySize;
            if (yOffset + imageSquareSize - 1 >= image.getHeight())
                ySize = image.getHeight() - yOffset;
            else
                ySize = imageSquareSize;

            byte[] blackandwhite = new byte[xSize * ySize];

            int[] size = {xSize, ySize};
            int x, y, threshold;

            // Each window gets its own threshold, so local lighting differences between the four
            // pattern centers do not share one cutoff.
            threshold = getThreshold(image.getData(), image.getWidth(), new int[]{xOffset, yOffset}, size);

            for (x = 0; x < xSize; x++) {
                for (y = 0; y < ySize; y++) {

                    // Pixels at or below the threshold become black (0), since region growing
                    // follows black pixels.
                    if ((image.getData()[((y + yOffset) * image.getWidth()) + (x + xOffset)] & 0xFF) <= threshold) {
                        blackandwhite[(y * xSize) + x] = (byte) 0;
                    } else {
                        blackandwhite[(y * xSize) + x] = (byte) 255;
                    }
                }
            }

            // Only the fourth pattern center gets this step. The seed's black blob is filled white
            // and the whole window is inverted, so growth from the same seed then covers the
            // filled area together with the originally white pixels connected to it.
            if (i == 3) {

                fillWhiteCenter(blackandwhite, size, new FPoint(corners[i].getX() - xOffset, corners[i].getY() - yOffset));
                int index;

                for (x = 0; x < xSize; x++) {
                    for (y = 0; y < ySize; y++) {
                        index = (y * xSize) + x;
                        blackandwhite[index] = blackandwhite[index] == (byte) 0 ? (byte) 255 : (byte) 0;
                    }
                }

            }

            // The seed is the unrefined corner in window coordinates.
            byte[] marked = performRegionGrowing(blackandwhite, size, new FPoint(corners[i].getX() - xOffset, corners[i].getY() - yOffset));
            // Adding the offsets back turns the window-relative center of mass into image
            // coordinates.
            preciseFpCenters[i] = computeCenterOfMass(marked, size, xOffset, yOffset);
        }

        // Refined centers replace the detected ones in the same order, so all later distance and
        // homography calculations use them.
        qrCodeData.setCorners(preciseFpCenters);
    }

    /**
     * FP crops are never produced for proof sheets, and crop types other than FP and QR return
     * null. Both crop paths need the base image that verifyScan stores, and both refine and
     * overwrite the stored corners.
     */
    public CropResult getCrop(QRCodeData qrCodeData, CropType cropType, boolean testQRBlur) {
        CropResult crop = null;

        if (cropType == CropType.FP) {
            // A proof-sheet code requesting an FP crop falls through to the null result.
            if (qrCodeData.getOrigin() != CodeOrigin.PROOFSHEET) {
                crop = getFpCrop(qrCodeData, testQRBlur);
            }
        } else if (cropType == CropType.QR) {
            crop = getQrCrop(qrCodeData);
        }

        return crop;
    }

    public int getMarkersBlurThreshold() {
        return mMarkersBlurThreshold;
    }

    public float getMinCaptureResolution() {
        return mMinCaptureResolution;
    }

    public int getQrBlurThreshold() {
        return mQrBlurThreshold;
    }

    /**
     * Delegates straight to QrProcessor.getQrContent without any quality checks.
     */
    public QRCodeData readQR(byte[] data, int width, int height, boolean rgb) {
        return QrProcessor.getQrContent(data, width, height, rgb);
    }

    public void setMarkersBlurThreshold(int markersBlurThreshold) {
        this.mMarkersBlurThreshold = markersBlurThreshold;
    }

    public void setMinCaptureResolution(float minCaptureResolution) {
        this.mMinCaptureResolution = minCaptureResolution;
    }

    public void setQrBlurThreshold(int qrBlurThreshold) {
        this.mQrBlurThreshold = qrBlurThreshold;
    }

    /**
     * Decodes from grayImage at width and height divided by sampleRate, but runs quality checks
     * and base-image copies on the full-size data buffer. data must hold at least width * height
     * bytes. testQRBlur reaches checkCaptureQuality as fpCrop, where for version 7 it forces QR
     * blur testing.
     */
    public QRCodeData verifyScan(byte[] data, int width, int height, byte[] grayImage, int sampleRate, boolean qrOnly, boolean testQRBlur) {
        QRCodeData qrCodeData = QrProcessor.getQrData(grayImage, width / sampleRate, height / sampleRate, sampleRate);

        // UNREADABLE, NOT_PROPRIETARY and NO_AUTH codes are returned as decoded, with no quality
        // check and no base image.
        if (qrCodeData.getState() != CodeState.UNREADABLE
                && qrCodeData.getState() != CodeState.NOT_PROPRIETARY
                && qrCodeData.getState() != CodeState.NO_AUTH) {

            // In QR-only mode the base image is stored first, because updateToPreciseCenters reads
            // it to refine the centers before quality is measured.
            if (qrOnly) {
                // refine the pattern centers before testing capture quality
                SimpleImage image = new SimpleImage(width, height);
                System.arraycopy(data, 0, image.getData(), 0, width * height);

                qrCodeData.setBaseImage(image);

                // Quality is then computed from the refined centers, which changes d and the
                // capture resolution.
                updateToPreciseCenters(qrCodeData);

                checkCaptureQuality(data, width, height, qrCodeData, testQRBlur);
            } else {
                // Without refinement, quality is judged on the centers as decoded.
                checkCaptureQuality(data, width, height, qrCodeData, testQRBlur);
                // A base image is stored only for OK, BLURRY or GLARE states. TOO_SMALL,
                // FP_NOT_IN_FRAME and UNREADABLE results get none from this call, so a later
                // getCrop on them relies on whatever base image the data already had.
                if (qrCodeData.getState() == CodeState.OK
                        || qrCodeData.getState() == CodeState.BLURRY
                        || qrCodeData.getState() == CodeState.GLARE) {
                    SimpleImage image = new SimpleImage(width, height);
                    System.arraycopy(data, 0, image.getData(), 0, width * height);

                    qrCodeData.setBaseImage(image);
                }
            }
        }

        return qrCodeData;
    }

    /**
     * Marker variant of the blur-then-glare decision. Glare is measured on the marker crop image,
     * in a box around the detected markers rather than the whole crop.
     */
    private QualityCheckResult evaluateQuality(BlurData testBlur, SimpleImage grayImage, ArrayList<SecureGraphicProcessor.Candidate> candidates) {
        QualityCheckResult qualityCheckResult = new QualityCheckResult();

        qualityCheckResult.setBlurScore(testBlur.getScore());

        if (testBlur.isBlurry()) {
            qualityCheckResult.setCodeState(CodeState.BLURRY);
        } else {
            // The marker bounding box is padded by one sixth of its width and height on each side.
            ROI markerBox = getCropParams(candidates);
            // Example: box (30,40) of size 60 x 90 gives offsets 10 and 15, so the glare ROI runs
            // from (20,25) to (100,145), clamped to the crop.
            int leftOffset = markerBox.getWidth() / 6;
            int topOffset = markerBox.getHeight() / 6;

            int left = Math.max(markerBox.getX() - leftOffset, 0);
            int top = Math.max(markerBox.getY() - topOffset, 0);
            // The right and bottom edges are clamped to the crop size, and left and top to 0, so
            // the ROI never leaves the crop image.
            int right = Math.min(markerBox.getX() + markerBox.getWidth() + leftOffset, grayImage.getWidth());
            int bottom = Math.min(markerBox.getY() + markerBox.getHeight() + topOffset, grayImage.getHeight());

            ROI glareROI = new ROI(left, top, right - left, bottom - top);

            GlareDetector glareDetector = new GlareDetector();

            float glareProportion = glareDetector.detectGlareInRoi(grayImage, glareROI);
            qualityCheckResult.setGlareScore(glareProportion);

            if (glareProportion > 0.02) {
                qualityCheckResult.setCodeState(CodeState.GLARE);
            } else {
                qualityCheckResult.setCodeState(CodeState.OK);
            }
        }

        return qualityCheckResult;
    }

    /**
     * Unpadded bounding box of the first four points, with coordinates truncated to int. Width and
     * height are max - min. Example: (10.7,5), (50.2,5), (50.2,40.9) and (10.7,40.9) give ROI
     * (10,5,40,35).
     */
    private ROI getCropParams(FPoint[] corners) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int cropWidth, cropHeight;

        for (int i = 0; i < 4; i++) {
            if (corners[i].getX() < minX) {
                minX = (int) corners[i].getX();
            }

            if (corners[i].getY() < minY) {
                minY = (int) corners[i].getY();
            }

            if (corners[i].getX() > maxX) {
                maxX = (int) corners[i].getX();
            }

            if (corners[i].getY() > maxY) {
                maxY = (int) corners[i].getY();
            }
        }

        cropWidth = maxX - minX;
        cropHeight = maxY - minY;

        return new ROI(minX, minY, cropWidth, cropHeight);
    }

    /**
     * Padded bounding box of the first four points, clamped so the crop starts at 0 or more and
     * ends one pixel inside the image.
     */
    private ROI getCropParams(int image_width, int image_height, FPoint[] corners) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;

        int cropWidth;
        int cropHeight;

        for (int i = 0; i < 4; i++) {
            if (corners[i].getX() < minX) {
                minX = (int) corners[i].getX();
            }

            if (corners[i].getY() < minY) {
                minY = (int) corners[i].getY();
            }

            if (corners[i].getX() > maxX) {
                maxX = (int) corners[i].getX();
            }

            if (corners[i].getY() > maxY) {
                maxY = (int) corners[i].getY();
            }
        }

        // The factor equals 37/33, so the box grows by 4/33 of its size in total.
        double scaling_factor = 1 + (2.0 * 2) / 33;
        cropWidth = (int) ((maxX - minX) * scaling_factor);
        cropHeight = (int) ((maxY - minY) * scaling_factor);

        // Shifting left by 2/37 of the scaled width equals 2/33 of the original, so the padding
        // splits evenly. Example: x 100 to 400 gives width 336 and start 82, covering 82 to 418.
        minX -= (cropWidth * 2) / 37;
        minY -= (cropHeight * 2) / 37;

        if (minX < 0) {
            minX = 0;
        }

        if (minY < 0) {
            minY = 0;
        }

        // After clamping, minX + cropWidth is at most image_width - 1.
        if (minX + cropWidth >= image_width) {
            cropWidth = image_width - minX - 1;
        }

        if (minY + cropHeight >= image_height) {
            cropHeight = image_height - minY - 1;
        }

        return new ROI(minX, minY, cropWidth, cropHeight);
    }

    /**
     * Callers pass the code's full width in pixels despite the parameter name. The width is scaled
     * by 2.54 and divided by print_size / 100. Example: 250 px at print size 100 gives 635, and at
     * print size 50 gives 1270.
     */
    private float getCaptureResolution(float module_pixel_size, int print_size) {
        float cm_per_inch = 2.54f;
        // print_size is cast to float so that sizes below 100 do not truncate to a zero divisor.
        return module_pixel_size * cm_per_inch / ((float) print_size / 100);
    }
}
