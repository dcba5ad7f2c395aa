/*
 * Opens the back camera through the android.hardware.Camera API, chooses a preview size and (when
 * zoom is enabled) a zoom step whose ratio is close to the picture-to-preview size ratio, and runs
 * the live preview on an AutoFitSurfaceView, with frames delivered into one reused buffer.
 * startCamera drives setup: openCamera, prepareCamera, configureParameters and setupPreviewSize
 * configure the device and report the result to CameraInstanceListener. startPreviewOnSurface then
 * starts the preview, either at once or from the surface callback once the surface exists. Touch
 * focus, torch, direct zoom and the stepwise zoom thread all act on the same camera object and
 * flags under the static cameraLock, which the autofocus callback also takes. User-visible errors
 * become toasts through a main-looper handler, and releaseCamera stops everything; it also runs
 * when the surface is destroyed.
 */
package com.melletra.mobile.android_sdk.camera;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Size;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.melletra.mobile.android_sdk.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.lang.Math.abs;

/**
 * Class  handling the camera setup.
 *
 * <b>Flow:</b>
 *
 * <ol>
 *     <li>Starts camera, sets preview size</li>
 *     <li> After surface is created, SurfaceView sets preview display</li>
 *     <li> If zoom is enabled, a preview size and a zoom level are chosen from the picture size and the supported zoom ratios.</li>
 * </ol>
 */
public class CameraInstance {

    /**
     * Surface the preview is drawn on; setupPreviewSize also sets its aspect ratio from the chosen
     * preview size.
     */
    private AutoFitSurfaceView previewView;
    /**
     * Null until openCamera succeeds, and null again after releaseCamera or a failed preparation;
     * most public methods check it before touching the device.
     */
    private Camera camera = null;
    private Context context;
    /**
     * Screen size in pixels; x and y are passed to setupPreviewSize as width and height, and are
     * swapped there according to orientation.
     */
    private Point screenSize;
    /**
     * Mirrors the flash state last set; configureParameters resets it to false when it turns the
     * flash off, and setTorchOnOff uses it to skip repeated requests.
     */
    private boolean torchOn;
    private boolean zoomEnabled;
    private Camera.PreviewCallback previewCallback;
    /**
     * Focus mode picked in configureParameters; tap focus switches to auto, and the autofocus
     * callback or the error path restores this mode.
     */
    private String defaultFocusMode;
    /**
     * Static, so every CameraInstance shares one monitor; it guards the camera, the flags and the
     * zoom thread, and getLock hands it to other code in the package.
     */
    private static final Object cameraLock = new Object();
    /**
     * Preview size in the camera's own orientation, as passed to setPreviewSize, not the rotated
     * on-screen size.
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * Single NV21 frame buffer, queued in startPreviewOnSurface for the
     * setPreviewCallbackWithBuffer mode.
     */
    private byte[] previewBuffer;
    private CameraInstanceListener listener;
    /**
     * Index into the device's zoom ratio list that doSmoothZoomIn ramps up to; set by
     * setupPreviewSize.
     */
    private int zoomIndex;
    /**
     * Same zoom as a multiplier, e.g. 3.1 for a device ratio of 310; reported to the listener.
     */
    private float zoomRatio;
    /**
     * zooming is true while a ramp is in progress, and zoomFinished is true after one has
     * completed; together they let doSmoothZoomIn run at most one ramp until resetZoomFlags clears
     * them.
     */
    private boolean zooming;
    private boolean zoomFinished;
    /**
     * Set by releaseCamera and cleared by prepareCamera; while it is true, startPreviewOnSurface
     * and doAutoFocus do nothing.
     */
    private boolean cameraStopped = false;
    /**
     * Desired zoom multiplier used to choose the band of preview heights; defaults to 4, and the
     * second constructor accepts values from 1 to 4.
     */
    private float initialZoom = 4;
    /**
     * Stops the preview from being set up twice when both surfaceCreated and surfaceChanged fire;
     * releaseCamera clears it.
     */
    private boolean previewStarted = false;

    /**
     * Uses the default initialZoom of 4, the only value the other constructor also allows when
     * zoom is disabled. Nothing touches the camera until startCamera is called.
     */
    public CameraInstance(final Context context, final boolean zoomEnabled, final Point screenSize, final AutoFitSurfaceView previewView, final Camera.PreviewCallback previewCallback, final CameraInstanceListener listener) {
        this.context = context;
        this.zoomEnabled = zoomEnabled;
        this.screenSize = screenSize;
        this.previewView = previewView;
        this.previewCallback = previewCallback;
        this.listener = listener;
    }

    /**
     * Clears the zoom flags first so that a restarted camera can zoom again. A callback added now
     * would get no surfaceCreated call for a surface that already exists, so a valid surface gets
     * the preview started directly; otherwise the callback starts it later.
     */
    public void startCamera() {
        resetZoomFlags();
        if (openCamera()) {
            if (previewView.getHolder().getSurface().isValid()) {
                startPreviewOnSurface(previewView.getHolder());
            } else {
                previewView.getHolder().addCallback(surfaceCallback);
            }
        } else {
            // obj carries the toast text, which messageHandler shows on the main thread.
            Message m = Message.obtain();
            m.obj = "Camera setup failed, camera couldn't be opened.";
            messageHandler.sendMessage(m);
        }
    }

    /**
     * Camera.open() returns null when there is no back-facing camera, and throws when the camera
     * is in use or unavailable. After a failed preparation the camera is released rather than
     * held.
     */
    private boolean openCamera() {
        try {
            camera = Camera.open();
        } catch (RuntimeException re) {
            re.printStackTrace();
            return false;
        }
        if (camera == null) {
            return false;
        }
        if (!prepareCamera()) {
            camera.release();
            camera = null;
            return false;
        }
        return true;
    }

    /**
     * Taken under cameraLock so it cannot interleave with the zoom thread, which sets these same
     * flags while holding the lock.
     */
    private void resetZoomFlags() {
        synchronized (cameraLock) {
            zoomFinished = false;
            zooming = false;
        }
    }

    /**
     * Registers the buffer-based frame callback; in this mode frames arrive only in buffers added
     * through addCallbackBuffer.
     */
    private void applyPreviewCallback(Camera.PreviewCallback previewCallback) {
        synchronized (cameraLock) {
            {
                if (camera != null)
                    camera.setPreviewCallbackWithBuffer(previewCallback);
            }
        }
    }

    /**
     * Returns false when the camera is null or no preview size could be applied, and openCamera
     * then releases the camera. Clearing cameraStopped first lets startPreviewOnSurface run again
     * after an earlier releaseCamera.
     */
    private boolean prepareCamera() {
        cameraStopped = false;
        if (camera != null) {
            Camera.Parameters parameters = configureParameters();
            camera.setParameters(parameters);
            if (!setupPreviewSize(screenSize.x, screenSize.y)) {
                return false;
            }
            PixelFormat pixelFormat = new PixelFormat();
            PixelFormat.getPixelFormatInfo(ImageFormat.NV21, pixelFormat);
            // NV21 reports 12 bits per pixel, so a 1280x720 preview needs 1280*720*12/8 = 1382400
            // bytes.
            int previewBufferSize = previewWidth * previewHeight * pixelFormat.bitsPerPixel / 8;
            // Allocated on the first preparation and again when a restart needs a larger one.
            if (previewBuffer == null || previewBuffer.length < previewBufferSize) {
                previewBuffer = new byte[previewBufferSize];
            }
            return true;
        }
        return false;
    }

    /**
     * Prefers continuous picture focus, then continuous video, then auto; if none of these is
     * offered, the device's current mode is kept. The resulting mode is stored as defaultFocusMode
     * so it can be restored after tap focus. Flash is forced off and torchOn is reset to match, so
     * setTorchOnOff starts from a known state.
     */
    private Camera.Parameters configureParameters() {
        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        defaultFocusMode = parameters.getFocusMode();

        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        synchronized (cameraLock) {
            torchOn = false;
        }
        return parameters;
    }

    /**
     * width and height are the screen's x and y. Returns false on any exception, including when no
     * size can be found with zoom enabled, and openCamera then releases the camera. On success the
     * preview size is applied to the device, the view's aspect ratio is set and the listener
     * receives the size and zoom.
     */
    private boolean setupPreviewSize(int width, int height) {
        try {
            Camera.Parameters cameraParam = camera.getParameters();
            List<Camera.Size> sizes = cameraParam.getSupportedPreviewSizes();
            Camera.Size optimalSize;

            int orientation = context.getResources().getConfiguration().orientation;

            int requestedWidth, requestedHeight;
            // In portrait the screen's x stays as requestedWidth; any other orientation, including
            // undefined, swaps x and y. E.g. a 1080x1920 portrait screen gives requestedWidth 1080
            // and requestedHeight 1920.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                requestedWidth = width;
                requestedHeight = height;
            } else {
                requestedWidth = height;
                requestedHeight = width;
            }

            // The largest supported picture by area is the reference against which preview sizes
            // and zoom ratios are compared.
            Camera.Size pictureSize = Collections.max(cameraParam.getSupportedPictureSizes(), new CompareSizesByArea());
            if (zoomEnabled) {
                List<Integer> zoomRatios = cameraParam.getZoomRatios();
                int minPict = Math.min(pictureSize.width, pictureSize.height);
                int maxPict = Math.max(pictureSize.width, pictureSize.height);
                SparseArray<Size> zoomSizes = new SparseArray<>();
                // Zoom ratios are in hundredths, so 100 is 1x, and only 1x to 4x are kept. Each
                // kept ratio maps to the picture size divided by it, e.g. a 4000x3000 picture at
                // 250 gives 1600x1200.
                for (Integer zoomRatio : zoomRatios) {
                    if (zoomRatio >= 100 && zoomRatio <= 400) {
                        int longSide = Math.round(maxPict / ((zoomRatio) / (float) 100));
                        int shortSide = Math.round(minPict / ((zoomRatio) / (float) 100));
                        Size resolutionParam = new Size(longSide, shortSide);
                        zoomSizes.put(zoomRatio, resolutionParam);
                    }
                }

                // Arguments go in height-then-width order to match findBestPreviewSize's
                // parameters, so its portraitRatio is requestedHeight / requestedWidth, e.g. 1920
                // / 1080 = 1.78 in portrait.
                SizeAndIndex previewAndZoom = findBestPreviewSize(sizes, pictureSize, zoomSizes, requestedHeight, requestedWidth);
                if (previewAndZoom == null) {
                    // No tier had a candidate, so this falls back to the size nearest the screen
                    // in aspect and height, and to the zoom step nearest initialZoom.
                    optimalSize = findOptimalSize(sizes, height, width);
                    if (optimalSize == null) {
                        throw new RuntimeException("Couldn't find any sutable preview size");
                    }
                    this.previewWidth = optimalSize.width;
                    this.previewHeight = optimalSize.height;
                    int closestIndex = findClosestZoomIndex(cameraParam);
                    zoomIndex = closestIndex;
                    zoomRatio = zoomRatios.get(closestIndex) / (float) 100;
                } else {
                    // findBestPreviewSize returns a ratio value, which is a key of zoomSizes taken
                    // from the device list; indexOf turns it back into the index that zooming by
                    // index needs.
                    zoomIndex = zoomRatios.indexOf(previewAndZoom.zoomRatio);
                    zoomRatio = previewAndZoom.zoomRatio / (float) 100;
                    optimalSize = previewAndZoom.size;
                    this.previewWidth = optimalSize.width;
                    this.previewHeight = optimalSize.height;
                }
                cameraParam.setPreviewSize(previewWidth, previewHeight);
                camera.setParameters(cameraParam);
                // startPreviewOnSurface rotates the display by 90 degrees, so for every
                // orientation except undefined the view's ratio is given as height by width, e.g.
                // 1080 by 1920 for a 1920x1080 preview.
                if (orientation == Configuration.ORIENTATION_UNDEFINED) {
                    previewView.setAspectRatio(previewWidth, previewHeight);
                } else {
                    previewView.setAspectRatio(previewHeight, previewWidth);
                }
                // Called synchronously on the thread running startCamera, before the preview
                // starts.
                listener.onProcessingImageSizeReady(new Size(previewWidth, previewHeight), zoomRatio, zoomIndex);
            } else {
                // Without zoom, fixed values are reported without consulting the device's ratio
                // list; zoomIndex is also the value that doSmoothZoomIn ramps to.
                zoomIndex = 30;
                zoomRatio = 4.0f;
                // Camera.Size equality compares width and height, so this checks for an exact
                // screen-sized preview in camera orientation, e.g. 1920x1080 for a 1080x1920
                // portrait screen; such a size is used as is.
                if (sizes.contains(camera.new Size(requestedHeight, requestedWidth))) {
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        previewWidth = height;
                        previewHeight = width;
                    } else {
                        previewWidth = width;
                        previewHeight = height;
                    }
                    cameraParam.setPreviewSize(previewWidth, previewHeight);
                    camera.setParameters(cameraParam);
                } else {
                    // Otherwise the closest match from findOptimalSize is used, with arguments
                    // ordered so that the target ratio is the long side over the short side in
                    // both orientations. With an undefined orientation neither case runs, and the
                    // preview size is not changed here.
                    switch (orientation) {
                        case Configuration.ORIENTATION_LANDSCAPE: {
                            optimalSize = findOptimalSize(sizes, width, height);
                            if (optimalSize != null) {
                                previewWidth = optimalSize.width;
                                previewHeight = optimalSize.height;
                                cameraParam.setPreviewSize(previewWidth, previewHeight);
                                camera.setParameters(cameraParam);
                            }
                            break;
                        }
                        case Configuration.ORIENTATION_PORTRAIT: {
                            optimalSize = findOptimalSize(sizes, height, width);
                            if (optimalSize != null) {
                                previewWidth = optimalSize.width;
                                previewHeight = optimalSize.height;
                                cameraParam.setPreviewSize(previewWidth, previewHeight);
                                camera.setParameters(cameraParam);
                            }
                            break;
                        }
                    }
                }

                if (orientation == Configuration.ORIENTATION_UNDEFINED) {
                    previewView.setAspectRatio(previewWidth, previewHeight);
                } else {
                    previewView.setAspectRatio(previewHeight, previewWidth);
                }
                listener.onProcessingImageSizeReady(new Size(previewWidth, previewHeight), zoomRatio, zoomIndex);
            }
        } catch (Exception ex) {
            // Any failure, including the RuntimeException thrown above, is logged and reported as
            // false.
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Linear search for the ratio nearest initialZoom*100; on a tie the earlier index wins. E.g.
     * initialZoom 2.5 gives 250, and with ratios 240 and 260 both 10 away, 240 is chosen. Also
     * updates zoomRatio; when zoom is disabled it returns 30 without reading the list.
     */
    private int findClosestZoomIndex(Camera.Parameters cameraParam) {
        int index = 30;
        if (zoomEnabled) {
            index = 0;
            List<Integer> zoomRatios = cameraParam.getZoomRatios();
            int current = (int) (100 * initialZoom);
            int diff = abs(zoomRatios.get(0) - current);
            for (int i = 1; i < zoomRatios.size(); i++) {
                int newDiff = abs(zoomRatios.get(i) - current);
                if (newDiff < diff) {
                    diff = newDiff;
                    index = i;
                }
            }
            zoomRatio = zoomRatios.get(index) / 100f;
        }
        return index;
    }


    /**
     * Pairs a chosen preview size with its zoom ratio value in hundredths (a zoomSizes key), not a
     * list index.
     */
    private class SizeAndIndex {
        public Camera.Size size;
        public int zoomRatio;

        public SizeAndIndex(Camera.Size foundSize, int foundZoomRatio) {
            size = foundSize;
            zoomRatio = foundZoomRatio;
        }
    }

    /**
     * Sorts preview sizes into five tiers by how well they fit the zoom band and the screen or
     * picture aspect, then returns the smallest-area size from the best non-empty tier together
     * with its zoom ratio, or null if every tier is empty. The tiers, best first, are
     * screen-aspect matches, picture-aspect matches within 1 of a zoom step, other picture-aspect
     * matches, other in-band sizes, and sizes taller than the band.
     */
    private SizeAndIndex findBestPreviewSize(List<Camera.Size> sizes, Camera.Size pictureSize, SparseArray<Size> zoomSizes, int height, int width) {
        List<Camera.Size> goodList = new ArrayList<>();
        List<Camera.Size> mediumList = new ArrayList<>();
        List<Camera.Size> worstList = new ArrayList<>();
        List<Camera.Size> smallZoomList = new ArrayList<>();
        List<Camera.Size> tooSmallList = new ArrayList<>();

        int minPict = Math.min(pictureSize.width, pictureSize.height);

        int maxZoomSize, minZoomSize;
        // band[0] and band[1] bound the preview heights accepted for initialZoom; with initialZoom
        // 4 and a 3000-pixel short side they are 1000 and 750.
        int[] band = computeSizeCandidates(initialZoom, minPict);
        maxZoomSize = band[0];
        minZoomSize = band[1];


        // Screen long side over short side, compared with preview width over height.
        float portraitRatio = (float) height / (float) width;

        Map<Integer, Integer> bestResolutionGoodCandidatesZoomMap = new HashMap<>();
        Map<Integer, Integer> bestResolutionMediumCandidatesZoomMap = new HashMap<>();
        Map<Integer, Integer> bestResolutionWorstCandidatesZoomMap = new HashMap<>();
        Map<Integer, Integer> bestResolutionSmallZoomSizesZoomMap = new HashMap<>();
        Map<Integer, Integer> bestResolutionTooSmallZoomMap = new HashMap<>();


        // classifySizes only appends, so each list and map starts empty here.
        classifySizes(sizes, maxZoomSize, minZoomSize, portraitRatio, pictureSize, zoomSizes, goodList, bestResolutionGoodCandidatesZoomMap, mediumList, bestResolutionMediumCandidatesZoomMap, worstList, bestResolutionWorstCandidatesZoomMap, smallZoomList, bestResolutionSmallZoomSizesZoomMap, tooSmallList, bestResolutionTooSmallZoomMap);


        // When nothing fell inside the band and initialZoom is above 2, the taller sizes are
        // classified again with fresh containers. That pass sends its own too-tall output to
        // throwaway containers, so tooSmallList and its map from the first pass stay as the last
        // tier.
        if (goodList.size() == 0 && mediumList.size() == 0 && worstList.size() == 0 && smallZoomList.size() == 0 && initialZoom > 2) {
            goodList = new ArrayList<>();
            mediumList = new ArrayList<>();
            worstList = new ArrayList<>();
            smallZoomList = new ArrayList<>();
            bestResolutionGoodCandidatesZoomMap = new HashMap<>();
            bestResolutionMediumCandidatesZoomMap = new HashMap<>();
            bestResolutionWorstCandidatesZoomMap = new HashMap<>();
            bestResolutionSmallZoomSizesZoomMap = new HashMap<>();
            classifySizes(tooSmallList, maxZoomSize, minZoomSize, portraitRatio, pictureSize, zoomSizes, goodList, bestResolutionGoodCandidatesZoomMap, mediumList, bestResolutionMediumCandidatesZoomMap, worstList, bestResolutionWorstCandidatesZoomMap, smallZoomList, bestResolutionSmallZoomSizesZoomMap, new ArrayList<Camera.Size>(), new HashMap<Integer, Integer>());
        }

        Camera.Size size;
        int zoom;
        if (goodList.size() > 0) {
            size = Collections.min(goodList, new CompareSizesByArea());
            // Maps are keyed by width*10000+height, e.g. 1280x720 becomes 12800720; every size
            // added to a list was also given a key in that list's map.
            zoom = bestResolutionGoodCandidatesZoomMap.get(size.width * 10000 + size.height);
            return new SizeAndIndex(size, zoom);
        } else if (mediumList.size() > 0) {
            size = Collections.min(mediumList, new CompareSizesByArea());
            zoom = bestResolutionMediumCandidatesZoomMap.get(size.width * 10000 + size.height);
            return new SizeAndIndex(size, zoom);
        } else if (worstList.size() > 0) {
            size = Collections.min(worstList, new CompareSizesByArea());
            zoom = bestResolutionWorstCandidatesZoomMap.get(size.width * 10000 + size.height);
            return new SizeAndIndex(size, zoom);
        } else if (smallZoomList.size() > 0) {
            size = Collections.min(smallZoomList, new CompareSizesByArea());
            zoom = bestResolutionSmallZoomSizesZoomMap.get(size.width * 10000 + size.height);
            return new SizeAndIndex(size, zoom);
        } else if (tooSmallList.size() > 0) {
            size = Collections.min(tooSmallList, new CompareSizesByArea());
            zoom = bestResolutionTooSmallZoomMap.get(size.width * 10000 + size.height);
            return new SizeAndIndex(size, zoom);
        } else return null;
    }

    /**
     * Returns four heights derived from the picture's short side: [0] and [1] are the upper and
     * lower bounds for initialZoom, and [2] and [3] are a band one step lower. Each value is
     * truncated to an int.
     */
    private int[] computeSizeCandidates(float initialZoom, int minPict) {
        int[] band = new int[4];
        int maxZoomSize, minZoomSize, lowerZoomMaxSize, lowerZoomMinSize;
        // At exactly 1x, minPict/1 would make the band a single height, so the lower bound uses
        // 1.5 instead: 3000 gives 2000 to 3000. Between 1x and 2x the lower bound is
        // minPict/initialZoom, e.g. 2000 at 1.5x.
        if (initialZoom == 1) {
            maxZoomSize = minPict;
            minZoomSize = (int) (minPict / 1.5f);
        } else if (initialZoom < 2) {
            maxZoomSize = minPict;
            minZoomSize = (int) (minPict / initialZoom);
        } else {
            // From 2x up, heights between minPict/initialZoom and minPict/(initialZoom-1) are
            // accepted: 3000 at 4x gives 750 to 1000, and at 2x it gives 1500 to 3000.
            maxZoomSize = (int) (minPict / (initialZoom - 1));
            minZoomSize = (int) (minPict / initialZoom);
        }

        // Lower band: at 3x and above it runs from minPict/(initialZoom-2) down to
        // minPict/(initialZoom-1), e.g. 1500 to 1000 for 3000 at 4x. Between 2x and 3x its top is
        // minPict, and at 2x and below both values are minPict.
        if (initialZoom > 2) {
            if (initialZoom >= 3) {
                lowerZoomMaxSize = (int) (minPict / (initialZoom - 2));
            } else {
                lowerZoomMaxSize = minPict;
            }
            lowerZoomMinSize = (int) (minPict / (initialZoom - 1));
        } else {
            lowerZoomMaxSize = minPict;
            lowerZoomMinSize = minPict;
        }

        band[0] = maxZoomSize;
        band[1] = minZoomSize;
        band[2] = lowerZoomMaxSize;
        band[3] = lowerZoomMinSize;
        return band;
    }

    /**
     * Fills the caller's lists and maps; each size lands in at most one tier, and sizes shorter
     * than minZoomSize land in none. The zoom stored for each size is a key of zoomSizes, or 0
     * when zoomSizes is empty.
     */
    private void classifySizes(List<Camera.Size> sizes, int maxZoomSize, int minZoomSize, float portraitRatio, Camera.Size pictureSize, SparseArray<Size> zoomSizes, List<Camera.Size> goodList, Map<Integer, Integer> bestResolutionGoodCandidatesZoomMap, List<Camera.Size> mediumList, Map<Integer, Integer> bestResolutionMediumCandidatesZoomMap, List<Camera.Size> worstList, Map<Integer, Integer> bestResolutionWorstCandidatesZoomMap, List<Camera.Size> smallZoomList, Map<Integer, Integer> bestResolutionSmallZoomSizesZoomMap, List<Camera.Size> tooSmallList, Map<Integer, Integer> bestResolutionTooSmallZoomMap) {
        float pictAspectRatio = (float) pictureSize.width / (float) pictureSize.height;
        for (Camera.Size estimationSize : sizes) {
            int estimWidth = estimationSize.width;
            int estimHeight = estimationSize.height;

            // Heights are compared against the band; widths matter only through the aspect ratio.
            float estimRatio = (float) estimWidth / (float) estimHeight;

            // Check Zoomed size

            if (estimHeight <= maxZoomSize && estimHeight >= minZoomSize) {

                float portraitRatioHeight = estimationSize.width / (float) estimationSize.height;

                // Within 0.05 of the screen aspect: the best tier, taken whatever the zoom error.
                if (0.05 >= abs(portraitRatio - portraitRatioHeight)) {
                    int pictWidth, pictHeight;
                    // Compares along the side where the preview is relatively larger: a preview
                    // wider than the picture uses widths, otherwise heights. E.g. a 4000x3000
                    // picture and a 1280x720 preview (1.78 > 1.33) give 4000/1280*100 = 312.5, and
                    // with keys 310 and 320 the nearer one, 310, is stored.
                    if (estimRatio > pictAspectRatio) {
                        pictWidth = pictureSize.width;
                        pictHeight = estimationSize.width;
                    } else {
                        pictWidth = pictureSize.height;
                        pictHeight = estimationSize.height;
                    }
                    float zoomCalculated = pictWidth / (float) pictHeight * 100;

                    float minZoomDiff = 1000;
                    int bestZoom = 0;
                    for (int i = 0; i < zoomSizes.size(); i++) {
                        float diff = abs(zoomSizes.keyAt(i) - zoomCalculated);
                        if (diff < minZoomDiff) {
                            minZoomDiff = diff;
                            bestZoom = zoomSizes.keyAt(i);
                        }
                    }
                    goodList.add(estimationSize);
                    bestResolutionGoodCandidatesZoomMap.put(estimationSize.width * 10000 + estimationSize.height, bestZoom);
                } else if (0.05 >= abs(pictAspectRatio - (float) estimationSize.width / (float) estimationSize.height)) {
                    // Matches the picture aspect instead of the screen's; the zoom is computed the
                    // same way.
                    int pictWidth, pictHeight;
                    if (estimRatio > pictAspectRatio) {
                        pictWidth = pictureSize.width;
                        pictHeight = estimationSize.width;
                    } else {
                        pictWidth = pictureSize.height;
                        pictHeight = estimationSize.height;
                    }
                    float zoomCalculated = pictWidth / (float) pictHeight * 100;

                    float minZoomDiff = 1000;
                    int bestZoom = 0;
                    for (int i = 0; i < zoomSizes.size(); i++) {
                        float diff = abs(zoomSizes.keyAt(i) - zoomCalculated);
                        if (diff < minZoomDiff) {
                            minZoomDiff = diff;
                            bestZoom = zoomSizes.keyAt(i);
                        }
                    }
                    // Ratios are in hundredths, so within 1 means the device zoom is within 0.01x
                    // of the computed one; closer fits go to mediumList and the rest to worstList.
                    if (minZoomDiff <= 1) {
                        mediumList.add(estimationSize);
                        bestResolutionMediumCandidatesZoomMap.put(estimationSize.width * 10000 + estimationSize.height, bestZoom);
                    } else {
                        worstList.add(estimationSize);
                        bestResolutionWorstCandidatesZoomMap.put(estimationSize.width * 10000 + estimationSize.height, bestZoom);
                    }
                } else {
                    // Neither aspect matches, so the chosen zoom is the one whose scaled picture
                    // size is closest along the same side. E.g. a 1024x768 preview against a
                    // 4000x3000 picture compares 768 with the short sides, and 400 (750) beats 300
                    // (1000).
                    int minZoomDiff = 10000;
                    int bestZoom = 0;
                    for (int i = 0; i < zoomSizes.size(); i++) {
                        Size zoomSize = zoomSizes.get(zoomSizes.keyAt(i));
                        int diff;
                        if (estimRatio > pictAspectRatio) {
                            diff = abs(estimationSize.width - zoomSize.getWidth());
                        } else {
                            diff = abs(estimationSize.height - zoomSize.getHeight());
                        }
                        if (diff < minZoomDiff) {
                            minZoomDiff = diff;
                            bestZoom = zoomSizes.keyAt(i);
                        }
                    }
                    smallZoomList.add(estimationSize);
                    bestResolutionSmallZoomSizesZoomMap.put(estimationSize.width * 10000 + estimationSize.height, bestZoom);

                }

            } else if (estimHeight >= minZoomSize) {
                // Height above the band: the same nearest-zoom search, stored in the last tier.
                // Sizes below minZoomSize are dropped.
                int minZoomDiff = 10000;
                int bestZoom = 0;
                for (int i = 0; i < zoomSizes.size(); i++) {
                    Size zoomSize = zoomSizes.get(zoomSizes.keyAt(i));
                    int diff;
                    if (estimRatio > pictAspectRatio) {
                        diff = abs(estimationSize.width - zoomSize.getWidth());
                    } else {
                        diff = abs(estimationSize.height - zoomSize.getHeight());
                    }
                    if (diff < minZoomDiff) {
                        minZoomDiff = diff;
                        bestZoom = zoomSizes.keyAt(i);
                    }
                }
                tooSmallList.add(estimationSize);
                bestResolutionTooSmallZoomMap.put(estimationSize.width * 10000 + estimationSize.height, bestZoom);

            }
        }
    }

    /**
     * surfaceCreated and surfaceChanged both try to start the preview; previewStarted makes the
     * later call skip setup and only refocus. Destroying the surface releases the camera, which
     * sets cameraStopped, so later callbacks do nothing until startCamera runs again.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            startPreviewOnSurface(surfaceHolder);
        }

        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            startPreviewOnSurface(surfaceHolder);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            releaseCamera();
        }
    };

    /**
     * Bound to the main looper, so toasts can be requested from non-UI threads; obj must be a
     * String.
     */
    private final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
            if (context != null) {
                Toast.makeText(context, (String) inputMessage.obj, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Sets up and starts the preview once per opened camera under cameraLock, then requests focus
     * at the top-left corner of a 100x100 layout. On failure it shows a toast and skips focusing.
     */
    private void startPreviewOnSurface(SurfaceHolder surfaceHolder) {
        synchronized (cameraLock) {
            if (cameraStopped) {
                return;
            }

            if (!previewStarted) {
                try {
                    // Fixed 90-degree display rotation; setupPreviewSize swaps the view's aspect
                    // ratio to match.
                    camera.setDisplayOrientation(90);
                    applyPreviewCallback(previewCallback);
                    // The frame callback is set and the buffer queued before startPreview, so the
                    // first frames have a buffer to fill.
                    camera.addCallbackBuffer(previewBuffer);
                    camera.setPreviewDisplay(surfaceHolder);
                    camera.startPreview();
                    previewStarted = true;

                } catch (Exception ex) {
                    ex.printStackTrace();
                    Message m = Message.obtain();
                    m.obj = "Camera setup failed.";
                    messageHandler.sendMessage(m);
                    return;
                }
            }
        }

        // Called outside the synchronized block; doAutoFocus takes cameraLock itself and returns
        // at once if the camera is gone.
        doAutoFocus(0, 0, 100, 100);
    }

    /**
     * Runs a one-shot focus and metering on a spot given in layout coordinates, after which
     * autoFocusThenRestore returns to defaultFocusMode. Does nothing in fixed-focus modes. If
     * applying the settings fails, the default mode is restored; if that fails too, the user is
     * told, the app's task is finished and the process exits.
     */
    public void doAutoFocus(float x, float y, int width, int height) {
        if (camera == null || isCameraStopped()) {
            return;
        }
        synchronized (cameraLock) {
            Camera.Parameters parameters;
            try {
                parameters = camera.getParameters();
            } catch (RuntimeException re) {
                re.printStackTrace();
                // A failure reading the parameters is rethrown unchecked to the caller rather than
                // reported by toast.
                throw new RuntimeException(re);
            }
            String focusMode = parameters.getFocusMode();

            if (focusMode.equals(Camera.Parameters.FOCUS_MODE_EDOF) ||
                    focusMode.equals(Camera.Parameters.FOCUS_MODE_FIXED) ||
                    focusMode.equals(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                // Auto-focus mode not supported
                return;
            }

            // Cancels any focus scan in progress before the parameters change.
            camera.cancelAutoFocus();

            // The metering area is 1.5 times the focus area: 45 versus 30 units before mapping.
            Rect focusRect = getFocusRect(x, y, 1f, width, height);
            Rect meteringRect = getFocusRect(x, y, 1.5f, width, height);

            // Continuous modes are replaced by auto so that the areas below drive the one-shot
            // autoFocus call.
            if (focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) || focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }

            // Areas are set only if the device supports at least one; weight 1000 is the largest
            // Camera.Area accepts.
            if (parameters.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                focusAreas.add(new Camera.Area(focusRect, 1000));

                parameters.setFocusAreas(focusAreas);
            }

            if (parameters.getMaxNumMeteringAreas() > 0) {
                List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
                meteringAreas.add(new Camera.Area(meteringRect, 1000));

                parameters.setMeteringAreas(meteringAreas);
            }

            try {
                camera.cancelAutoFocus();
                camera.setParameters(parameters);
                camera.startPreview();
                // autoFocus is only valid while a preview is running, hence startPreview just
                // before it.
                autoFocusThenRestore(camera);
            } catch (RuntimeException re) {
                re.printStackTrace();

                // Recovery goes back to defaultFocusMode with the areas cleared; passing null lets
                // the driver choose the areas.
                try {
                    parameters.setFocusMode(defaultFocusMode);
                    if (parameters.getMaxNumFocusAreas() > 0) {
                        parameters.setFocusAreas(null);
                    }
                    if (parameters.getMaxNumMeteringAreas() > 0) {
                        parameters.setMeteringAreas(null);
                    }
                    camera.cancelAutoFocus();
                    camera.setParameters(parameters);
                    camera.startPreview();
                } catch (RuntimeException re1) {
                    re.printStackTrace();
                    Message m = Message.obtain();
                    m.obj = "Camera hardware or other low-level error.";
                    messageHandler.sendMessage(m);
                    // Queued on the same handler after the toast message. context must be an
                    // Activity here because it is cast; finishAffinity closes this task's
                    // activities before the process exits.
                    messageHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (context != null) {
                                ((Activity) context).finishAffinity();
                                System.exit(0);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Once focus completes, whether or not it succeeded, restores defaultFocusMode and clears the
     * areas so continuous focus resumes after a tap. Returns early when the mode already equals
     * the default, e.g. when the default is auto, and in that case the areas stay as set.
     */
    private void autoFocusThenRestore(final Camera camera) {
        camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                // The callback's camera parameter is the device that finished focusing; it shadows
                // the method argument.
                if (camera == null) {
                    return;
                }
                synchronized (CameraInstance.getLock()) {
                    if (camera != null) {
                        Camera.Parameters parameters = camera.getParameters();

                        if (parameters.getFocusMode().equals(defaultFocusMode)) {
                            return;
                        }

                        parameters.setFocusMode(defaultFocusMode);
                        if (parameters.getMaxNumFocusAreas() > 0) {
                            parameters.setFocusAreas(null);
                        }

                        if (parameters.getMaxNumMeteringAreas() > 0) {
                            parameters.setMeteringAreas(null);
                        }
                        camera.setParameters(parameters);
                        camera.startPreview();
                    }
                }
            }
        });
    }


    /**
     * Builds a square around (x, y) in layout pixels, shifts it to stay inside the layout, and
     * maps its top-left corner into the -1000..1000 space that Camera.Area uses. layoutWidth and
     * layoutHeight are divisors, so they must be non-zero.
     */
    private Rect getFocusRect(float x, float y, float size, int layoutWidth, int layoutHeight) {
        int SIZE = 30;

        // Side length is 30 units times size: 30 for focus, 45 for metering.
        int areaSizeValue = (int) (SIZE * size);
        int rectLeft, rectRight, rectTop, rectBottom;
        int touchX = (int) (x);
        int touchY = (int) (y);

        rectLeft = touchX - areaSizeValue / 2;
        rectRight = touchX + areaSizeValue / 2;

        rectTop = touchY - areaSizeValue / 2;
        rectBottom = touchY + areaSizeValue / 2;

        // A square that sticks out past the left or top edge moves to 0; one that sticks out past
        // the right or bottom edge moves back so its side ends at the edge.
        rectLeft = (rectLeft < 0) ? 0 : ((rectRight > layoutWidth) ? (layoutWidth - areaSizeValue) : rectLeft);
        rectTop = (rectTop < 0) ? 0 : ((rectBottom > layoutHeight) ? (layoutHeight - areaSizeValue) : rectTop);

        // The corner is scaled by 2000/layout and shifted by -1000, and the side is added
        // unscaled. E.g. the start-up call at (0, 0) in a 100x100 layout gives (-1000, -1000,
        // -970, -970) for focus, and a tap at (50, 50) gives left -300 and right -270.
        return new Rect(rectLeft * 2000 / layoutWidth - 1000, rectTop * 2000 / layoutHeight - 1000, rectLeft * 2000 / layoutWidth - 1000 + areaSizeValue, rectTop * 2000 / layoutHeight - 1000 + areaSizeValue);
    }

    /**
     * Picks the size whose height is closest to height among those within 0.12 of width/height,
     * keeping the first on ties; if none fits the ratio, it picks the closest height overall.
     * Returns null for a null or empty list. E.g. for a 1920x1080 target with 1280x720, 1920x1080
     * and 1440x1080 offered, 1440x1080 (1.33) is excluded and 1920x1080 wins with a difference of
     * 0.
     */
    private Camera.Size findOptimalSize(List<Camera.Size> sizes, int width, int height) {
        final double ASPECT_TOLERANCE = 0.12;
        double targetRatio = (double) width / height;
        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        // Try to find an size match aspect ratio and size
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (abs(size.height - height) < minDiff) {
                optimalSize = size;
                minDiff = abs(size.height - height);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (abs(size.height - height) < minDiff) {
                    optimalSize = size;
                    minDiff = abs(size.height - height);
                }
            }
        }
        return optimalSize;
    }

    /**
     * Ramps the zoom from index 0 to zoomIndex on a background thread, one step every 5 ms, then
     * sends what 0 to handler; if zoom is unsupported it sends what 1 at once. Runs at most once
     * until resetZoomFlags is called through startCamera or setNoZoom.
     */
    public void doSmoothZoomIn(final Handler handler) {
        synchronized (cameraLock) {
            if (zooming || zoomFinished) return;
            zooming = true;
        }
        if (camera == null) {
            return;
        }

        // Read once on the calling thread; the thread reuses this object and changes only its
        // zoom.
        final Camera.Parameters parameters = camera.getParameters();
        if (!parameters.isZoomSupported()) {
            handler.sendEmptyMessage(1);
            return;
        }
        final int target = zoomIndex;
        // The whole ramp runs while holding cameraLock, so focus, torch, direct zoom and release
        // calls wait until it ends.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (getLock()) {
                    if (camera == null) {
                        return;
                    }
                    boolean iterate = true;
                    int i = 0;
                    while (iterate) {
                        // The flag is cleared before the step runs, so index target itself is
                        // still applied: target 3 applies 0, 1, 2 and 3, with about 20 ms of
                        // sleeps.
                        if (i >= target) iterate = false;

                        try {
                            Thread.sleep(5);
                            parameters.setZoom(i);
                            if (camera != null) {
                                camera.setParameters(parameters);
                                camera.startPreview();
                            }
                            i++;
                        } catch (InterruptedException e) {
                            // An interrupt ends the ramp early, but the zoom is still marked
                            // finished and reported with what 0.
                            e.printStackTrace();
                            iterate = false;
                        }
                    }

                    zooming = false;
                    zoomFinished = true;
                    handler.sendEmptyMessage(0);
                }
            }
        });
        t.setName("ZOOM THREAD");
        t.start();
    }

    /**
     * Jumps to zoom index 0 and clears the flags so that doSmoothZoomIn can run again.
     */
    public void setNoZoom() {
        setZoom(0);
        resetZoomFlags();
    }

    /**
     * Returns null before a successful startCamera and after releaseCamera.
     */
    public Camera getCamera() {
        return camera;
    }

    /**
     * Width and height in camera orientation; both are 0 until a preview size is chosen.
     */
    public int[] getPreviewDimensions() {
        return new int[]{previewWidth, previewHeight};
    }

    public Boolean isCameraStopped() {
        return cameraStopped;
    }

    /**
     * A second call finds camera null and does nothing. Frame callbacks are removed before
     * stopPreview so previewCallback receives no more frames, and the flags make any later surface
     * callback do nothing until startCamera prepares a new camera.
     */
    public void releaseCamera() {
        synchronized (cameraLock) {
            if (camera != null) {
                camera.setPreviewCallbackWithBuffer(null);
                camera.setPreviewCallback(null);
                camera.stopPreview();
                cameraStopped = true;
                previewStarted = false;

                try {
                    camera.release();
                } catch (RuntimeException re) {
                    re.printStackTrace();
                }

                camera = null;
            }
        }
    }

    /**
     * Switches the flash between torch and off. Requests that match the recorded state are
     * ignored; a null flash mode means the device has no flash, which is reported by toast.
     */
    public void setTorchOnOff(boolean newState) {
        synchronized (cameraLock) {
            if (camera != null) {
                if ((torchOn && newState) || (!torchOn && !newState)) {
                    return; //already set
                }

                Camera.Parameters parameters = camera.getParameters();
                if (parameters.getFlashMode() == null) {
                    Message m = Message.obtain();
                    m.obj = "Torch mode is not available.";
                    messageHandler.sendMessage(m);
                    return;
                }
                if (newState) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                } else {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }

                torchOn = newState;
                camera.setParameters(parameters);
            } else {
                Logger.d("CameraInstance", "mCamera is null");
            }
        }
    }

    /**
     * Shared with the autofocus callback and the zoom thread; it is the same object for every
     * instance.
     */
    static Object getLock() {
        return cameraLock;
    }

    /**
     * Sets the zoom directly by index into getZoomRatios. An out-of-range index is silently
     * ignored, a device without zoom support gets a toast, and nothing happens when the camera is
     * null.
     */
    public void setZoom(int index) {
        synchronized (cameraLock) {
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                if (parameters.isZoomSupported()) {
                    List<Integer> zoomRatios = parameters.getZoomRatios();
                    if (index >= 0 && index < zoomRatios.size()) {
                        parameters.setZoom(index);
                        camera.setParameters(parameters);
                        camera.startPreview();
                    }
                } else {
                    Message m = Message.obtain();
                    m.obj = "Camera zoom is not supported.";
                    messageHandler.sendMessage(m);
                }
            }
        }
    }


    /**
     * Orders sizes by pixel area; used with Collections.max for the picture size and with
     * Collections.min to pick within a tier.
     */
    static class CompareSizesByArea implements Comparator<Camera.Size> {
        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.width * lhs.height - (long) rhs.width * rhs.height);
        }
    }

    /**
     * Receives the result of preview size selection during startCamera: the size in camera
     * orientation, the zoom as a multiplier and its index in the device's ratio list, or 4.0 and
     * 30 when zoom is disabled.
     */
    public interface CameraInstanceListener {
        void onProcessingImageSizeReady(Size imageSize, float zoomParam, int zoomIndex);
    }


    /**
     * Validates initialZoom: it must be within 1 to 4, and with zoom disabled it must be exactly
     * 4. Otherwise IllegalArgumentException is thrown before any field is set.
     */
    public CameraInstance(final Context context, final boolean zoomEnabled, final Point screenSize, final AutoFitSurfaceView previewView, final Camera.PreviewCallback previewCallback, final CameraInstanceListener listener, float initialZoom) {
        if (initialZoom >= 1 && initialZoom <= 4) {
            if (zoomEnabled || (!zoomEnabled && initialZoom == 4)) {
                this.context = context;
                this.zoomEnabled = zoomEnabled;
                this.screenSize = screenSize;
                this.previewView = previewView;
                this.previewCallback = previewCallback;
                this.listener = listener;
                this.initialZoom = initialZoom;
            } else {
                throw new IllegalArgumentException("Unsupported zoom level");
            }
        } else {
            throw new IllegalArgumentException("Unsupported zoom level");
        }
    }
}
