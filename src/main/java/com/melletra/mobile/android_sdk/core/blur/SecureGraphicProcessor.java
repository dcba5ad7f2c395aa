/*
 * Finds the 12 strongest local peaks of a filtered magnitude map around a marker in a
 * one-byte-per-pixel image. Each detectMarkers overload first estimates a marker center by
 * counting threshold crossings along sampled rows and columns. It then crops a square around that
 * estimate and runs FRBD.process on the crop, keeps roughly the top one percent of magnitudes, and
 * reduces them to local peaks. It returns the 12 highest peaks, or null when fewer survive. The
 * ROI overloads also merge equal-valued peaks lying close together and return the crop, because
 * candidate points are in crop coordinates.
 */
package com.melletra.mobile.android_sdk.core.blur;

import android.graphics.Point;

import com.melletra.mobile.android_sdk.core.ROI;
import com.melletra.mobile.android_sdk.core.SimpleImage;
import com.melletra.mobile.android_sdk.core.sgv.FpV2EncodedParams;
import com.melletra.mobile.android_sdk.util.Logger;
import com.melletra.mobile.android_sdk.util.STLogger;

import java.util.ArrayList;
import java.util.Collections;

public class SecureGraphicProcessor {
    public static final String TAG = "SecureGraphicProcessor";

    /**
     * Pairs the kept candidates with the crop they were found in, so callers can map each point
     * back through the crop's origin and size.
     */
    public static class MarkersResult {
        private ArrayList<Candidate> candidates;
        private SimpleImage crop;
        public MarkersResult(ArrayList<Candidate> candidates, SimpleImage crop) {
            this.candidates = candidates;
            this.crop = crop;
        }
        public ArrayList<Candidate> getCandidates() {
            return candidates;
        }
        public SimpleImage getCrop() {
            return crop;
        }
    }

    /**
     * A peak position with its magnitude; ordering is by value alone, which lets Collections.sort
     * put the strongest peaks at the end of a list.
     */
    public static class Candidate implements Comparable{
        private Point point;
        private double value;

        public Candidate(Point point, double value){
            this.point=point;
            this.value=value;
        }

        @Override
        public int compareTo(Object o) {
            // The sign of the difference gives -1, 0 or 1, so values 3.7 and 3.2 compare as 1
            // without the fraction being cut to 0 by the int cast.
            return (int)Math.signum(value - ((Candidate)o).getValue());
        }

        public Point getPoint() {
            return point;
        }

        public double getValue() {
            return value;
        }

        public void setPoint(Point point) {
            this.point = point;
        }

        public void setValue(double value) {
            this.value = value;
        }
    }

    /**
     * Older path over a whole SimpleImage: candidate points are relative to a 2*dist square crop
     * centered on the estimated marker center, and the crop itself is not returned.
     */
    public static ArrayList<Candidate> detectMarkers(SimpleImage image, int cellSize) {
        long started = System.currentTimeMillis();
        // The center search takes the marker size, here 11 cells, and samples rows and columns
        // every third of it.
        int[] location = locateMarkerCenter(image, cellSize * 11);
        Logger.d("time to find transitions: " + String.valueOf(System.currentTimeMillis() - started));

        int dist = cellSize*9;
        int x = location[0];
        int y = location[1];
        // cropRegionBytes keeps the full 2*dist size, so near an edge the missing part stays zero
        // and the SimpleImage dimensions match the buffer.
        byte[] crop_bytes = cropRegionBytes(image.getData(), image.getWidth(), x - dist, y - dist, dist * 2, dist * 2);
        SimpleImage crop = new SimpleImage(2 * dist, 2 * dist, crop_bytes);

        // For cellSize 8 the sigma is 8/2/1.414 = 2.83, and the int argument passed before it
        // becomes (int)(3*2.83) = 8.
        double gaussFilterSigma = cellSize / 2.0 / Math.sqrt(2);

        started = System.currentTimeMillis();
        final int[] magnitude = FRBD.process(crop, (int) (3 * gaussFilterSigma), (float) gaussFilterSigma, true);
        Logger.d("time to do FRBD: " + String.valueOf(System.currentTimeMillis() - started));

        started = System.currentTimeMillis();
        // The histogram in findPointsAbovePercentile has 256 bins, so every magnitude must lie in
        // 0..255.
        Point[] interestPoints = findPointsAbovePercentile(magnitude, crop.getWidth(), 0.99);
        Logger.d("time to find interest Points: " + String.valueOf(System.currentTimeMillis() - started));

        started = System.currentTimeMillis();
        // The peak window for cellSize 9 is boxSize 3, so the window half-width is 3/2 = 1.
        ArrayList<Candidate> localMaxs = getLocalPeaks(magnitude, crop.getWidth(), interestPoints, cellSize / 3);
        Logger.d("time to find local maxs: " + String.valueOf(System.currentTimeMillis() - started));
        // Fewer than 12 candidates gives no result, and callers get null.
        if(localMaxs.size()<12){
            return null;
        }
        Collections.sort(localMaxs);
        // The ascending sort puts the strongest last, so clearing the first size-12 entries keeps
        // the 12 largest; 20 candidates drop indices 0 to 7.
        localMaxs.subList(0, localMaxs.size() - 12).clear();
        return localMaxs;
    }

    // Estimates the marker center from the rows and columns with the most black/white transitions
    @Deprecated
    private static int[] locateMarkerCenter(SimpleImage image, int cellSize) {

        // The size argument here is the marker size, and rows or columns are sampled every size/3
        // pixels; height/step+1 slots hold exactly the sampled rows, because rows 0, step, 2*step
        // and so on up to the last below height number height/step rounded up.
        int fitHor = image.getHeight() / (cellSize / 3) + 1;
        int fitVert = image.getWidth() / (cellSize / 3) + 1;
        int[] horFit = new int[fitHor];
        int[] vertFit = new int[fitVert];
        // The threshold is half the average of the first image row only, so a bright or dark top
        // row shifts every later black/white decision.
        int mean = 0;
        for (int i = 0; i < image.getWidth(); i++) {
            mean += image.getData()[i] & 0xff;
        }
        // A first row averaging 180 gives a threshold of 90; a pixel counts as dark when its value
        // is below 90.
        int meanBrightness = mean / image.getWidth() / 2;

        int ver = 0;
        // Each sampled row counts how often adjacent pixels fall on opposite sides of the
        // threshold, so rows crossing a striped marker score highest.
        for (int v = 0; v < image.getHeight(); v += cellSize / 3) {
            int ind = v * image.getWidth();
            for (int h = 0; h < image.getWidth() - 1; h++) {
                boolean cur = (image.getData()[ind + h] & 0xff) < meanBrightness;
                boolean next = (image.getData()[ind + h + 1] & 0xff) < meanBrightness;
                if (cur != next) {
                    horFit[ver]++;
                }
            }
            ver++;
        }
        // Each sampled column counts crossings between vertically adjacent pixels over all rows;
        // the loop stops one row early because it reads the row below.
        for (int v = 0; v < image.getHeight() - 1; v++) {
            int ind = v * image.getWidth();
            int hor = 0;
            for (int h = 0; h < image.getWidth(); h += cellSize / 3) {
                boolean cur = (image.getData()[ind + h] & 0xff) < meanBrightness;
                boolean next = (image.getData()[ind + h + image.getWidth()] & 0xff) < meanBrightness;
                if (cur != next) {
                    vertFit[hor]++;
                }
                hor++;
            }
        }
        // Ties keep the earliest index, and when every count is zero index 0 is chosen.
        int highestTransitionHorizontal = indexOfMax(horFit);
        int highestTransitionVertical = indexOfMax(vertFit);

        int sampled_y = highestTransitionHorizontal * (cellSize / 3);
        int max_transitions_h = horFit[highestTransitionHorizontal];

        // The profile rechecks rows at half the sampling step around the best row, so the final
        // estimate can move between sampled rows.
        horFit = collectTransitionProfile(image, true, sampled_y, max_transitions_h, cellSize / 3 / 2, meanBrightness);

        int sampled_x = highestTransitionVertical * (cellSize / 3);
        int max_transitions_v = vertFit[highestTransitionVertical];

        vertFit = collectTransitionProfile(image, false, sampled_x, max_transitions_v, cellSize / 3 / 2, meanBrightness);

        // For a profile [0,4,10,6,0] the centroid is 42/20 = 2.1, and subtracting 5/2 = 2 gives an
        // offset of 0.1 slots from the best row.
        float predicted_y = centroid(horFit) - horFit.length / 2;
        float predicted_x = centroid(vertFit) - vertFit.length / 2;

        // The slot offset is scaled by the full sampling step and added to the sampled coordinate;
        // with step 29 an offset of 0.1 moves the estimate by 2.9 pixels.
        predicted_y = predicted_y * (float) (cellSize / 3);
        predicted_x = predicted_x * (float) (cellSize / 3);

        predicted_y += sampled_y;
        predicted_x += sampled_x;

        return new int[]{(int) predicted_x, (int) predicted_y};
    }

    /**
     * Same estimate as locateMarkerCenter, but restricted to an ROI inside a raw buffer whose row
     * stride is bytesWidth; all sampling indices are relative to the ROI's top-left corner.
     */
    private static int[] locateMarkerCenterInRoi(byte[] bytes, int bytesWidth, ROI roi, int cellSize) {

        final int step = cellSize / 3;
        final int width = roi.getWidth();
        final int height = roi.getHeight();
        final int xFrom = roi.getX();
        final int yFrom = roi.getY();

        final int fitHor = height / step + 1;
        final int fitVert = width / step + 1;
        int[] horFit = new int[fitHor];
        int[] vertFit = new int[fitVert];
        int mean = 0;
        int ver, hor;
        // Only the read of the ROI's top row is guarded; if it falls outside the buffer, the image
        // and ROI sizes are logged and a RuntimeException carrying them is thrown.
        try {
            for (int h = 0; h < width; h++) {
                mean += bytes[yFrom*bytesWidth+xFrom+h] & 0xff;
            }
        } catch (Exception e) {
            String message = String.format("imWidth:%d, imHeight: %d, fpSize:%d, roiX:%d, roiY:%d, roiW:%d, roiH:%d",
                    bytesWidth, bytes.length / bytesWidth, cellSize,
                    roi.getX(), roi.getY(), roi.getWidth(), roi.getHeight());
            STLogger.wtf(TAG, message, e);
            throw new RuntimeException(message, e);
        }
        // As in the whole-image version, the threshold is half the mean of the first ROI row.
        int meanBrightness = mean / width / 2;

        ver = 0;
        for (int v = yFrom; v < yFrom + height; v += step) {
            int ind = v * bytesWidth;
            for (int h = xFrom; h < xFrom + width - 1; h++) {
                boolean cur = (bytes[ind + h] & 0xff) < meanBrightness;
                boolean next = (bytes[ind + h + 1] & 0xff) < meanBrightness;
                if (cur != next) {
                    horFit[ver]++;
                }
            }
            ver++;
        }
        for (int v = yFrom; v < yFrom + height - 1; v++) {
            int ind = v * bytesWidth;
            hor = 0;
            for (int h = xFrom; h < xFrom + width; h += step) {
                boolean cur =  (bytes[ind + h] & 0xff) < meanBrightness;
                boolean next = (bytes[ind + h + bytesWidth] & 0xff) < meanBrightness;
                if (cur != next) {
                    vertFit[hor]++;
                }
                hor++;
            }
        }
        int highestTransitionHorizontal = indexOfMax(horFit);
        int highestTransitionVertical = indexOfMax(vertFit);

        int sampled_y = highestTransitionHorizontal * step;
        int max_transitions_h = horFit[highestTransitionHorizontal];

        horFit = collectRoiTransitionProfile(bytes, bytesWidth, true, sampled_y, max_transitions_h, roi, step / 2, meanBrightness);

        int sampled_x = highestTransitionVertical * step;
        int max_transitions_v = vertFit[highestTransitionVertical];

        vertFit = collectRoiTransitionProfile(bytes, bytesWidth, false, sampled_x, max_transitions_v, roi, step / 2, meanBrightness);

        float predicted_y = centroid(horFit) - horFit.length / 2;
        float predicted_x = centroid(vertFit) - vertFit.length / 2;

        predicted_y = predicted_y * (float) (step);
        predicted_x = predicted_x * (float) (step);

        predicted_y += sampled_y;
        predicted_x += sampled_x;

        // The estimate is computed relative to the ROI and converted to buffer coordinates by
        // adding its origin.
        return new int[]{(int) predicted_x + xFrom, (int) predicted_y + yFrom};
    }

    /**
     * Returns the index-weighted mean of the counts; when all counts are zero this is 0f/0, which
     * is NaN, and the later int cast turns the coordinate into 0.
     */
    private static float centroid(int[] histogram) {
        int total;
        int i;
        float value = 0;
        total = 0;
        for (i = 0; i < histogram.length; i++) {
            value += histogram[i] * i;
            total += histogram[i];
        }
        return value / total;
    }

    /**
     * Because max starts at 0, an all-zero or all-negative array yields index 0, and only a
     * strictly larger value replaces the current best.
     */
    private static int indexOfMax(int[] array) {
        int max = 0;
        int ind = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[i] > max) {
                max = array[i];
                ind = i;
            }
        }
        return ind;
    }

    @Deprecated
    private static int[] collectTransitionProfile(SimpleImage image, boolean horizontal, int sampled_coord, int max_transitions, int step, int thr) {
        // The five slots hold crossing counts at offsets -2s, -s, 0, +s and +2s from the sampled
        // coordinate; the center slot reuses the count already measured there.
        int[] profile = new int[5];
        if (horizontal) {
            int ind = 0;
            for (int v = sampled_coord - 2 * step; v <= sampled_coord + 2 * step; v += step) {
                // Row 0 and rows past the bottom are skipped and leave their slot at zero; a best
                // row of 0 therefore leaves even the center slot empty.
                if (v > 0 && v < image.getHeight()) {
                    if (v != sampled_coord)
                        for (int h = 0; h < image.getWidth() - 1; h++) {
                            int sampled_y_ind = v * image.getWidth();
                            boolean cur = (image.getData()[sampled_y_ind + h] & 0xff) < thr;
                            boolean next = (image.getData()[sampled_y_ind + h + 1] & 0xff) < thr;
                            if (cur != next) {
                                profile[ind]++;
                            }
                        }
                    else {
                        profile[ind] = max_transitions;
                    }
                }
                ind++;
            }
        } else {
            // In the column profile the center slot is filled up front, and the extra increment
            // after the left loop steps over it so the right columns land in slots 3 and 4.
            profile[2] = max_transitions;
            for (int v = 0; v < image.getHeight() - 1; v++) {
                int ind = v * image.getWidth();
                int hor = 0;
                for (int h = sampled_coord - 2 * step; h < sampled_coord; h += step) {
                    if (h > 0 && h < image.getWidth()) {
                        boolean cur = (image.getData()[ind + h] & 0xff) < thr;
                        boolean next = (image.getData()[ind + h + image.getWidth()] & 0xff) < thr;
                        if (cur != next) {
                            profile[hor]++;
                        }
                    }
                    hor++;
                }
                hor++;
                for (int h = sampled_coord + step; h <= sampled_coord + 2 * step; h += step) {
                    if (h > 0 && h < image.getWidth()) {
                        boolean cur = (image.getData()[ind + h] & 0xff) < thr;
                        boolean next = (image.getData()[ind + h + image.getWidth()] & 0xff) < thr;
                        if (cur != next) {
                            profile[hor]++;
                        }
                    }
                    hor++;
                }
            }
        }
        return profile;
    }

    /**
     * ROI counterpart of collectTransitionProfile: sampled_coord arrives relative to the ROI, and
     * offsets falling outside the ROI leave their slot at zero.
     */
    private static int[] collectRoiTransitionProfile(byte[] bytes, int bytesWidth, boolean horizontal, int sampled_coord, int max_transitions, ROI roi, int step, int thr) {
        final int xFrom = roi.getX();
        final int yFrom = roi.getY();
        final int width = roi.getWidth();
        final int height = roi.getHeight();
        final int xUntil = xFrom + width;
        final int yUntil = yFrom + height;

        // Converting the coordinate to buffer space lets the comparisons with v and h below use
        // absolute buffer positions.
        if (horizontal) sampled_coord += yFrom;
        else sampled_coord += xFrom;

        int[] profile = new int[5];
        if (horizontal) {
            int ind = 0;
            for (int v = sampled_coord - 2 * step; v <= sampled_coord + 2 * step; v += step) {
                if (v >= yFrom && v < yUntil) {
                    if (v != sampled_coord)
                        for (int h = xFrom; h < xUntil - 1; h++) {
                            int sampled_y_ind = v * bytesWidth;
                            boolean cur = (bytes[sampled_y_ind + h] & 0xff) < thr;
                            boolean next = (bytes[sampled_y_ind + h + 1] & 0xff) < thr;
                            if (cur != next) {
                                profile[ind]++;
                            }
                        }
                    else {
                        profile[ind] = max_transitions;
                    }
                }
                ind++;
            }
        } else {
            for (int v = yFrom; v < yUntil - 1; v++) {
                int ind = v * bytesWidth;
                int hor = 0;
                for (int h = sampled_coord - 2 * step; h < sampled_coord; h += step) {
                    if (h >= xFrom && h < xUntil) {
                        boolean cur = (bytes[ind + h] & 0xff) < thr;
                        boolean next = (bytes[ind + h + bytesWidth] & 0xff) < thr;
                        if (cur != next) {
                            profile[hor]++;
                        }
                    }
                    hor++;
                }
                // The center column slot is written once per row with the same value, so the final
                // profile holds max_transitions there.
                profile[hor] = max_transitions;
                hor++;
                for (int h = sampled_coord + step; h <= sampled_coord + 2 * step; h += step) {
                    if (h >= xFrom && h < xUntil) {
                        boolean cur = (bytes[ind + h] & 0xff) < thr;
                        boolean next = (bytes[ind + h + bytesWidth] & 0xff) < thr;
                        if (cur != next) {
                            profile[hor]++;
                        }
                    }
                    hor++;
                }
            }
        }
        return profile;
    }

    // Copies a region clamped to the image bounds; the buffer keeps the requested size
    private static byte[] cropRegionBytes(byte[] bytes, int bytesWidth, int x, int y, int width, int height) {
        // Rows keep the requested width as their stride, so after clamping the unused end of each
        // row and the rows below stay zero.
        byte[] crop = new byte[width * height];
        // Rows keep the requested width as their stride even after width is clamped below.
        int stride = width;
        int bytesHeight = bytes.length / bytesWidth;
        // A negative x or y is moved to 0 without shortening the span, so the copied area starts
        // at the image edge rather than at the requested corner.
        if (x < 0) {
            x = 0;
        }
        // With bytesWidth 640, x 600 and width 80, the width becomes 39, copying columns 600 to
        // 638; the last image column is excluded because the check uses >=.
        if (x + width >= bytesWidth) {
            width = bytesWidth - 1 - x;
        }
        if (y < 0) {
            y = 0;
        }
        if (y + height >= bytesHeight) {
            bytesHeight--;
            height = bytesHeight - y;
        }
        for (int row = 0; row < height; row++) {
            System.arraycopy(bytes, (row + y) * bytesWidth + x, crop, row * stride, width);
        }
        return crop;
    }

    // Copies a region clamped to the image bounds into an image of the clamped size
    private static SimpleImage cropRegion(byte[] bytes, int bytesWidth, int x, int y, int width, int height) {
        // With a 640x480 image and a request at (600, -20) of 100x100, x+width reaches 700, so
        // width becomes 39, y becomes 0 and height stays 100, giving a 39x100 image.
        int bytesHeight = bytes.length / bytesWidth;
        if (x < 0) {
            x = 0;
        }
        if (x + width >= bytesWidth) {
            width = bytesWidth - 1 - x;
        }
        if (y < 0) {
            y = 0;
        }
        if (y + height >= bytesHeight) {
            bytesHeight--;
            height = bytesHeight - y;
        }
        byte[] crop = new byte[width * height];
        for (int row = 0; row < height; row++) {
            System.arraycopy(bytes, (row + y) * bytesWidth + x, crop, row * width, width);
        }
        return new SimpleImage(width, height, crop);
    }

    /**
     * Candidate points are in the returned crop's coordinates, and that crop may be smaller than
     * 2*dist or start at the image edge after clamping.
     */
    public static MarkersResult detectMarkers(byte[] bytes, int bytesWidth, ROI roi, int cellSize) {
        long started = System.currentTimeMillis();
        int[] location = locateMarkerCenterInRoi(bytes, bytesWidth, roi, cellSize * 11);

        Logger.d("time to find transitions: " + String.valueOf(System.currentTimeMillis() - started));

        int dist = cellSize*9;
        int x = location[0];
        int y = location[1];
        SimpleImage crop = cropRegion(bytes, bytesWidth, x - dist, y - dist, dist * 2, dist * 2);

        // The sigma here is half of the legacy one: cellSize 8 gives 8/4/1.414 = 1.41.
        double gaussFilterSigma = cellSize / 2.0 / 2.0 / Math.sqrt(2);

        started = System.currentTimeMillis();
        final int[] magnitude = FRBD.process(crop, (float) gaussFilterSigma, false, true);
        Logger.d("time to do FRBD: " + String.valueOf(System.currentTimeMillis() - started));

        // The maximum sizes the histogram in findTopPercentPoints, so all magnitudes must be
        // non-negative.
        int max=Integer.MIN_VALUE;
        for(int i : magnitude){
            if(i>max) max = i;
        }

        started = System.currentTimeMillis();
        Point[] interestPoints = findTopPercentPoints(magnitude, crop.getWidth(), max, 0.99);
        Logger.d("time to find interest Points: " + String.valueOf(System.currentTimeMillis() - started));

        started = System.currentTimeMillis();
        ArrayList<Candidate> localMaxs = getLocalPeaks(magnitude, crop.getWidth(), interestPoints, cellSize / 3);
        Logger.d("time to find local maxs: " + String.valueOf(System.currentTimeMillis() - started));

        started = System.currentTimeMillis();
        // Strict comparison in getLocalPeaks keeps every point of a flat-topped peak, and merging
        // collapses such equal-valued neighbors within a third of a cell into one candidate.
        localMaxs = mergeNearbyCandidates(localMaxs, cellSize / 3.0f);
        Logger.d("time to prune: " + String.valueOf(System.currentTimeMillis() - started));

        // keep only the 12 strongest candidates
        if(localMaxs.size()<12){
            return null;
        }
        Collections.sort(localMaxs);
        localMaxs.subList(0, localMaxs.size() - 12).clear();

        return new MarkersResult(localMaxs, crop);
    }

    /**
     * Variant whose marker size, crop size, filter width and peak radius come from the encoder
     * parameters instead of fixed cell multiples.
     */
    public static <U extends FpV2EncodedParams> MarkersResult detectMarkers(byte[] bytes, int bytesWidth, ROI roi, int cellSize, U encoderParams) {
        int[] location = locateMarkerCenterInRoi(bytes, bytesWidth, roi, encoderParams.getPlaceholderSizeCells() * cellSize);

        // With a placeholder of 12 cells and cellSize 10, the center search uses size 120 and dist
        // = 12*5/6*10 = 100, giving a 200x200 crop.
        int dist =  (int)((double)encoderParams.getPlaceholderSizeCells() * 5.0 / 6 * cellSize);
        int x = location[0];
        int y = location[1];
        SimpleImage crop = cropRegion(bytes, bytesWidth, x - dist, y - dist, dist * 2, dist * 2);

        // The marker size in encoder pixels is rescaled to image pixels: cellSize 10,
        // cellSizeInPixels 20 and markerSize 8 give 0.5*8 = 4, then 4/2/1.414 = 1.41.
        double gaussFilterSigma = ((float) cellSize / ((float) encoderParams.getCellSizeInPixels())) * ((float) encoderParams.getMarkerSize()) / 2.0 / Math.sqrt(2);

        final int[] magnitude = FRBD.process(crop, (float) gaussFilterSigma, false, true);

        int max=Integer.MIN_VALUE;
        for(int i : magnitude){
            if(i>max) max = i;
        }

        Point[] interestPoints = findTopPercentPoints(magnitude, crop.getWidth(), max, 0.99);

        // Two thirds of the rescaled marker size: for the numbers above, 4*2/3 = 2.67, used as a
        // window of 2 for peaks and a merge distance of 2.67.
        float radius = ((float)cellSize / ((float)encoderParams.getCellSizeInPixels())) * ((float) encoderParams.getMarkerSize()) * (2f / 3);
        ArrayList<Candidate> localMaxs = getLocalPeaks(magnitude, crop.getWidth(), interestPoints, (int)radius);

        localMaxs = mergeNearbyCandidates(localMaxs, radius);

        // keep only the 12 strongest candidates
        if(localMaxs.size()<12){
            return null;
        }
        Collections.sort(localMaxs);
        localMaxs.subList(0, localMaxs.size() - 12).clear();

        return new MarkersResult(localMaxs, crop);
    }

    @Deprecated
    public static ArrayList<Candidate> getLocalPeaks(double[] image, int W, Point[] points, int boxSize) {
        // Same peak test as the int overload, applied to a double map.
        int H = image.length / W;
        ArrayList<Candidate> peaks = new ArrayList<Candidate>();
        for (Point p : points) {
            double val = image[p.y * W + p.x];
            boolean isMax = true;
            outer:
            for (int y = p.y - boxSize / 2; y < p.y + boxSize / 2; y++) {
                for (int x = p.x - boxSize / 2; x < p.x + boxSize / 2; x++) {
                    if (y >= 0 && y < H && x >= 0 && x < W) {
                        if (image[y * W + x] > val) {
                            isMax = false;
                            break outer;
                        }
                    }
                }
            }
            if (isMax) {
                peaks.add(new Candidate(p, val));
            }
        }
        return peaks;
    }

    /**
     * Keeps each interest point that no pixel in its window strictly exceeds. Pixels equal to the
     * point do not reject it, and window pixels outside the map are ignored.
     */
    public static ArrayList<Candidate> getLocalPeaks(int[] image, int W, Point[] points, int boxSize) {
        int H = image.length / W;
        ArrayList<Candidate> peaks = new ArrayList<Candidate>();
        for (Point p : points) {
            double val = image[p.y * W + p.x];
            boolean isMax = true;
            outer:
            for (int y = p.y - boxSize / 2; y < p.y + boxSize / 2; y++) {
                for (int x = p.x - boxSize / 2; x < p.x + boxSize / 2; x++) {
                    if (y >= 0 && y < H && x >= 0 && x < W) {
                        if (image[y * W + x] > val) {
                            isMax = false;
                            break outer;
                        }
                    }
                }
            }
            if (isMax) {
                peaks.add(new Candidate(p, val));
            }
        }
        return peaks;
    }

    /**
     * Picks the pixels in roughly the top (1-percentile) share of an 8-bit magnitude map, taking
     * whole histogram bins from the top down so ties are never split.
     */
    private static Point[] findPointsAbovePercentile(int[] image, int W, double percentile) {
        int[] hist = new int[256];
        Point[] points;
        for (double value : image) {
            hist[(int) value]++;
        }
        int cnt = 0;
        int lim = 255;
        // For 40000 pixels and percentile 0.99 the target is 400; if the bins from 255 down to 200
        // total 410, lim ends at 199 and all 410 pixels of at least 200 are returned. With fewer
        // than 100 pixels the target is 0 and no point is returned.
        while (cnt < (int) ((1 - percentile) * image.length)) {
            cnt += hist[lim];
            lim--;
        }
        points = new Point[cnt];
        int i = 0;
        int H = image.length / W;
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // lim stops one below the last bin added, so the threshold is lim+1, and exactly
                // cnt pixels pass it, filling the array.
                if (image[y * W + x] >= lim + 1) {
                    points[i++] = new Point(x, y);
                }
            }
        }
        return points;
    }

    /**
     * Same selection as findPointsAbovePercentile for magnitudes in 0..max, with one histogram bin
     * per possible value.
     */
    private static Point[] findTopPercentPoints(int[] image, int W, int max, double percentile){
        int[] hist = new int[max+1];
        Point[] points;
        for (double value : image) {
            hist[(int) value]++;
        }
        int cnt = 0;
        int lim = max;
        while (cnt < (int) ((1 - percentile) * image.length)) {
            cnt += hist[lim];
            lim--;
        }
        points = new Point[cnt];
        int i = 0;
        int H = image.length / W;
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                if (image[y * W + x] >= lim + 1) {
                    points[i++] = new Point(x, y);
                    // The scan stops once all cnt points are found, because cnt is the number of
                    // pixels passing the threshold.
                    if(i == cnt) return points;
                }
            }
        }
        return points;
    }

    /**
     * Euclidean distance, inclusive of the limit, so points exactly dist apart count as near.
     */
    private static boolean isWithinDistance(Point p1, Point p2, double dist){
        int x1=p1.x;
        int x2=p2.x;
        int y1=p1.y;
        int y2=p2.y;
        double d = Math.sqrt((x1-x2)*(x1-x2)+(y1-y2)*(y1-y2));
        return d <= dist;
    }

    /**
     * Each pass takes the first remaining candidate, groups it with every candidate of exactly
     * equal value within dist of it, and replaces the group with one candidate at their rounded
     * mean position. The group always contains the first candidate, so the mean never divides by
     * zero.
     */
    private static ArrayList<Candidate> mergeNearbyCandidates(ArrayList<Candidate> candidates, float dist){
        ArrayList<Candidate> result = new ArrayList<>();
        ArrayList<Candidate> group = new ArrayList<>();
        while(!candidates.isEmpty()){
            Candidate c = candidates.get(0);
            int sumX=0;
            int sumY=0;
            for(Candidate c2 : candidates) {
                if(c.getValue() == c2.getValue() && isWithinDistance(c.getPoint(), c2.getPoint(), dist)){
                    group.add(c2);
                    sumX += c2.getPoint().x;
                    sumY += c2.getPoint().y;
                }
            }
            // Peaks (10,10), (11,10) and (10,12) of equal value within 2.67 average to (10.33,
            // 10.67), which rounds to (10,11).
            Point p = new Point(Math.round(sumX/(float)group.size()), Math.round(sumY/(float)group.size()));
            result.add(new Candidate(p, c.getValue()));
            // Grouped candidates are removed from the caller's list, so it ends empty, and callers
            // use the returned list instead; grouping is measured from the first candidate only,
            // not chained through neighbors.
            candidates.removeAll(group);
            group.clear();
        }
        return result;
    }
}
