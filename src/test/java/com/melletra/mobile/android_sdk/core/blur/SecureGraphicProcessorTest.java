/*
 * Tests SecureGraphicProcessor.detectMarkers on generated gray frames of dark discs on a ring over
 * a light speckled ground. One overload takes an ROI and explicit Sgv8 parameters; the other takes
 * a SimpleImage and picks its own crop. The tests check that all twelve markers are found near
 * their centres and that three markers give null. Points come back in crop coordinates, so
 * positions are compared relative to the mean of the candidates, which sits at the ring's centre.
 */
package com.melletra.mobile.android_sdk.core.blur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.melletra.mobile.android_sdk.core.ROI;
import com.melletra.mobile.android_sdk.core.SimpleImage;
import com.melletra.mobile.android_sdk.core.sgv.Sgv8EncodedParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class SecureGraphicProcessorTest {

    /** 12 dark 10 px discs on a ring of radius 45 around (200, 150), over a speckled light ground. */
    @Test
    public void detectMarkersFindsTheTwelveDarkMarkers() {
        int w = 400;
        byte[] frame = new byte[w * 300];
        Arrays.fill(frame, (byte) 210);
        // A fixed seed keeps the speckle pattern the same on every run.
        Random random = new Random(2);
        for (int i = 0; i < 6000; i++) {
            // Speckles from 120 to 199 stay lighter than the markers at 40 but add noise to the
            // 210 ground.
            frame[random.nextInt(frame.length)] = (byte) (120 + random.nextInt(80));
        }
        Point[] centres = new Point[12];
        for (int i = 0; i < 12; i++) {
            // Centres sit at 30-degree steps; for example, i = 0 gives (245, 150) and i = 3 gives
            // (200, 195).
            centres[i] = new Point(200 + (int) Math.round(45 * Math.cos(i * Math.PI / 6)), 150 + (int) Math.round(45 * Math.sin(i * Math.PI / 6)));
            for (int y = -5; y <= 5; y++) {
                for (int x = -5; x <= 5; x++) {
                    // The disc test includes the boundary x² + y² = 25, so each disc is 11 px
                    // across.
                    if (x * x + y * y <= 25) {
                        frame[(centres[i].y + y) * w + centres[i].x + x] = 40;
                    }
                }
            }
        }
        // 10 px per module, 4 px per encoded cell and 4-cell markers: 10 px markers
        SecureGraphicProcessor.MarkersResult result = SecureGraphicProcessor.detectMarkers(frame, w, new ROI(140, 90, 120, 120), 10,
                new Sgv8EncodedParams(8, 4, 12, 50, 1, 4, 1, 0));

        assertEquals(12, result.getCandidates().size());
        // Points are in crop coordinates; the ring's centre (200, 150) locates the crop.
        double meanX = 0, meanY = 0;
        for (SecureGraphicProcessor.Candidate candidate : result.getCandidates()) {
            // The twelve centres are symmetric about the ring's centre, so their mean locates
            // (200, 150) inside the crop.
            meanX += candidate.getPoint().x / 12.0;
            meanY += candidate.getPoint().y / 12.0;
        }
        for (SecureGraphicProcessor.Candidate candidate : result.getCandidates()) {
            Point p = candidate.getPoint();
            boolean near = false;
            for (Point c : centres) {
                // Subtracting the mean and adding (200, 150) converts a candidate to frame
                // coordinates; it must lie within 1.5 px of some drawn centre.
                near |= Math.hypot(p.x - meanX + 200 - c.x, p.y - meanY + 150 - c.y) <= 1.5;
            }
            assertTrue(p + " is no marker centre", near);
        }
    }

    /** count dark discs of radius r spaced evenly on a ring of radius ring around (cx, cy), over a speckled light ground. */
    private static byte[] ring(int w, int h, int cx, int cy, int count, int ring, int r) {
        // Every disc must lie wholly inside the frame, or the index in the drawing loop goes out
        // of range.
        byte[] frame = new byte[w * h];
        Arrays.fill(frame, (byte) 210);
        Random random = new Random(2);
        // frame.length / 20 speckles: 6000 for 400 x 300, the same density as the first test.
        for (int i = 0; i < frame.length / 20; i++) {
            frame[random.nextInt(frame.length)] = (byte) (120 + random.nextInt(80));
        }
        for (int i = 0; i < count; i++) {
            // count markers at angles of 2π / count, with positions rounded to whole pixels.
            int px = cx + (int) Math.round(ring * Math.cos(i * 2 * Math.PI / count)), py = cy + (int) Math.round(ring * Math.sin(i * 2 * Math.PI / count));
            for (int y = -r; y <= r; y++) {
                for (int x = -r; x <= r; x++) {
                    if (x * x + y * y <= r * r) {
                        frame[(py + y) * w + px + x] = 40;
                    }
                }
            }
        }
        return frame;
    }

    /** The image overload: the ring lies near the right edge, so its crop is cut there. */
    @Test
    public void detectMarkersInAnImageFindsTheMarkersOfACropCutAtTheEdge() {
        // The ring is centred at x 340; its rightmost disc reaches 385 + 5 = 390, inside the 400
        // px width, so all twelve markers are still drawn.
        ArrayList<SecureGraphicProcessor.Candidate> candidates = SecureGraphicProcessor.detectMarkers(
                new SimpleImage(400, 300, ring(400, 300, 340, 150, 12, 45, 5)), 10);

        assertEquals(12, candidates.size());
        double meanX = 0, meanY = 0;
        for (SecureGraphicProcessor.Candidate candidate : candidates) {
            meanX += candidate.getPoint().x / 12.0;
            meanY += candidate.getPoint().y / 12.0;
        }
        for (SecureGraphicProcessor.Candidate candidate : candidates) {
            Point p = candidate.getPoint();
            // every marker is 45 px from the ring's centre
            assertEquals(p + " is no marker centre", 45, Math.hypot(p.x - meanX, p.y - meanY), 2);
        }
    }

    @Test
    public void detectMarkersInAnImageWithThreeMarkersGivesNoResult() {
        // Three discs of radius 10 on a 60 px ring give null, not an empty list.
        assertNull(SecureGraphicProcessor.detectMarkers(new SimpleImage(600, 600, ring(600, 600, 300, 300, 3, 60, 10)), 20));
    }
}
