/*
 * Runs one Android Camera2 camera for a caller: Builder sets the options, startCamera starts the
 * handler threads and opens the camera, and releaseCamera undoes all of it in reverse order.
 * Opening first runs selectCamera, which picks the first camera that is not front-facing, chooses
 * a YUV processing size and a centered crop region, and creates the image readers. When the device
 * is open and the TextureView has a surface, configureTransform picks a preview size, fits the
 * view, and builds a capture session. That session feeds the preview surface and the processing
 * reader. While the state is preview, per-frame capture metadata and processing images both go to
 * AssocHelper. stateLock guards the state that camera callbacks share, while the semaphores
 * cameraOpenLock and zoomLock keep closing from overlapping a pending open or a running zoom
 * animation.
 */
package com.melletra.mobile.android_sdk.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * Camera callbacks arrive on the background and processing handler threads created by startCamera,
 * so fields they touch are read and written inside synchronized (stateLock) blocks. Instances come
 * only from Builder.build, and startCamera must run before any other public method has an effect.
 */
public class Camera2Instance {
    /**
     * Maps Surface.ROTATION_* constants to degrees; filled once by the static block below and read
     * by getImageOrientation and configureTransform.
     */
    private static final SparseIntArray orientations = new SparseIntArray();
    /**
     * startZoomedOut decides whether applyCaptureSettings puts cropRegion into the first request;
     * zoomedIn records whether the crop is active and changes how doAutoFocus maps taps;
     * useDummyOutput enables the extra JPEG reader in selectCamera.
     */
    private boolean zoomedIn, startZoomedOut, startWithTorchOn, useDummyOutput;
    /**
     * Checked by the constructor to lie in 1..4, then used only by chooseProcessingSize through
     * computeZoomDimensions to pick the processing stream height.
     */
    private final float desiredZoom;
    private Activity activity;
    private final Camera2InstanceListener listener;
    private final AssocHelper assocHelper;
    private AutoFitTextureView textureView;
    private CameraDevice cameraDevice;
    /**
     * backgroundThread carries device state callbacks and the autofocus capture callbacks;
     * processingThread runs the image listeners; processingThread2 receives repeating-request
     * capture results.
     */
    private HandlerThread backgroundThread, processingThread, processingThread2;
    /**
     * processingHandler1 and processingHandler2 run on the two processing threads.
     * processingHandler is made with the no-argument Handler constructor, so it runs on the looper
     * of the thread that called startCamera, and backs executor.
     */
    private Handler backgroundHandler, processingHandler, processingHandler1, processingHandler2;
    /**
     * Passed to SessionConfiguration on API 28 and later, so those session callbacks are posted to
     * processingHandler.
     */
    private HandlerExecutor executor;
    /**
     * Wrapped in reference counts so selectCamera can reuse a reader that is still open;
     * closeCamera closes and nulls both.
     */
    private RefCountedAutoCloseable<ImageReader> jpegImageReader;
    private RefCountedAutoCloseable<ImageReader> processingImageReader;
    /**
     * Rectangle of processingSize centered in the sensor active array, in active-array pixels; set
     * by selectCamera and used as SCALER_CROP_REGION for the zoomed view and as the target of
     * doSmoothZoomIn.
     */
    private Rect cropRegion;
    /**
     * Active array height divided by processing height; with a 3000-pixel-high array and a
     * 960-high processing size it is 3.125. It is reported to the listener with both size
     * callbacks.
     */
    private float cropScale;
    private String cameraId;
    private final String desiredCameraId, desiredPhysicalCameraId;
    private CameraCaptureSession captureSession;
    private CameraCharacteristics characteristics;
    private CaptureRequest.Builder previewRequestBuilder;
    /**
     * Linear scan that treats a null array as not containing the value, so absent capability lists
     * read from CameraCharacteristics simply fail the test.
     */
    private static boolean arrayContains(int[] arr, int targetValue) {
        if (arr == null) {
            return false;
        }
        for (int value : arr) {
            if (value == targetValue) {
                return true;
            }
        }
        return false;
    }

    private long lastFocusTimeMs;
    /**
     * Read and written only inside synchronized (focusLock); true from the start of doAutoFocus
     * until its tagged request completes or fails.
     */
    private boolean focusInProgress;

    /**
     * Size of the TextureView buffer and the preview stream; null until configureTransform picks
     * one and reset to null when the surface texture is destroyed, which forces the next
     * configureTransform to rebuild the session.
     */
    private Size previewSize;
    /**
     * YUV stream size chosen by selectCamera; configureTransform uses it as the target aspect
     * ratio for the preview, so selectCamera must run first.
     */
    private Size processingSize;

    static {
        orientations.append(Surface.ROTATION_0, 0);
        orientations.append(Surface.ROTATION_90, 90);
        orientations.append(Surface.ROTATION_180, 180);
        orientations.append(Surface.ROTATION_270, 270);
    }

    /**
     * Angle between sensor output and the current display, in degrees 0..359. With a sensor
     * mounted at 90 and display ROTATION_90, a back camera gives (90 - 90 + 360) % 360 = 0. A
     * front camera negates the display angle and gives (90 + 90 + 360) % 360 = 180.
     */
    private static int getImageOrientation(CameraCharacteristics characteristics, int rotation) {
        int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

        int degressRotation = orientations.get(rotation);
        if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_FRONT) {
            degressRotation = -degressRotation;
        }

        // Adding 360 before the modulo keeps the result non-negative, since Java's % keeps the
        // sign of the left operand.
        return (sensorOrientation - degressRotation + 360) % 360;
    }

    /**
     * Orders sizes by pixel count. Products are taken in long and reduced with Long.signum, so a
     * difference of two large areas cannot overflow int or return a wrong sign.
     */
    static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * Compares width/height ratios with a tolerance of 0.005. 1920x1080 and 1280x720 both give
     * 1.7778 and match, while 1440x1080 gives 1.3333 and does not.
     */
    private static boolean aspectRatiosMatch(Size s1, Size s2) {
        // sometimes we get a slight mismatch in aspect ratio of tex view and target
        double err = ((double)s1.getWidth()/(double)s1.getHeight()) - ((double)s2.getWidth()/(double)s2.getHeight());
        return (Math.abs(err) <= 0.005);
    }

    /**
     * Keeps sizes within maxWidth x maxHeight whose aspect exactly equals desiredAspectRatio under
     * integer arithmetic. Among those it returns the smallest that reaches minWidth x minHeight,
     * else the largest smaller one, else the first listed size. With target 1280x720, 1920x1080
     * qualifies because 1920 * 720 / 1280 = 1080.
     */
    private static Size chooseOptimalSize(Size[] possibleSizes, int minWidth, int minHeight, int maxWidth, int maxHeight, Size desiredAspectRatio) {
        List<Size> bigEnough = new ArrayList<>();
        List<Size> tooSmall = new ArrayList<>();
        int w = desiredAspectRatio.getWidth();
        int h = desiredAspectRatio.getHeight();

        for (Size option : possibleSizes) {
            if (option.getWidth() <= maxWidth && option.getHeight() <= maxHeight &&
                    option.getHeight() == option.getWidth() * h / w) {
                if (option.getWidth() >= minWidth && option.getHeight() >= minHeight)
                    bigEnough.add(option);

                else tooSmall.add(option);
            }
        }

        // Pick the smallest of those, assuming we found any
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new CompareSizesByArea());
        } else if (tooSmall.size() > 0) {
            return Collections.max(tooSmall, new CompareSizesByArea());
        } else {
            Log.e("Camera2Instance", "Couldn't find any suitable preview size");
            // Reached when no size has the wanted ratio inside the bounds; the camera's first
            // listed size is used unchanged.
            return possibleSizes[0];
        }
    }

    /**
     * Picks the YUV processing size from a band of heights set by desiredZoom and the shorter side
     * of the active array. With a 4000x3000 array and zoom 4, desiredWidth is 3000 and the band is
     * 750..1000. partitionSizes sorts the band by aspect ratio, and results are taken from the
     * first non-empty list in the order below. If every banded list is empty and zoom is above 2,
     * the taller sizes are banded again at 1000..1500.
     */
    private Size chooseProcessingSize(Size[] possibleSizes, Rect activeArrayRect, int minWidth, int minHeight) {

        List<Size> bigEnough = new ArrayList<>();
        List<Size> tooSmall = new ArrayList<>();
        List<Size> bigEnoughAndGoodAspectRatio = new ArrayList<>();
        List<Size> tooSmallAndGoodAspectRatio = new ArrayList<>();
        float desiredWiderDim;
        float desiredHeightDim;
        //zoomDims[0] and zoomDims[1] bound the height on the first pass
        //zoomDims[2] and zoomDims[3] bound the height on the second pass (only for zoom above 2)
        int[] zoomDims;
        // The shorter side of the active array is the base for the band, so the same zoom gives
        // similar heights for landscape-mounted sensors of any aspect.
        int desiredWidth = Math.min(activeArrayRect.width(),activeArrayRect.height());
        zoomDims = computeZoomDimensions(desiredZoom, desiredWidth);
        desiredWiderDim = zoomDims[0];
        desiredHeightDim = zoomDims[1];
        // zoomDims[0] is passed as the upper height bound and zoomDims[1] as the lower one,
        // matching the parameter order of partitionSizes.
        partitionSizes(possibleSizes, (int) desiredWiderDim, (int) desiredHeightDim, minWidth, minHeight, bigEnough, tooSmall, bigEnoughAndGoodAspectRatio, tooSmallAndGoodAspectRatio);
        // The retry runs only when the first pass found nothing inside the band; sizes that were
        // merely taller are then offered the second, taller band.
        if (bigEnough.size() == 0 && tooSmall.size() == 0 && bigEnoughAndGoodAspectRatio.size() == 0 && desiredZoom>2){
            //retry the sizes above the height range with zoomDims[2] and zoomDims[3]
            List<Size> remainingSizes = new ArrayList<>();
            bigEnough.clear();
            tooSmall.clear();
            bigEnoughAndGoodAspectRatio.clear();
            // Only the sizes that were above the first band are re-partitioned; anything below the
            // second band is now dropped, and anything above it goes into remainingSizes.
            partitionSizes(tooSmallAndGoodAspectRatio.toArray(new Size[0]), zoomDims[2], zoomDims[3], minWidth, minHeight, bigEnough, tooSmall, bigEnoughAndGoodAspectRatio, remainingSizes);
            // The sizes taller than the second band become the last fallback list.
            tooSmallAndGoodAspectRatio = remainingSizes;
        }

        // Pick the smallest of those, assuming we found any
        if (bigEnough.size() > 0) {
            // This list holds banded sizes whose aspect is within 0.05 of the display-derived
            // ratio passed as minWidth/minHeight.
            return Collections.min(bigEnough, new CompareSizesByArea());
        } else if (tooSmall.size() > 0) {
            // Next choice: banded sizes within 0.05 of 16:9.
            return Collections.min(tooSmall, new CompareSizesByArea());
        } else if (bigEnoughAndGoodAspectRatio.size() > 0) {
            // Remaining banded sizes: prefer those whose aspect equals the active array's, tested
            // with integer arithmetic.
            List<Size> bigEnoughAndGoodAspectRatio_exactSame = new ArrayList<>();
            List<Size> bigEnoughAndGoodAspectRatio_notExactSame = new ArrayList<>();
            for (Size s : bigEnoughAndGoodAspectRatio){
                // Example with a 4000x3000 array: 1280x960 passes since 1280 * 3000 / 4000 = 960,
                // while 1280x720 goes to the other list.
                if(s.getHeight() == s.getWidth() * activeArrayRect.height() / activeArrayRect.width()){
                    bigEnoughAndGoodAspectRatio_exactSame.add(s);
                }
                else{
                    bigEnoughAndGoodAspectRatio_notExactSame.add(s);
                }
            }
            if(bigEnoughAndGoodAspectRatio_exactSame.size() > 0){
                return Collections.min(bigEnoughAndGoodAspectRatio_exactSame, new CompareSizesByArea());
            }
            else{
                return Collections.min(bigEnoughAndGoodAspectRatio_notExactSame, new CompareSizesByArea());
            }
        } else if (tooSmallAndGoodAspectRatio.size() > 0){
            // Only sizes taller than the band are left, so the smallest of them is the closest to
            // the band from above.
            return Collections.min(tooSmallAndGoodAspectRatio, new CompareSizesByArea());
        } else {
            Log.e("Camera2Instance", "Couldn't find any suitable preview size");
            // No size reached even the lower band bound, so the first listed YUV size is used.
            return possibleSizes[0];
        }
    }

    /**
     * Only sizes with height from minBandHeight to maxBandHeight inclusive are
     * sorted into the first three lists. Taller sizes go to the fourth list, and shorter sizes are
     * dropped.
     */
    private void partitionSizes(Size[] possibleSizes,
                                int maxBandHeight,
                                int minBandHeight,
                                int minWidthWhichShouldntBeEmptySet,
                                int minHeightWhichShouldntBeEmptySet,
                                List<Size> bigEnough,
                                List<Size> tooSmall,
                                List<Size> bigEnoughAndGoodAspectRatio,
                                List<Size> tooSmallAndGoodAspectRatio) {
        for (Size option : possibleSizes) {
            if (option.getHeight() <= maxBandHeight && option.getHeight() >= minBandHeight) {
                // The two middle arguments are the display-derived maximum preview width and
                // height from selectCamera and act here only as a target ratio. For a swapped
                // 2340x1080 display (ratio 2.167), 1920x1080 (1.778) misses by more than 0.05 and
                // is then caught by the 16:9 test.
                if(0.05>=Math.abs(((float)minWidthWhichShouldntBeEmptySet/minHeightWhichShouldntBeEmptySet)-((float)option.getWidth()/option.getHeight()))){
                    bigEnough.add(option);
                }
                else if (0.05>=Math.abs((16f/9f-((float)option.getWidth()/option.getHeight())))){  //not using camera dimensions from this
                    tooSmall.add(option);
                } else{
                    bigEnoughAndGoodAspectRatio.add(option);
                }
            }
            else if (option.getHeight() >= minBandHeight){
                tooSmallAndGoodAspectRatio.add(option);
            }
        }
    }

    /**
     * Locks in the order zoomLock, cameraOpenLock, stateLock, so closing waits both for a running
     * zoom animation and for an open whose callback has not arrived. Within stateLock the state is
     * set to closed first, so listeners and callbacks that check it stop forwarding frames. The
     * session, then the device, then the two readers are closed.
     */
    private void closeCamera() {
        try {
            zoomLock.acquire();
        } catch (InterruptedException e) {
            zoomLock.release();
            throw new RuntimeException("Interrupted while trying to lock camera closing for the zoom.", e);
        }
        try {
            // Blocks until stateCallback or openCamera has released the lock, so a device handed
            // to onOpened is never left open after closing.
            cameraOpenLock.acquire();
            synchronized (stateLock) {
                cameraState = STATE_CLOSED;
                if (null != captureSession) {
                    captureSession.close();
                    captureSession = null;
                }
                if (null != cameraDevice) {
                    cameraDevice.close();
                    cameraDevice = null;
                }
                if (null != processingImageReader) {
                    // The reference-counted close decrements the count; a reader created fresh by
                    // selectCamera starts at 0, so this close brings it to -1 and releases the
                    // ImageReader.
                    processingImageReader.close();
                    processingImageReader = null;
                }
                if (null != jpegImageReader) {
                    jpegImageReader.close();
                    jpegImageReader = null;
                }
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            // Released in finally so a later openCamera can acquire it again even if one of the
            // close calls throws.
            cameraOpenLock.release();
        }
        zoomLock.release();
    }

    /**
     * Sizes and orients the preview for a view of viewWidth x viewHeight, and must run after
     * selectCamera has set characteristics and processingSize. It picks a preview stream size
     * within the display size capped at 1920x1080 with the processing aspect ratio, sets the
     * AutoFitTextureView ratio, and applies a rotation and scale matrix. If the chosen size
     * changes aspect, it rebuilds the capture session.
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        synchronized (stateLock) {
            if (null == textureView || null == activity) {
                return;
            }
            // Read from the stored characteristics of the selected camera id.
            StreamConfigurationMap map = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            int displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            Point displaySize = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(displaySize);

            final int imageOrientation = getImageOrientation(characteristics, displayRotation);
            // A 90 or 270 degree offset means sensor width runs along the display height, so width
            // and height are exchanged for both the view and the display bounds. Example: a back
            // sensor at 90 with the display at ROTATION_0 gives 90.
            boolean swappedDimensions = (imageOrientation == 90 || imageOrientation == 270);
            int rotatedViewWidth = viewWidth;
            int rotatedViewHeight = viewHeight;
            int maxPreviewWidth = displaySize.x;
            int maxPreviewHeight = displaySize.y;

            if (swappedDimensions) {
                rotatedViewWidth = viewHeight;
                rotatedViewHeight = viewWidth;
                maxPreviewWidth = displaySize.y;
                maxPreviewHeight = displaySize.x;
            }

            // Caps the candidate preview sizes at 1920 x 1080 regardless of display resolution.
            if (maxPreviewWidth > 1920) {
                maxPreviewWidth = 1920;
            }

            if (maxPreviewHeight > 1080) {
                maxPreviewHeight = 1080;
            }

            // processingSize is the required ratio, so with a 1280x960 processing stream only
            // exact 4:3 output sizes are accepted for the preview.
            Size optimalSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class),
                    rotatedViewWidth, rotatedViewHeight, maxPreviewWidth, maxPreviewHeight,
                    processingSize);
            Log.d("CamInst", "preview size" + optimalSize);
            // The view ratio is given in display orientation, so the stream dimensions are
            // exchanged when the sensor is rotated against the display.
            if (swappedDimensions) {
                textureView.setAspectRatio(optimalSize.getHeight(), optimalSize.getWidth());
            } else {
                textureView.setAspectRatio(optimalSize.getWidth(), optimalSize.getHeight());
            }

            // The listener learns both sizes and cropScale here, after processing size was already
            // reported from selectCamera.
            listener.onPreviewImageSizeReady(processingSize, optimalSize, cropScale);

            int appliedRotation;
            Matrix matrix = new Matrix();
            RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
            RectF bufferRect = new RectF(0, 0, optimalSize.getHeight(), optimalSize.getWidth());
            float centerX = viewRect.centerX();
            float centerY = viewRect.centerY();
            // For landscape rotations the buffer rectangle with exchanged dimensions is centered
            // on the view, mapped with FILL, then scaled by the larger ratio so the stream covers
            // the view. A 1920x1080 view with a 1440x1080 stream gets scale max(1080/1080,
            // 1920/1440) = 1.333.
            if (Surface.ROTATION_90 == displayRotation || Surface.ROTATION_270 == displayRotation) {
                bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
                matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
                float scale = Math.max(
                        (float) viewHeight / optimalSize.getHeight(),
                        (float) viewWidth / optimalSize.getWidth());
                matrix.postScale(scale, scale, centerX, centerY);
            }
            if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_FRONT) {
                appliedRotation = (360 - orientations.get(displayRotation)) % 360;
            } else
                appliedRotation = (360 - orientations.get(displayRotation)) % 360;
            // Rotation applied is (360 - display degrees) % 360 for either lens facing:
            // ROTATION_90 gives 270 and ROTATION_0 gives 0.
            matrix.postRotate(appliedRotation, centerX, centerY);
            textureView.setTransform(matrix);

            // A new size with the same aspect ratio as the current one keeps the running session
            // and the stored previewSize; a first call, or one after the texture was destroyed,
            // always sets it.
            if (previewSize == null || !aspectRatiosMatch(optimalSize, previewSize)) {
                previewSize = optimalSize;

                // re-init capture session
                if (cameraState != STATE_CLOSED) {
                    createPreviewSession();
                }
            }
        }
    }

    /**
     * Called with stateLock held from configureTransform and onOpened, after cameraDevice,
     * previewSize and processingImageReader are set. It builds a preview request targeting the
     * view surface and the processing reader, then asks for a session. That session also includes
     * the JPEG reader when present, though the repeating request does not target it. Session setup
     * finishes asynchronously in onConfigured.
     */
    private void createPreviewSession() {
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            // The buffer size is set before the Surface is made from the texture, so the camera
            // outputs previewSize frames into the view.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface previewSurface = new Surface(texture);

            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(previewSurface);

            // Targeting the processing reader from the repeating request yields one YUV image for
            // each preview frame.
            previewRequestBuilder.addTarget(processingImageReader.get().getSurface());

            CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    synchronized (stateLock) {
                        if (null == cameraDevice) {
                            return;
                        }

                        try {
                            applyCaptureSettings(previewRequestBuilder);

                            // Results of the repeating request go to captureCallback on
                            // processingHandler2.
                            session.setRepeatingRequest(previewRequestBuilder.build(),
                                    captureCallback, processingHandler2);

                            // Entering preview state lets onCaptureCompleted and the processing
                            // image listener start passing data to AssocHelper, and enables
                            // autofocus, torch and zoom changes.
                            cameraState = STATE_PREVIEW;
                        } catch (CameraAccessException | IllegalStateException e) {
                            e.printStackTrace();
                            return;
                        }

                        captureSession = session;
                    }
                }

                @Override
                public void onConfigureFailed(
                        @NonNull CameraCaptureSession session) {
                    // Reported through toastHandler because this callback does not run on the main
                    // thread.
                    showToast("Failed to configure camera.");
                }
            };

            // Binding outputs to a physical camera uses OutputConfiguration.setPhysicalCameraId
            // and SessionConfiguration, available from API 28; otherwise the plain surface list
            // form is used with backgroundHandler.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || desiredPhysicalCameraId == null) {
                List<Surface> surfaces;
                if (jpegImageReader == null) {
                    surfaces = Arrays.asList(previewSurface, processingImageReader.get().getSurface());
                }
                else {
                    surfaces = Arrays.asList(previewSurface, processingImageReader.get().getSurface(), jpegImageReader.get().getSurface());
                }
                cameraDevice.createCaptureSession(surfaces, sessionCallback, backgroundHandler);
            } else {
                OutputConfiguration previewOutputConfiguration = new OutputConfiguration(previewSurface);
                previewOutputConfiguration.setPhysicalCameraId(desiredPhysicalCameraId);
                OutputConfiguration processingOutputConfiguration = new OutputConfiguration(processingImageReader.get().getSurface());
                processingOutputConfiguration.setPhysicalCameraId(desiredPhysicalCameraId);
                List<OutputConfiguration> outputConfigurations;
                if (jpegImageReader == null) {
                    outputConfigurations = Arrays.asList(previewOutputConfiguration, processingOutputConfiguration);
                }
                else {
                    OutputConfiguration jpegOutputConfiguration = new OutputConfiguration(jpegImageReader.get().getSurface());
                    jpegOutputConfiguration.setPhysicalCameraId(desiredPhysicalCameraId);
                    outputConfigurations = Arrays.asList(previewOutputConfiguration, processingOutputConfiguration, jpegOutputConfiguration);
                }
                // Session callbacks in this form are delivered through executor, which posts them
                // to processingHandler.
                SessionConfiguration sessionConfiguration =
                        new SessionConfiguration(
                                SessionConfiguration.SESSION_REGULAR,
                                outputConfigurations,
                                executor,
                                sessionCallback);
                cameraDevice.createCaptureSession(sessionConfiguration);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

    }

    /**
     * True once more than 1000 ms of elapsed realtime have passed since lastFocusTimeMs.
     */
    private boolean hasFocusTimedOut() {
        return SystemClock.elapsedRealtime() - lastFocusTimeMs > 1000;
    }

    /**
     * Reference-counted wrapper that closes its object on the close call that takes the count
     * below zero. A new wrapper starts at 0, and getAndRetain raises it to 1. The next close
     * lowers it to 0 and leaves the object open; one more close reaches -1, closes it and nulls
     * it. After that, getAndRetain returns null and further close calls do nothing.
     */
    public static class RefCountedAutoCloseable<T extends AutoCloseable> implements AutoCloseable {
        private T wrapped;
        private long refCount = 0;

        public RefCountedAutoCloseable(@NonNull T wrapped) {
            Objects.requireNonNull(wrapped);
            this.wrapped = wrapped;
        }

        public synchronized T get() {
            return wrapped;
        }

        /**
         * A null return tells selectCamera that the reader is already closed and a new one has to
         * be created.
         */
        public synchronized T getAndRetain() {
            if (refCount < 0) {
                return null;
            }
            ++refCount;
            return wrapped;
        }

        @Override
        public synchronized void close() {
            if (refCount >= 0) {
                --refCount;
                if (refCount < 0) {
                    try {
                        wrapped.close();
                    } catch (Exception e) {
                        // Any close failure is rethrown unchecked; the finally still drops the
                        // reference, so get returns null afterwards.
                        throw new RuntimeException(e);
                    } finally {
                        wrapped = null;
                    }
                }
            }
        }
    }

    /**
     * True when the camera accepts at least one autofocus metering region, which doAutoFocus needs
     * before setting CONTROL_AF_REGIONS.
     */
    private boolean supportsAfRegions() {
        return characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) >= 1;
    }

    /**
     * Legacy hardware does not get the AE and AWB convergence check in processCaptureResult.
     */
    private boolean isLegacyDevice() {
        return characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) ==
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
    }

    /**
     * Acquired in openCamera and released by stateCallback, on opened, disconnected or error, or
     * by openCamera itself when no open is started. closeCamera waits on it so that it cannot run
     * while an open is still pending.
     */
    private final Semaphore cameraOpenLock = new Semaphore(1);
    /**
     * Monitor around cameraState, cameraDevice, captureSession, the image readers, the handler
     * fields, previewSize and the zoom flags where callbacks and the zoom thread touch them.
     */
    private final Object stateLock = new Object();

    private static final int STATE_CLOSED = 0;
    private static final int STATE_OPENED = 1;
    private static final int STATE_PREVIEW = 2;
    private static final int STATE_CAPTURING = 3;

    /**
     * Moves from closed to opened in onOpened, to preview in onConfigured, and back to closed in
     * closeCamera, onDisconnected and onError.
     */
    private int cameraState = STATE_CLOSED;

    /**
     * Returns true when an asynchronous open was started, not when the camera is open; the outcome
     * arrives in stateCallback, which also releases cameraOpenLock. selectCamera runs first and
     * fills cameraId, characteristics, sizes and readers, so a false result from it stops here
     * without taking the lock.
     */
    private boolean openCamera() {
        if (!selectCamera()) {
            return false;
        }

        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);

        try {
            // Waits up to 2.5 s for a previous open or close to finish and throws rather than
            // returning false on timeout.
            if (!cameraOpenLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }

            String localCameraId;
            Handler localHandler;
            synchronized (stateLock) {
                // cameraId and backgroundHandler are copied under stateLock so the open call
                // itself runs without holding the monitor.
                localCameraId = cameraId;
                localHandler = backgroundHandler;
            }

            // noinspection MissingPermission
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // No open is started, so no callback will release the lock; it is released here
                // before returning.
                cameraOpenLock.release();
                return false;
            }
            manager.openCamera(localCameraId, stateCallback, localHandler);
            return true;
        } catch (CameraAccessException e) {
            e.printStackTrace();
            // Released for the same reason when openCamera throws before a callback can be
            // scheduled.
            cameraOpenLock.release();
            return false;
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        }
    }

    /**
     * Device callbacks on backgroundHandler; each releases cameraOpenLock, which ends the pending
     * open that closeCamera and the next openCamera wait for.
     */
    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(@NonNull CameraDevice cameraDevice) {
            synchronized (stateLock) {
                cameraState = STATE_OPENED;

                cameraOpenLock.release();
                Camera2Instance.this.cameraDevice = cameraDevice;

                // start the preview as soon as we finish opening the camera
                if (previewSize != null && textureView.isAvailable()) {
                    createPreviewSession();
                }
            }
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice cameraDevice) {
            synchronized (stateLock) {
                cameraState = STATE_CLOSED;
                cameraOpenLock.release();
                cameraDevice.close();
                Camera2Instance.this.cameraDevice = null;
            }
        }

        @Override
        public void onError(@NonNull CameraDevice cameraDevice, int error) {
            Log.e("Camera2Instance", "Received camera device error: " + error);

            synchronized (stateLock) {
                cameraState = STATE_CLOSED;

                cameraOpenLock.release();
                cameraDevice.close();
                Camera2Instance.this.cameraDevice = null;
            }

            if (Camera2Instance.this.activity != null) {
                Camera2Instance.this.activity.finish();
            }
        }

    };

    /**
     * Scans the camera ids, restricted to desiredCameraId when one is set, and takes the first
     * camera that is not front-facing. For that camera it reports intrinsics, chooses
     * processingSize, cropScale and cropRegion, prepares the readers, and stores characteristics
     * and cameraId. Returns false after queuing a toast when no camera qualifies or access fails.
     */
    private boolean selectCamera() {
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        // A missing CameraManager service is reported as no Camera2 support.
        if (null == manager) {
            Message msg = Message.obtain();
            msg.obj = "This device doesn't support Camera2 API.";
            toastHandler.sendMessage(msg);
            return false;
        }

        try {
            for (String id : manager.getCameraIdList()) {

                if (desiredCameraId != null && !id.equals(desiredCameraId)) {
                    continue;
                }

                CameraCharacteristics characteristics;
                // With a physical id set, lens facing, stream sizes and active array are taken
                // from the physical camera for every logical id scanned.
                if (desiredPhysicalCameraId != null) {
                    characteristics = manager.getCameraCharacteristics(desiredPhysicalCameraId);
                } else {
                    characteristics = manager.getCameraCharacteristics(id);
                }

                // Back-facing and external cameras both pass this test.
                if (characteristics.get(CameraCharacteristics.LENS_FACING) != CameraMetadata.LENS_FACING_FRONT) {
                    float[] intrinsicMatrix = null;
                    // LENS_INTRINSIC_CALIBRATION exists from API 23. An array whose entries are
                    // all zero is reported as null, the same as when the key is missing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        intrinsicMatrix = characteristics.get(CameraCharacteristics.LENS_INTRINSIC_CALIBRATION);
                        if (intrinsicMatrix != null) {
                            boolean unsupportedMatrix = true;
                            for (float intrinsicMatrixValue : intrinsicMatrix) {
                                if (intrinsicMatrixValue != 0) {
                                    unsupportedMatrix = false;
                                    break;
                                }
                            }
                            if (unsupportedMatrix) {
                                intrinsicMatrix = null;
                            }
                        }
                    }
                    listener.onCameraParamsKnown(intrinsicMatrix);

                    StreamConfigurationMap map = characteristics.get(
                            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                    int displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                    Point displaySize = new Point();
                    activity.getWindowManager().getDefaultDisplay().getSize(displaySize);

                    // Orientation is worked out here only to put the display size in sensor
                    // orientation before it is used as the target ratio for the processing size.
                    final int imageOrientation = getImageOrientation(characteristics, displayRotation);
                    boolean swappedDimensions = (imageOrientation == 90 || imageOrientation == 270);
                    int maxPreviewWidth = displaySize.x;
                    int maxPreviewHeight = displaySize.y;

                    if (swappedDimensions) {
                        maxPreviewWidth = displaySize.y;
                        maxPreviewHeight = displaySize.x;
                    }

                    Rect activeArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

                    // The display-derived bounds go to the minWidth and minHeight parameters,
                    // where partitionSizes uses only their ratio.
                    processingSize = chooseProcessingSize(map.getOutputSizes(ImageFormat.YUV_420_888),
                            activeArraySize, maxPreviewWidth, maxPreviewHeight);

                    // Example: a 4000x3000 active array with a 1280x960 processing size gives 3000
                    // / 960 = 3.125.
                    cropScale = (float) activeArraySize.height() / (float) processingSize.getHeight();

                    listener.onProcessingImageSizeReady(processingSize, cropScale);

                    // Centers a window of the processing size in the active array. With 4000x3000
                    // and 1280x960 the window is Rect(1360, 1020, 2640, 1980), a crop of 3.125x.
                    int crop_x = (activeArraySize.width() - processingSize.getWidth()) / 2;
                    int crop_y = (activeArraySize.height() - processingSize.getHeight()) / 2;
                    cropRegion = new Rect(crop_x, crop_y, crop_x + processingSize.getWidth(), crop_y + processingSize.getHeight());

                    synchronized (stateLock) {
                        // The JPEG output is created only when asked for and when the processing
                        // stream fits within 1920 x 1080; it uses the largest JPEG size, and
                        // jpegImageListener discards its images.
                        if (useDummyOutput && processingSize.getWidth() <= 1920 && processingSize.getHeight() <= 1080) {
                            Size[] choices = map.getOutputSizes(ImageFormat.JPEG);
                            Size captureSize = Collections.max(Arrays.asList(choices), new CompareSizesByArea());
                            // An existing reader is reused when it can still be retained; a closed
                            // one returns null and is replaced.
                            if (jpegImageReader == null || jpegImageReader.getAndRetain() == null) {
                                ImageReader jpegImageReaderObj = ImageReader.newInstance(captureSize.getWidth(), captureSize.getHeight(), ImageFormat.JPEG, 5);
                                jpegImageReader = new RefCountedAutoCloseable<>(jpegImageReaderObj);
                            }
                            jpegImageReader.get().setOnImageAvailableListener(jpegImageListener, processingHandler1);
                        }

                        if (processingImageReader == null || processingImageReader.getAndRetain() == null) {
                            ImageReader processingImageReaderObj = ImageReader.newInstance(processingSize.getWidth(), processingSize.getHeight(), ImageFormat.YUV_420_888, 5);

                            processingImageReader = new RefCountedAutoCloseable<>(processingImageReaderObj);
                        }

                        // Listener and handler are set on each call, so a reused reader delivers
                        // to processingHandler1 of the threads started most recently.
                        processingImageReader.get().setOnImageAvailableListener(processingImageListener, processingHandler1);

                        // The stored characteristics always come from the logical id, even when a
                        // physical id was used above.
                        CameraCharacteristics bestCharacteristics = manager.getCameraCharacteristics(id);

                        this.characteristics = bestCharacteristics;
                        cameraId = id;
                    }

                    return true;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        Message msg = Message.obtain();
        msg.obj = "This device doesn't support the minimum requirements for the app.";
        toastHandler.sendMessage(msg);
        return false;
    }

    /**
     * Fills a request with automatic control, autofocus suited to the lens, auto exposure and auto
     * white balance where available, and turns off a set of image processing modes. It records in
     * fixedFocus whether the lens is fixed-focus, which captureCallback and doAutoFocus read.
     * Called from onConfigured with stateLock held.
     */
    private void applyCaptureSettings(CaptureRequest.Builder requestBuilder) {
        requestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);

        boolean isFixedFocusLens = false;
        Float minFocusDist =
                characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);

        // A missing or zero minimum focus distance is treated as fixed focus, and no AF mode is
        // then set.
        if (minFocusDist == null || minFocusDist == 0) {
            isFixedFocusLens = true;
        }
        fixedFocus = isFixedFocusLens;
        if (!isFixedFocusLens) {

            // Continuous picture AF is used when the camera lists it.
            if (arrayContains(characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES),
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            } else {
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_MODE_AUTO);
            }
        }

        requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);

        if (arrayContains(characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES),
                CaptureRequest.CONTROL_AWB_MODE_AUTO)) {

            requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO);
        }

        if (arrayContains(
                characteristics.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES),
                CaptureRequest.NOISE_REDUCTION_MODE_OFF)) {

            // Noise reduction is turned off only when the off mode is listed; the modes set below
            // are turned off without checking availability.
            requestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_OFF);
        }
        requestBuilder.set(CaptureRequest.HOT_PIXEL_MODE, CaptureRequest.HOT_PIXEL_MODE_OFF);
        requestBuilder.set(CaptureRequest.SHADING_MODE, CaptureRequest.SHADING_MODE_OFF);
        requestBuilder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_OFF);
        requestBuilder.set(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE, CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_OFF);
        requestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
        requestBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, CaptureRequest.CONTROL_EFFECT_MODE_OFF);

        // With startZoomedOut the first preview shows the full sensor field; otherwise it starts
        // cropped to cropRegion.
        if (!startZoomedOut) {
            requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
        }

        // The torch is requested only when the camera reports a flash unit.
        if (startWithTorchOn && characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
            previewRequestBuilder.set(
                    CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        }
    }

    /**
     * Written by applyCaptureSettings; when true, doAutoFocus returns at once and
     * processCaptureResult skips the AF state check.
     */
    private boolean fixedFocus = false;

    private final CameraCaptureSession.CaptureCallback captureCallback =
            new CameraCaptureSession.CaptureCallback() {

                // Acts only in the capturing state. Readiness needs AF locked, or a fixed-focus
                // lens, and on non-legacy devices AE and AWB converged as well. A result missing
                // any state it needs returns early, and the only output is a warning once focus
                // has timed out.
                private void processCaptureResult(CaptureResult result) {
                    synchronized (stateLock) {
                        if (cameraState == STATE_CAPTURING) {
                            boolean readyForCapture = false;
                            if (fixedFocus) {
                                readyForCapture = true;
                            } else {
                                Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                                if (afState == null) {
                                    return;
                                }

                                if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
                                        afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                                    readyForCapture = true;
                                }
                            }

                            if (!isLegacyDevice()) {
                                Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                                Integer awbState = result.get(CaptureResult.CONTROL_AWB_STATE);
                                if (aeState == null || awbState == null) {
                                    return;
                                }

                                readyForCapture = readyForCapture &&
                                        aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED &&
                                        awbState == CaptureResult.CONTROL_AWB_STATE_CONVERGED;
                            }

                            if (!readyForCapture && hasFocusTimedOut()) {
                                Log.w("Camera2Instance", "Timed out waiting for pre-capture sequence to " +
                                        "complete.");
                            }
                        }
                    }
                }

                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                               @NonNull CaptureRequest request,
                                               @NonNull TotalCaptureResult result) {
                    // Full results of preview frames go to AssocHelper, which also receives the
                    // processing images through putImage; outside preview the metadata is not
                    // forwarded.
                    Log.d("yuv", "data available");
                    boolean isPreviewMode;
                    synchronized (stateLock) {
                        isPreviewMode = (cameraState == STATE_PREVIEW);
                    }
                    if (isPreviewMode) {
                        assocHelper.putData(result);
                    }
                    processCaptureResult(result);
                }

                @Override
                public void onCaptureProgressed(@NonNull CameraCaptureSession session,
                                                @NonNull CaptureRequest request,
                                                @NonNull CaptureResult partialResult) {
                    // Partial results only feed the readiness check and never reach AssocHelper.
                    processCaptureResult(partialResult);
                }
            };

    /**
     * Posts to toastHandler so the toast is shown on the main looper from whichever thread calls
     * this.
     */
    private void showToast(String text) {
        Message msg = Message.obtain();
        msg.obj = text;
        toastHandler.sendMessage(msg);
    }

    /**
     * Registered by startCamera when the view had no surface yet; each size report re-runs
     * configureTransform.
     */
    private final TextureView.SurfaceTextureListener surfaceTextureListener
            = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            configureTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            synchronized (stateLock) {
                // Clearing previewSize makes the next configureTransform rebuild the session for
                // the new surface.
                previewSize = null;
            }
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            configureTransform(width, height);
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }

    };

    /**
     * Starts the two processing threads and creates their handlers. processingHandler uses the
     * caller's own looper, so this must run on a thread that has one, and executor's work then
     * runs there.
     */
    private void startProcessingThreads() {
        processingThread = new HandlerThread("CameraBackgroundProcessing");
        processingThread.start();
        processingThread2 = new HandlerThread("CameraBackgroundProcessing2");
        processingThread2.start();
        synchronized (stateLock) {
            processingHandler = new Handler();
        }
        executor = new HandlerExecutor(processingHandler);
        synchronized (stateLock) {
            processingHandler1 = new Handler(processingThread.getLooper());
            processingHandler2 = new Handler(processingThread2.getLooper());
        }
    }

    /**
     * The background handler is published under stateLock because openCamera copies it there.
     */
    private void startBackgroundThread() {
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        synchronized (stateLock) {
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
    }

    /**
     * quitSafely lets already queued messages finish, and join waits for each thread to end; the
     * handler fields are cleared only after both threads have stopped. An interrupt leaves the
     * fields as they were.
     */
    private void stopProcessingThreads() {
        if (processingThread != null && processingThread2 != null) {
            processingThread.quitSafely();
            processingThread2.quitSafely();
            try {
                processingThread.join();
                processingThread = null;
                processingThread2.join();
                processingThread2 = null;
                executor = null;
                synchronized (stateLock) {
                    processingHandler1 = null;
                    processingHandler2 = null;
                    processingHandler = null;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same pattern for the background thread, which stops device callbacks and autofocus
     * callbacks.
     */
    private void stopBackgroundThread() {
        if (backgroundThread != null) {
            backgroundThread.quitSafely();
            try {
                backgroundThread.join();
                backgroundThread = null;
                synchronized (stateLock) {
                    backgroundHandler = null;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes the newest JPEG image, discarding older ones, and closes it, so the reader's queue of
     * 5 never fills.
     */
    private final ImageReader.OnImageAvailableListener jpegImageListener = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader reader) {
            synchronized (stateLock) {
                if (jpegImageReader == null) {
                    return;
                }
                Image image = jpegImageReader.get().acquireLatestImage();
                if (image != null) {
                    image.close();
                }
            }
        }

    };

    /**
     * Takes the newest YUV image under stateLock. In preview state the image goes to AssocHelper
     * outside the lock and is not closed here; otherwise it is closed at once, since the reader
     * holds at most 5.
     */
    private final ImageReader.OnImageAvailableListener processingImageListener = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image;
            boolean processedFrame;
            synchronized (stateLock) {
                if (processingImageReader == null) {
                    return;
                }
                image = processingImageReader.get().acquireLatestImage();

                processedFrame = (image != null && cameraState == STATE_PREVIEW);
            }

            if (processedFrame) {
                assocHelper.putImage(image);
            } else if (image != null) {
                image.close();
            }
        }

    };

    /**
     * Defaults: no camera id restriction, no physical id, start zoomed out, torch off, zoom 4.0,
     * no JPEG output. The constructor rejects zoom values outside 1 to 4.
     */
    public static class Builder {
        private final Activity activity;
        private final Camera2InstanceListener listener;
        private final AutoFitTextureView textureView;
        private String cameraId;
        private String physicalCameraId;
        private boolean startZoomedOut = true, startWithTorchOn = false;
        private float desiredZoom = 4.0f;
        private boolean useDummyOutput = false;


        public Builder(Activity activity, Camera2InstanceListener listener, AutoFitTextureView textureView) {
            this.activity = activity;
            this.listener = listener;
            this.textureView = textureView;
        }

        public Builder desiredCameraId(String cameraId) {
            this.cameraId = cameraId;
            return this;
        }

        public Builder desiredPhysicalCameraId(String physicalCameraId) {
            this.physicalCameraId = physicalCameraId;
            return this;
        }

        public Builder desiredZoom(float desiredZoom) {
            this.desiredZoom = desiredZoom;
            return this;
        }

        public Builder startWithTorchOn(boolean startWithTorchOn) {
            this.startWithTorchOn = startWithTorchOn;
            return this;
        }

        public Builder startZoomedOut(boolean startZoomedOut) {
            this.startZoomedOut = startZoomedOut;
            return this;
        }

        public Builder useDummyOutput(boolean useDummyOutput) {
            this.useDummyOutput = useDummyOutput;
            return this;
        }

        public Camera2Instance build() {
            return new Camera2Instance(this);
        }
    }

    /**
     * onCameraParamsKnown and onProcessingImageSizeReady are called from selectCamera on the
     * thread that calls startCamera; onPreviewImageSizeReady comes from configureTransform.
     */
    public interface Camera2InstanceListener {
        void onImageAvailable(Image image, CaptureResult result);
        void onCameraParamsKnown(float[] intrinsicMatrix);
        void onPreviewImageSizeReady(Size processingSize, Size previewSize, float cropScale);
        void onProcessingImageSizeReady(Size processingSize, float cropScale);
    }

    /**
     * Copies the Builder options; a zoom below 1 or above 4 throws IllegalArgumentException before
     * any threads or cameras are touched.
     */
    Camera2Instance(Builder builder) {
        this.activity = builder.activity;
        this.listener = builder.listener;
        this.textureView = builder.textureView;
        this.startZoomedOut = builder.startZoomedOut;
        this.startWithTorchOn = builder.startWithTorchOn;
        this.useDummyOutput = builder.useDummyOutput;
        this.desiredZoom = builder.desiredZoom;
        this.desiredCameraId = builder.cameraId;
        this.desiredPhysicalCameraId = builder.physicalCameraId;
        if (this.desiredZoom < 1.0f || this.desiredZoom > 4.0f) {
            throw new IllegalArgumentException("Unsupported zoom level");
        }
        // Starting cropped counts as already zoomed in, so doSmoothZoomIn returns immediately and
        // taps map inside cropRegion.
        this.zoomedIn = !this.startZoomedOut;
        this.assocHelper = new AssocHelper(this.listener);
    }

    /**
     * Separate monitor for focusInProgress, so autofocus callbacks can clear the flag without
     * waiting on stateLock.
     */
    private final Object focusLock = new Object();

    /**
     * Focuses at a tap: x, y lie in a view of width x height. The point is mapped into
     * active-array coordinates, and a 300-pixel metering square is centered on it. The repeating
     * preview stops, a capture cancels AF, and a tagged capture starts AF at that region.
     * reenableAFCallback then restores the repeating preview.
     */
    public void doAutoFocus(float x, float y, int width, int height) {
        synchronized (focusLock) {
            if (fixedFocus || focusInProgress) {
                Log.d("Camera2Instance", "Manual focus already engaged");
                return;
            }
            // Set under focusLock so that a second tap returns early. reenableAFCallback clears it
            // when the tagged request completes or any of its requests fails; without a running
            // preview it is cleared at once.
            focusInProgress = true;
        }

        synchronized (stateLock) {
            if (cameraState == STATE_PREVIEW) {
                Log.d("Camera2Instance", "User-triggered AF");

                // Example: a tap at (540, 960) in a 1080x1920 view gives relative (0.5, 0.5).
                float relX = x / width;
                float relY = y / height;

                int displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                final int imageOrientation = getImageOrientation(characteristics, displayRotation);
                boolean swappedDimensions = (imageOrientation == 90 || imageOrientation == 270);

                Rect activeZoneRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

                int translatedX;
                int translatedY;

                // Zoomed out, the relative point spans the whole active array; exchanged sides
                // mean the view runs along the array's other axis. Unrotated with a 4000x3000
                // array, (0.5, 0.5) becomes (2000, 1500).
                if (!zoomedIn) {
                    if (swappedDimensions) {
                        translatedX = (int) (relX * activeZoneRect.height());
                        translatedY = (int) (relY * activeZoneRect.width());
                    } else {
                        translatedX = (int) (relX * activeZoneRect.width());
                        translatedY = (int) (relY * activeZoneRect.height());
                    }
                }
                else {
                    // Zoomed in, the point spans cropRegion and is offset by its corner, since the
                    // view then shows only that window.
                    if (swappedDimensions) {
                        translatedX = (int) (relX * cropRegion.height() + cropRegion.top);
                        translatedY = (int) (relY * cropRegion.width() + cropRegion.left);
                    } else {
                        translatedX = (int) (relX * cropRegion.width() + cropRegion.left);
                        translatedY = (int) (relY * cropRegion.height() + cropRegion.top);
                    }
                }

                // Rotates the point into sensor orientation. At 90 degrees (x, y) becomes (y, H -
                // x): with exchanged sides, relative (0.25, 0.5) on 4000x3000 first gives (750,
                // 2000) and then (2000, 2250).
                if (imageOrientation == 90) {
                    int t = translatedX;
                    translatedX = translatedY;
                    translatedY = activeZoneRect.height() - t;
                } else if (imageOrientation == 180) {
                    translatedX = activeZoneRect.width() - translatedX;
                    translatedY = activeZoneRect.height() - translatedY;
                } else if (imageOrientation == 270) {
                    int t = translatedX;
                    translatedX = activeZoneRect.width() - translatedY;
                    translatedY = t;
                }

                // The square's top-left corner is clamped to 0 and its size stays 300 x 300; it is
                // given weight 999.
                float spread = 300.0f;
                int x1 = (int) (translatedX - spread / 2);
                int y1 = (int) (translatedY - spread / 2);
                int meterWidth = (int) spread;
                int meterHeight = (int) spread;

                MeteringRectangle aiMeter = new MeteringRectangle(Math.max(x1, 0), Math.max(y1, 0), meterWidth, meterHeight, 999);

                try {
                    // Reacts only to the request tagged FOCUS_TAG. It sets the AF trigger back to
                    // idle and re-targets the processing reader. It then restores continuous or
                    // auto AF and restarts the repeating request, this time on backgroundHandler,
                    // before clearing focusInProgress.
                    CameraCaptureSession.CaptureCallback reenableAFCallback = new CameraCaptureSession.CaptureCallback() {
                        @Override
                        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                            super.onCaptureCompleted(session, request, result);
                            if (request.getTag() == "FOCUS_TAG") {
                                synchronized (stateLock) {
                                    previewRequestBuilder.set(
                                            CaptureRequest.CONTROL_AF_TRIGGER,
                                            CameraMetadata.CONTROL_AF_TRIGGER_IDLE
                                    );

                                    previewRequestBuilder.addTarget(processingImageReader.get().getSurface());

                                    if (!fixedFocus) {
                                        if (arrayContains(characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES), CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
                                            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                        } else {
                                            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                                        }
                                    }

                                    try {
                                        captureSession.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, backgroundHandler);
                                    } catch (CameraAccessException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            if (request.getTag() == "FOCUS_TAG") {
                                synchronized (focusLock) {
                                    Log.d("Camera2Instance", "Intentional AF re-enabled");
                                    focusInProgress = false;
                                }
                            }

                        }
                        @Override
                        public void onCaptureFailed(@NonNull CameraCaptureSession session,
                                                    @NonNull CaptureRequest request,
                                                    @NonNull CaptureFailure failure) {
                            super.onCaptureFailed(session, request, failure);
                            Log.e("Camera2Instance", "Intentional AF failure: " + failure);
                            // A failed tagged request restarts the repeating preview as a
                            // completed one does, unless the camera is closing.
                            synchronized (stateLock) {
                                if (cameraState == STATE_PREVIEW) {
                                    onCaptureCompleted(session, request, null);
                                }
                            }
                            synchronized (focusLock) {
                                focusInProgress = false;
                            }
                        }
                    };

                    // Nothing repeats from here until reenableAFCallback issues the request again.
                    captureSession.stopRepeating();

                    // The first capture cancels any running AF with AF off; it carries no tag, so
                    // its completion restores nothing.
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                    previewRequestBuilder.setTag(null);

                    // With the reader removed, the two focus captures produce no YUV images; the
                    // callback adds the target back.
                    previewRequestBuilder.removeTarget(processingImageReader.get().getSurface());

                    captureSession.capture(previewRequestBuilder.build(), reenableAFCallback, backgroundHandler);

                    // Cameras without AF regions still get the AF start trigger, just without a
                    // region.
                    if (supportsAfRegions()) {
                        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{aiMeter});
                    }

                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);

                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);

                    // The tag marks the AF start capture so only its completion, or its failure,
                    // restores the preview.
                    previewRequestBuilder.setTag("FOCUS_TAG");

                    captureSession.capture(previewRequestBuilder.build(), reenableAFCallback, backgroundHandler);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            } else {
                // Outside preview nothing was sent, so the flag is cleared here or later taps
                // would be ignored.
                synchronized (focusLock) {
                    focusInProgress = false;
                }
            }
        }
    }

    /**
     * Set while the zoom animation runs; read and written under stateLock by doSmoothZoomIn and
     * its thread.
     */
    private boolean zoomInProgress;

    /**
     * Called without stateLock from startCamera, before any camera callback can run, and with it
     * from setNoZoom.
     */
    private void resetZoomState() {
        zoomedIn = false;
        zoomInProgress = false;
    }

    /**
     * In preview state only: clears the zoom flags, removes the crop region from the builder, and
     * reissues the repeating request, so the full field is shown and a later doSmoothZoomIn can
     * run again.
     */
    public void setNoZoom() {
        try {
            synchronized (stateLock) {
                if (cameraState == STATE_PREVIEW) {
                    resetZoomState();

                    previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, null);

                    captureSession.setRepeatingRequest(previewRequestBuilder.build(),
                            captureCallback, processingHandler2);
                }
            }
        } catch (CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * One permit; held by a zoom thread for the whole animation and by closeCamera while it
     * closes.
     */
    private final Semaphore zoomLock = new Semaphore(1);

    /**
     * The zoom thread releases zoomLock in its finally block. closeCamera takes the same lock, so
     * it blocks until the animation ends. zoomLock is not waited for here while stateLock is held,
     * since closeCamera holds zoomLock while it waits for stateLock; a zoom asked for meanwhile is
     * dropped.
     */
    public void doSmoothZoomIn(Handler handler) {
        synchronized (stateLock) {
            if (zoomInProgress || zoomedIn) {
                return;
            }
            zoomInProgress = true;

            try {
                // A zero timeout never blocks, which keeps stateLock from being held while
                // waiting.
                if (!zoomLock.tryAcquire(0, TimeUnit.MILLISECONDS)) {
                    zoomInProgress = false;
                    return;
                }
                // A session that has not finished configuring has nothing to zoom, so the permit
                // is returned at once.
                if (captureSession == null) {
                    zoomInProgress = false;
                    zoomLock.release();
                    return;
                }
            } catch (InterruptedException e) {
                zoomLock.release();
                throw new RuntimeException("Interrupted while trying to lock zooming process.", e);
            }
        }

        // Narrows the crop from the full active array to cropRegion in 30 steps about 10 ms apart.
        // Each edge moves step/30 of its distance; for cropRegion (1360, 1020, 2640, 1980) on
        // 4000x3000 the left edge moves 45.33 per step. It is at 680 after step 15 and reaches
        // 1360 at step 30. The caller's handler receives message 0 on success and 1 on failure.
        Thread zoomThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (cropRegion != null ) {
                        Rect cropRegionTot = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

                        int maxWidthOfCrop = 0;
                        int maxHeightOfCrop = 0;

                        // Left and top distances are measured from 0, and right and bottom from
                        // the array's width and height.
                        int diffLeft = Math.abs(maxWidthOfCrop - cropRegion.left);
                        int diffRight = Math.abs(cropRegionTot.width() - cropRegion.right);
                        int diffTop = Math.abs(maxHeightOfCrop - cropRegion.top);
                        int diffBottom = Math.abs(cropRegionTot.height() - cropRegion.bottom);

                        float smoothZoomSteps = 30;
                        float shiftLeft = diffLeft / smoothZoomSteps;
                        float shiftRight = diffRight / smoothZoomSteps;
                        float shiftTop = diffTop / smoothZoomSteps;
                        float shiftBottom = diffBottom / smoothZoomSteps;

                        long waitMs = 10;

                        Rect newCropRegion;

                        for (int step = 1; step <= smoothZoomSteps; step++) {
                            newCropRegion = new Rect(
                                    Math.round(step * shiftLeft),
                                    Math.round(step * shiftTop),
                                    cropRegionTot.width() - Math.round(step * shiftRight),
                                    cropRegionTot.height() - Math.round(step * shiftBottom));

                            try {
                                Thread.sleep(waitMs);
                                try {
                                    synchronized (stateLock) {
                                        previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, newCropRegion);
                                        // Each step rebuilds and reissues the repeating request
                                        // under stateLock so it does not interleave with other
                                        // changes to previewRequestBuilder.
                                        captureSession.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, processingHandler2);
                                    }
                                } catch (CameraAccessException | IllegalStateException e) {
                                    e.printStackTrace();
                                    handler.sendEmptyMessage(1);
                                    return;
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                handler.sendEmptyMessage(1);
                                return;
                            }
                        }

                        // Marked zoomed so later calls return early and doAutoFocus maps taps
                        // within cropRegion.
                        synchronized (stateLock) {
                            zoomInProgress = false;
                            zoomedIn = true;
                        }
                        handler.sendEmptyMessage(0);
                        return;
                    }
                    // cropRegion is null when selectCamera never ran, so nothing is animated and
                    // failure is reported.
                    handler.sendEmptyMessage(1);
                } finally {
                    // Runs on every exit path, including the early returns, so the flag is cleared
                    // and closeCamera can take zoomLock.
                    synchronized (stateLock) {
                        zoomInProgress = false;
                    }
                    zoomLock.release();
                }
            }
        });
        zoomThread.setName("ZOOM THREAD");
        zoomThread.start();
    }

    /**
     * Null until selectCamera has chosen a size.
     */
    public Size getProcessingImageSize() {
        return processingSize;
    }

    /**
     * Closing first waits for a running zoom and a pending open before the threads that carry
     * their callbacks are stopped; AssocHelper is reset last.
     */
    public void releaseCamera() {
        closeCamera();
        stopBackgroundThread();
        stopProcessingThreads();
        assocHelper.reset();
    }

    /**
     * Acts only in preview on a camera with a flash. If the builder already holds the requested
     * mode it returns without reissuing the repeating request.
     */
    public void setTorchOnOff(boolean on) {
        int flashMode = on ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF;
        try {
            synchronized (stateLock) {
                if (cameraState == STATE_PREVIEW &&
                        characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {

                    if (previewRequestBuilder.get(CaptureRequest.FLASH_MODE) == flashMode) {
                        return;
                    }

                    previewRequestBuilder.set(CaptureRequest.FLASH_MODE, flashMode);

                    captureSession.setRepeatingRequest(previewRequestBuilder.build(),
                            captureCallback, processingHandler2);
                }
            }
        } catch (CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows each posted string as a long toast on the main looper and drops it when there is no
     * activity.
     */
    private final Handler toastHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (Camera2Instance.this.activity != null) {
                Toast.makeText(Camera2Instance.this.activity, (String) msg.obj, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Threads start before openCamera because the open callback uses backgroundHandler and the
     * readers use processingHandler1. If the open starts, the view is configured now when its
     * surface exists; otherwise configuration waits for surfaceTextureListener. On failure the
     * threads keep running until releaseCamera.
     */
    public void startCamera() {
        startBackgroundThread();
        startProcessingThreads();
        resetZoomState();
        if (openCamera()) {
            if (textureView.isAvailable()) {
                configureTransform(textureView.getWidth(), textureView.getHeight());
            } else {
                textureView.setSurfaceTextureListener(surfaceTextureListener);
            }
        }
    }

    /**
     * Returns two height bands as {upper, lower, second upper, second lower}, measured from d, the
     * array's shorter side. With d = 3000: zoom 1 gives {3000, 2000, 3000, 3000}, and zoom 1.5
     * gives {3000, 2000, 3000, 3000}. Zoom 2.5 gives {2000, 1200, 3000, 2000}, and zoom 4 gives
     * {1000, 750, 1500, 1000}. The second band differs from d only when zoom is above 2, the only
     * case in which chooseProcessingSize retries.
     */
    private int[] computeZoomDimensions(float zoom, int desiredWidth) {
        int[] returnArr = new int[4];
        if (zoom == 1) {
            returnArr[0] = desiredWidth;
            returnArr[1] = (int) (desiredWidth / 1.5f);
        }
        else if (zoom < 2) {
            returnArr[0] = desiredWidth;
            returnArr[1] = (int) (desiredWidth / zoom);
        }
        else {
            returnArr[0] = (int) (desiredWidth / (zoom - 1));
            returnArr[1] = (int) (desiredWidth / zoom);
        }
        if (zoom > 2){
            returnArr[2] = (int) (zoom < 3 ? desiredWidth : (desiredWidth / (zoom -2)));
            returnArr[3] = (int) (desiredWidth / (zoom-1));
        }
        else{
            returnArr[2] = desiredWidth;
            returnArr[3] = desiredWidth;
        }
        return returnArr;
    }

    /**
     * Runs each task by posting it to the wrapped Handler, so SessionConfiguration callbacks run
     * on that handler's looper in posting order.
     */
    public class HandlerExecutor implements Executor {
        private final Handler handler;

        HandlerExecutor(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void execute(@NotNull Runnable runnable) {
            handler.post(runnable);
        }
    }

}
