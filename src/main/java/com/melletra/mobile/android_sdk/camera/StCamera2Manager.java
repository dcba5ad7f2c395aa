/*
 * Takes frames from a Camera2Instance, accepts a new one only while processing isn't paused and no
 * earlier frame is still in flight, and runs it on a three-thread pool. A frame takes one of two
 * paths: authentication verification, when auth scanning is on, the model is supported and the
 * camera is zoomed in, or a plain QR content read otherwise. Both paths end by posting a FrameData
 * through resultHandler and releasing the frame in finishFrame. The constructor resolves
 * thresholds and builds the camera. The processing-size callback then sizes the buffers, sets
 * scaleFactor and restarts processing. Flags shared between the camera callback, the workers and
 * public callers are read and written under LOCK.
 */
package com.melletra.mobile.android_sdk.camera;

import android.app.Activity;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Size;
import android.view.View;

import com.melletra.mobile.android_sdk.camera.config.CameraConfig;
import com.melletra.mobile.android_sdk.camera.config.CameraConfigRnD;
import com.melletra.mobile.android_sdk.camera.config.ManagerConfig;
import com.melletra.mobile.android_sdk.camera.config.ManagerConfigRnD;
import com.melletra.mobile.android_sdk.core.CropResult;
import com.melletra.mobile.android_sdk.core.FPoint;
import com.melletra.mobile.android_sdk.core.FrameData;
import com.melletra.mobile.android_sdk.core.QRCodeData;
import com.melletra.mobile.android_sdk.core.ROI;
import com.melletra.mobile.android_sdk.core.auth.LocalProcessing;
import com.melletra.mobile.android_sdk.core.metrics.CameraPoseEstimator;
import com.melletra.mobile.android_sdk.def.CaptureQualityEvent;
import com.melletra.mobile.android_sdk.def.CodeOrigin;
import com.melletra.mobile.android_sdk.def.CodeState;
import com.melletra.mobile.android_sdk.def.CropType;
import com.melletra.mobile.android_sdk.def.ProcessingStatus;
import com.melletra.mobile.android_sdk.def.ScanningContext;
import com.melletra.mobile.android_sdk.util.JniInterfacer;
import com.melletra.mobile.android_sdk.util.Logger;
import com.melletra.mobile.android_sdk.util.ModelSettingsLoader;
import com.melletra.mobile.android_sdk.util.managers.CaptureQualityManager;

import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/*
    Camera manager to handle camera functionality
 */
public class StCamera2Manager extends MelleTraCameraManager implements CameraManager {

    /**
     * LOCK guards the frame-admission flags, zoom and restart state. Every localProcessing call
     * made by this class after construction runs while holding it, so only one verify, read or
     * crop runs at a time even though the pool has three threads.
     */
    private static final Object LOCK = new Object();

    private Activity activity;

    private LocalProcessing localProcessing;
    private CameraPoseEstimator poseEstimator;

    private CaptureQualityManager captureQualityManager;
    private ExecutorService executor;


    /**
     * Width and height come from the first reported processing size only, because the callback
     * copies them only while frameHeight is still 0.
     */
    private int frameHeight;
    private int frameWidth;
    /**
     * Set by the camera when the processing size is known, and used only by setScalingFactor.
     */
    private float previewScale;

    private boolean detailedContent;

    private boolean restarted;
    /**
     * Integer divisor applied to both width and height to fill scaledBuffer, so a 1920x1080 frame
     * at factor 6 becomes 320x180.
     */
    private int scaleFactor;
    private boolean paused = false;
    /**
     * Stays true from the moment a frame is accepted until finishFrame runs. While it is true,
     * incoming frames are closed unread.
     */
    private boolean frameBusy = false;
    private boolean qaMode = false;
    private CropType cropType = CropType.FP;
    /**
     * blurMask keeps historyBits to its low eight bits. Each auth frame shifts the record left and
     * an OK frame sets the lowest bit, so bitCount counts OK frames among the last eight. Example:
     * OK, BLURRY, OK, OK, OK gives 0b10111, four set bits.
     */
    private int blurMask = 0b1111_1111;
    private int historySize = 8;
    private int historyBits = 0b0000_0000;
    /**
     * Holds at most historySize entries, one per auth frame. Non-OK frames add an empty QRCodeData
     * as a placeholder, and pickBestResult drains the queue.
     */
    private ArrayDeque<QRCodeData> recentResults = new ArrayDeque<>();

    /**
     * Copied from model settings. When false, frames never take the auth path and content results
     * are posted as UNSUPPORTED.
     */
    private boolean supported;
    /**
     * grayBuffer is the full-resolution luma plane and is allocated once. scaledBuffer is
     * reallocated on every setScalingFactor call to match the current scaleFactor.
     */
    private byte[] grayBuffer;
    private byte[] scaledBuffer;
    private boolean authScanning = false;
    private boolean zoomedOut = true;
    private boolean angleInfoEnabled;
    /**
     * Time of the previous auth frame, or of the last restart. The gap from it is passed to
     * captureQualityManager as diff.
     */
    private long lastFrameTimeMillis;

    private AutoFitTextureView previewView;

    private JniInterfacer jniInterfacer = new JniInterfacer();
    private Camera2Instance cameraInstance;
    private ModelSettingsLoader modelSettings;
    private ManagerCallback managerCallback;
    /**
     * postResult sends FrameData through this handler instead of calling managerCallback from a
     * worker thread. manageCamResult unwraps such a message.
     */
    private final ProcessHandler resultHandler = new ProcessHandler(this);

    private Camera2Instance.Camera2InstanceListener cameraListener = new Camera2Instance.Camera2InstanceListener() {
        @Override
        public void onCameraParamsKnown(float[] camParams) {
            // With no intrinsics reported, the estimator is built with its no-argument
            // constructor.
            if (camParams == null || camParams.length == 0) {
                poseEstimator = new CameraPoseEstimator();
            }
            else {
                poseEstimator = new CameraPoseEstimator(camParams);
            }
        }

        @Override
        public void onImageAvailable(Image image, CaptureResult result) {
            boolean acceptFrame = false;
            // The busy test and the setting of frameBusy happen under one lock, so two overlapping
            // callbacks cannot both accept a frame.
            synchronized(LOCK) {
                if (frameBusy || paused) {
                    acceptFrame = false;
                } else {
                    acceptFrame = true;
                }

                if (acceptFrame) {
                    frameBusy = true;
                }
            }

            if (acceptFrame) {
                // A zoomed-out camera always takes the content path, even when auth scanning is
                // on.
                if (authScanning && supported && !zoomedOut) {
                    processAuthFrame(image, result);
                } else {
                    processContentFrame(image, detailedContent);
                }
            }
            else {
                // A rejected frame is closed at once to return its buffer. Accepted frames are
                // closed later by finishFrame on the worker thread.
                image.close();
            }
        }

        @Override
        public void onPreviewImageSizeReady(Size processingSize, Size previewSize, float cropScale) {
            // The scale passed to the callback is the density-based value from
            // computeConfigurationScale, sent together with the camera's crop scale.
            managerCallback.onConfigurationDone(computeConfigurationScale(processingSize, previewSize, modelSettings.getMinCaptureResolution()), cropScale);
        }

        @Override
        public void onProcessingImageSizeReady(Size processingImageSize, float previewScale) {
            Log.d("camMan", "processing image size found");

            if (frameHeight == 0) {
                frameHeight = processingImageSize.getHeight();
                frameWidth = processingImageSize.getWidth();
            }

            // Sized from the first frame dimensions and never resized, so a later callback with a
            // different size keeps the old buffer.
            if (grayBuffer == null) {
                grayBuffer = new byte[frameWidth*frameHeight];
            }

            StCamera2Manager.this.previewScale = previewScale;
            // Quality level 100 selects the full-quality branch of setScalingFactor, which also
            // allocates scaledBuffer. The restart then clears paused and marks restarted.
            setScalingFactor(100);
            restartProcessing();
        }
    };

    /**
     * Every worker branch ends here. Skipping it would leave frameBusy true, and onImageAvailable
     * would then close every later frame unread.
     */
    private void finishFrame(Image image) {
        if (image != null) {
            image.close();
        }
        synchronized(LOCK) {frameBusy = false;}
    }


    /**
     * A preview wider than the processing size widens the result by the ratio of the two ratios,
     * and 2.54 is centimetres per inch. Example: a 4000x3000 processing size (1.333) with a
     * 1920x1080 preview (1.778) gives factorW 1.333. With a minimum capture resolution of 1000 the
     * result is 1000 / 2.54 * 1.333 / 3000, about 0.175.
     */
    private float computeConfigurationScale(Size processingSize, Size previewSize, float minCaptureResolution) {
        float processingRatio = (float)processingSize.getWidth() / (float)processingSize.getHeight();
        float previewRatio = (float)previewSize.getWidth() / (float)previewSize.getHeight();
        float factorW = 1.0f;
        if (processingRatio < previewRatio) {
            factorW = previewRatio / processingRatio;
        }
        return minCaptureResolution / 2.54f * factorW / processingSize.getHeight();
    }

    /**
     * Starts from an empty QRCodeData and replaces it only on a strictly higher blur score, so
     * ties keep the earlier entry. The queue is always left empty afterwards.
     */
    private QRCodeData pickBestResult() {
        QRCodeData best = new QRCodeData();
        while (!recentResults.isEmpty()) {
            QRCodeData candidate = recentResults.poll();
            if (best.getBlurScore() < candidate.getBlurScore()) {
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Computes the axis-aligned box around the corner points, truncating each bound to int before
     * subtracting. Example: corners (10.7,20.2), (50.9,20), (50,60.5), (10,60) give x 10, y 20,
     * width 40, height 40.
     */
    private static ROI boundingRoi(FPoint[] pointsArray) {
        float maxX = Integer.MIN_VALUE;
        float maxY = Integer.MIN_VALUE;
        float minX = Integer.MAX_VALUE;
        float minY = Integer.MAX_VALUE;

        for (FPoint point : pointsArray) {
            if (point.getX() < minX) {
                minX = point.getX();
            }
            if (point.getY() < minY) {
                minY = point.getY();
            }
            if (point.getX() > maxX) {
                maxX = point.getX();
            }
            if (point.getY() > maxY) {
                maxY = point.getY();
            }
        }

        return new ROI((int)minX, (int)minY, (int)maxX-(int)minX, (int)maxY-(int)minY);
    }

    private void applyConfig(ManagerConfig managerConfig, ModelSettingsLoader settingsLoader) {

        detailedContent = managerConfig.requireDetailedContent();
        angleInfoEnabled = managerConfig.returnAngleInfo();
        int qrBlurThresh;
        float minCaptureResolution;
        int markerBlurThresh;
        int qualityTimeout;
        int qualityLowerMargin;

        minCaptureResolution = settingsLoader.getMinCaptureResolution();
        qrBlurThresh = settingsLoader.getQrBlurThresh();
        markerBlurThresh = settingsLoader.getMarkerBlurThresh();
        // Non-RnD configs get a quality timeout of 5 and a lower margin of 20.
        qualityTimeout = 5;
        qualityLowerMargin = 20;
        // An RnD config replaces thresholds and minimum capture resolution only with non-zero
        // values, since zero leaves the model-settings value. Crop type, QA mode, timeout and
        // margin are taken as given.
        if (managerConfig instanceof ManagerConfigRnD) {
            ManagerConfigRnD rnDConfig = (ManagerConfigRnD)managerConfig;
            qaMode = rnDConfig.isQa();
            cropType = rnDConfig.getCropType();
            int configQrThresh = rnDConfig.getQrBlurThreshold();
            int configMarkerThresh = rnDConfig.getQrBlurThreshold();
            float configMinCaptureResolution = rnDConfig.getMinCaptureResolution();
            if (configQrThresh != 0) {
                qrBlurThresh = configQrThresh;
            }
            if (configMarkerThresh != 0) {
                markerBlurThresh = configMarkerThresh;
            }
            if (configMinCaptureResolution != 0) {
                minCaptureResolution = configMinCaptureResolution;
            }
            qualityTimeout = rnDConfig.getQualityTimeout();
            qualityLowerMargin = rnDConfig.getQualityLowerMargin();
        }

        // Both processors receive the same resolved QR blur threshold. setAuthParams and
        // resetAuthParams can change it later.
        localProcessing = new LocalProcessing(minCaptureResolution, qrBlurThresh, markerBlurThresh);
        captureQualityManager = new CaptureQualityManager(qrBlurThresh, qualityTimeout, qualityLowerMargin);
    }

    /**
     * For an RnD config, dummy output, camera id and physical camera id each come from the config
     * only when its matching has-been-set flag is true, and from model settings otherwise. Any
     * other config takes all three from model settings.
     */
    private void buildCamera(CameraConfig cameraConfig, ModelSettingsLoader settingsLoader) {
        Camera2Instance.Builder builder = new Camera2Instance.Builder(activity, cameraListener, previewView);
        builder = builder.startZoomedOut(cameraConfig.startZoomedOut()).startWithTorchOn(cameraConfig.startWithTorchOn());
        if (cameraConfig instanceof CameraConfigRnD) {
            CameraConfigRnD rnDConfig = (CameraConfigRnD)cameraConfig;
            builder.desiredZoom(rnDConfig.getDesiredZoom());
            if (! rnDConfig.dummyOutputHasBeenSet()) {
                builder.useDummyOutput(settingsLoader.useDummyOutput());
            }
            else {
                builder.useDummyOutput(rnDConfig.useDummyOutput());
            }
            if (! rnDConfig.desiredCamHasBeenSet()) {
                builder.desiredCameraId(settingsLoader.getDesiredCameraId());
            }
            else {
                builder.desiredCameraId(rnDConfig.getDesiredCameraId());
            }
            if (! rnDConfig.desiredPhysCamHasBeenSet()) {
                builder.desiredPhysicalCameraId(settingsLoader.getDesiredPhysicalCameraId());
            }
            else {
                builder.desiredPhysicalCameraId(rnDConfig.getDesiredPhysicalCameraId());
            }
        }
        else {
            builder.useDummyOutput(settingsLoader.useDummyOutput());
            builder.desiredCameraId(settingsLoader.getDesiredCameraId());
            builder.desiredPhysicalCameraId(settingsLoader.getDesiredPhysicalCameraId());
        }
        cameraInstance = builder.build();
    }

    private void postResult(QRCodeData result, ScanningContext scanningContext, ProcessingStatus processingStatus, CaptureQualityManager.QualityProcessData qualityProcessData) {
        FrameData frameData = new FrameData(scanningContext, processingStatus, result, qualityProcessData);
        // Message.obtain takes a message from the platform pool rather than allocating a new one.
        Message message = Message.obtain();
        message.obj = frameData;
        resultHandler.sendMessage(message);
    }


    /**
     * Order matters here: applyConfig creates localProcessing and captureQualityManager before
     * buildCamera hands cameraListener to the camera, and the listener's callbacks use both.
     */
    StCamera2Manager(Builder cameraManagerBuilder) {
        activity = cameraManagerBuilder.activity;
        this.managerCallback = cameraManagerBuilder.managerCallback;
        previewView = new AutoFitTextureView(activity);
        modelSettings = cameraManagerBuilder.settingsLoader;
        supported = modelSettings.isSupported();
        zoomedOut = cameraManagerBuilder.scanEngineParams.getCameraConfig().startZoomedOut();
        applyConfig(cameraManagerBuilder.scanEngineParams.getManagerConfig(), modelSettings);
        buildCamera(cameraManagerBuilder.scanEngineParams.getCameraConfig(), modelSettings);
        // releaseCamera shuts this pool down, and startCamera creates a new one when that has
        // happened.
        executor = Executors.newFixedThreadPool(3);
    }

    private void processAuthFrame(Image image, CaptureResult result) {

        executor.execute(new Runnable() {
            @Override
            public void run() {
                long timeStart = System.currentTimeMillis();
                Logger.d("in runnable " + String.valueOf(timeStart));
                // The shift happens before processing, so this frame's bit stays 0 unless the
                // frame turns out OK.
                historyBits = (historyBits << 1) & blurMask;
                // Drops the oldest entry first, so the single entry this frame adds keeps the
                // queue at no more than historySize.
                if (recentResults.size() >= historySize) {
                    recentResults.poll();
                }

                Logger.d("time before grayscale " + String.valueOf(System.currentTimeMillis()-timeStart));

                // Reads the Y plane with its row stride into grayBuffer at full size and into
                // scaledBuffer at one scaleFactor-th per dimension.
                jniInterfacer.scaleAndExtractFromBuffer(
                        image.getPlanes()[0].getBuffer(),
                        frameWidth,
                        frameHeight,
                        image.getPlanes()[0].getRowStride(),
                        scaleFactor,
                        grayBuffer,
                        scaledBuffer);

                QRCodeData result = null;

                Logger.d("time before verification " + String.valueOf(System.currentTimeMillis()-timeStart));
                synchronized(LOCK) {
                    result = localProcessing.verifyScan(grayBuffer, frameWidth, frameHeight, scaledBuffer, scaleFactor, angleInfoEnabled, qaMode);
                }
                Logger.d("time after verification " + String.valueOf(System.currentTimeMillis()-timeStart));

                // With crop type FP, a PROOFSHEET code is treated as NOT_PROPRIETARY, which ends
                // the scan in the switch below.
                if (result.getOrigin() == CodeOrigin.PROOFSHEET && cropType == CropType.FP) {
                    result.setState(CodeState.NOT_PROPRIETARY);
                }

                if (result.getState() != CodeState.OK) {
                    recentResults.add(new QRCodeData());
                }

                // Angles are skipped for UNREADABLE, NO_AUTH and NOT_PROPRIETARY results.
                // poseEstimator must already have been set by onCameraParamsKnown when this line
                // runs.
                if (angleInfoEnabled && result.getState() != CodeState.UNREADABLE && result.getState() != CodeState.NO_AUTH  && result.getState() != CodeState.NOT_PROPRIETARY) {
                    result.setAngleInfo(poseEstimator.computeAngle(result.getMessage(), result.getCorners(), result.getQrSize(), result.getEncodedParams().getCellSizeInPixels(), frameWidth, frameHeight));
                }

                boolean justRestarted;
                long diff;

                // The restarted flag is consumed by one frame only. For that frame, diff measures
                // the time since restartProcessing set lastFrameTimeMillis.
                synchronized (LOCK) {
                    justRestarted = restarted;
                    diff = System.currentTimeMillis() - lastFrameTimeMillis;
                    lastFrameTimeMillis = System.currentTimeMillis();
                    if (restarted) {
                        restarted = false;
                    }
                }

                CaptureQualityManager.QualityProcessData qpd = null;
                // The quality timer is started by the first BLURRY, GLARE or OK frame that is not
                // the first after a restart. Once it is set up, each frame goes through
                // treatResult, and any event other than NONE blocks the scan via
                // handleQualityEvent.
                if (!captureQualityManager.isSetup()) {
                    if (!justRestarted && (result.getState() == CodeState.BLURRY || result.getState() == CodeState.GLARE || result.getState() == CodeState.OK)) {
                        Log.d("camMan", "diff" + diff);
                        captureQualityManager.setStartTime(System.currentTimeMillis(), diff);
                    }
                }
                else {
                    qpd = captureQualityManager.treatResult(result, System.currentTimeMillis(), diff);
                    if (qpd != null && qpd.getCaptureQualityEvent() != CaptureQualityEvent.NONE) {
                        handleQualityEvent(result, qpd);
                        // This early return skips the switch, so finishFrame must be called here.
                        finishFrame(image);
                        return;
                    }
                }

                switch (result.getState()) {
                    case TOO_SMALL:
                    case FP_NOT_IN_FRAME:
                        postResult(result, ScanningContext.AUTH, ProcessingStatus.IN_PROGRESS, qpd);
                        finishFrame(image);
                        break;
                    case UNREADABLE:

                        postResult(result, ScanningContext.AUTH, ProcessingStatus.IN_PROGRESS, qpd);
                        finishFrame(image);
                        break;
                    case OK:

                        Logger.d("Blur: " + result.getBlurScore());
                        historyBits = historyBits + 1;
                        recentResults.add(result);
                        Logger.d("time before OK read "+String.valueOf(System.currentTimeMillis()-timeStart));

                        // Four OK frames within the last eight trigger a crop of the sharpest
                        // candidate.
                        if (Integer.bitCount(historyBits) >= 4) {
                            QRCodeData bestResult = pickBestResult();
                            CropResult cropResult = null;
                            synchronized(LOCK) {
                                cropResult = localProcessing.getCrop(bestResult, cropType, qaMode);
                            }

                            // Only a successful crop completes the scan. If getCrop returns null,
                            // the history and quality manager are still reset and no result is
                            // posted for this frame.
                            if (cropResult != null) {
                                bestResult.setCropResult(cropResult);
                                pauseProcessing();
                                CaptureQualityManager.QualityProcessData sentQpd;
                                // With no quality snapshot, a NONE event is sent with both
                                // percentages at 100.
                                if (qpd == null) {
                                    sentQpd = new CaptureQualityManager.QualityProcessData(CaptureQualityEvent.NONE, bestResult, 100f, 100f);
                                }
                                else {
                                    sentQpd = new CaptureQualityManager.QualityProcessData(qpd.getCaptureQualityEvent(), bestResult, qpd.getTimeoutPercent(), qpd.getTimeoutReadFramesPercent());
                                }
                                // The posted QRCodeData is this frame's result, while the cropped
                                // best candidate travels inside sentQpd.
                                postResult(result, ScanningContext.AUTH, ProcessingStatus.COMPLETED, sentQpd);
                            }
                            historyBits = 0b0000_0000;
                            captureQualityManager.reset();
                        } else {
                            postResult(result, ScanningContext.AUTH, ProcessingStatus.IN_PROGRESS, qpd);
                        }
                        finishFrame(image);
                        break;
                    case BLURRY:
                        Log.d("camMan", " blur " + result.getBlurScore());
                        postResult(result, ScanningContext.AUTH, ProcessingStatus.IN_PROGRESS, qpd);
                        finishFrame(image);
                        break;
                    case NOT_PROPRIETARY:
                    case NO_AUTH:
                        // NOT_PROPRIETARY and NO_AUTH are final outcomes: processing pauses and
                        // the scan is reported as COMPLETED.
                        pauseProcessing();
                        captureQualityManager.reset();
                        postResult(result, ScanningContext.AUTH, ProcessingStatus.COMPLETED, qpd);
                        finishFrame(image);
                        break;
                    case GLARE:
                        postResult(result, ScanningContext.AUTH, ProcessingStatus.IN_PROGRESS, qpd);
                        finishFrame(image);
                        break;

                    // Other states post nothing, but the frame is still released.
                    default:
                        finishFrame(image);
                }
            }
        });
    }


    private void processContentFrame(final Image frame, boolean requestDetailedContent) {

        executor.execute(new Runnable() {
            @Override
            public void run() {
                QRCodeData result = null;

                // When zoomed out, the full-resolution gray plane is read directly. When zoomed
                // in, either the scaled buffer is read, or verifyScan uses both buffers if
                // detailed content was requested.
                if (zoomedOut) {
                    jniInterfacer.getYArray(frame.getPlanes()[0].getBuffer(), frameWidth, frameHeight, frame.getPlanes()[0].getRowStride(), grayBuffer);
                    synchronized (LOCK) {
                        result = localProcessing.readQR(grayBuffer, frameWidth, frameHeight, false);
                    }
                }
                else {
                    jniInterfacer.scaleAndExtractFromBuffer(
                            frame.getPlanes()[0].getBuffer(),
                            frameWidth,
                            frameHeight,
                            frame.getPlanes()[0].getRowStride(),
                            scaleFactor,
                            grayBuffer,
                            scaledBuffer);

                    if (requestDetailedContent) {
                        synchronized(LOCK) {
                            result = localProcessing.verifyScan(grayBuffer, frameWidth, frameHeight, scaledBuffer, scaleFactor, angleInfoEnabled, qaMode);
                        }
                    } else {
                        synchronized(LOCK) {
                            // These dimensions must match the ones used to fill scaledBuffer, so
                            // they are divided by the same scaleFactor.
                            result = localProcessing.readQR(scaledBuffer, frameWidth / scaleFactor, frameHeight / scaleFactor, false);
                        }
                    }
                }

                // Any readable result pauses processing, so restartProcessing is needed before
                // another scan. Unreadable frames still post a COMPLETED or UNSUPPORTED result.
                if (result.getState() != CodeState.UNREADABLE) {
                    pauseProcessing();
                    Logger.d("Message: " + result.getMessage());
                }

                if (supported) {
                    postResult(result, ScanningContext.CONTENT, ProcessingStatus.COMPLETED, null);
                }
                else {
                    postResult(result, ScanningContext.CONTENT, ProcessingStatus.UNSUPPORTED, null);
                }
                finishFrame(frame);
            }
        });
    }



    /**
     * Crops the quality manager's best data when it has any and attaches the crop if one is
     * produced. It then pauses, resets the quality manager and posts BLOCKED with qpd.
     */
    private void handleQualityEvent(QRCodeData result, CaptureQualityManager.QualityProcessData qpd) {
        QRCodeData codeData = qpd.getCurrentBestData();
        if (codeData != null) {
            CropResult cropResult;
            synchronized(LOCK) {
                cropResult = localProcessing.getCrop(codeData, cropType, qaMode);
            }
            if (cropResult != null) {
                codeData.setCropResult(cropResult);
            }
        }

        pauseProcessing();
        captureQualityManager.reset();

        postResult(result, ScanningContext.AUTH, ProcessingStatus.BLOCKED, qpd);
    }

    /**
     * Shuts down in two stages: waits 3 seconds for running tasks, then interrupts them and waits
     * 3 more. An interrupt during either wait forces shutdown and restores the caller's interrupt
     * flag.
     */
    private void shutdownExecutor(ExecutorService executor) {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(3, TimeUnit.SECONDS)) {
                executor.shutdownNow();
                if (!executor.awaitTermination(3, TimeUnit.SECONDS))
                    System.err.println("Pool did not terminate");
            }
        } catch (InterruptedException ie) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void setCameraTorchModeOnOff(boolean onOff) {
        cameraInstance.setTorchOnOff(onOff);
    }

    @Override
    public void startCamera() {
        // A pool shut down by releaseCamera cannot be reused, so a new one is created before the
        // camera starts.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(3);
        }
        cameraInstance.startCamera();
    }

    @Override
    public void doAutoFocus(float normX, float normY, int width, int height) {
        cameraInstance.doAutoFocus(normX, normY, width, height);
    }

    @Override
    public void doZoomIn(Handler handler) {
        synchronized(LOCK) {
            // zoomedOut turns false before the smooth zoom starts, so frames arriving mid-zoom can
            // already take the auth path. A second call while zoomed in does nothing.
            if (zoomedOut) {
                zoomedOut = false;
                cameraInstance.doSmoothZoomIn(handler);
            }
        }
    }

    @Override
    public void setAuthParams(int threshAdd) {
        synchronized(LOCK) {
            // The offset is added to the model-settings threshold, not the current one, so
            // repeated calls don't accumulate. Example: a base of 100 with threshAdd 15 sets 115
            // in the quality manager and for both QR and marker thresholds.
            int newBlurThreshold = modelSettings.getQrBlurThresh()+threshAdd;
            captureQualityManager.setBlurThreshold(newBlurThreshold);
            localProcessing.setQrBlurThreshold(newBlurThreshold);
            localProcessing.setMarkersBlurThreshold(newBlurThreshold);
        }
    }

    @Override
    public void resetAuthParams() {
        synchronized(LOCK) {
            captureQualityManager.setBlurThreshold(modelSettings.getQrBlurThresh());
            // Rebuilding localProcessing from model settings also discards any RnD threshold or
            // resolution overrides applied in applyConfig.
            localProcessing = new LocalProcessing(modelSettings.getMinCaptureResolution(), modelSettings.getQrBlurThresh(), modelSettings.getMarkerBlurThresh());
        }
    }

    @Override
    public void setAuthScanning(boolean setOnOff) {
        synchronized(LOCK) {
            authScanning = setOnOff;
            // Turning auth scanning off also clears the quality manager's timing state.
            if (authScanning == false) {
                captureQualityManager.reset();
            }
        }
    }

    @Override
    public void resetZoom() {
        synchronized(LOCK) {
            cameraInstance.setNoZoom();
            // Set under the same lock that onImageAvailable frames read through, so later frames
            // go back to the content path.
            zoomedOut = true;
        }
    }

    @Override
    public boolean isZoomedOut() {
        synchronized(LOCK) {return zoomedOut;}
    }


    @Override
    public void setScalingFactor(int qualityLevel) {
        synchronized(LOCK) {
            if (qualityLevel < 100) {
                double qualityFactor = qualityLevel / 100.0;
                // Example: frameHeight 1080 and previewScale 4 at quality 100 gives 4 / 4 * 648 /
                // 108 = 6. That makes scaledBuffer 320 * 180 for a 1920-wide frame. scaleFactor
                // is held at least 1, or the division below throws.
                scaleFactor = (int)((qualityFactor * ((frameHeight * 0.6) / 108)) * previewScale / 4);
            }
            else {
                scaleFactor = (int)((previewScale / 4.0) * (frameHeight * 0.6) / 108.0);
            }
            scaleFactor = Math.max(scaleFactor, 1);
            // The buffer is reallocated for the new factor. It is never shared with a frame that
            // is still reading the old size, because both happen under LOCK.
            scaledBuffer = new byte[(frameWidth / scaleFactor) * (frameHeight / scaleFactor)];
        }
    }

    @Override
    public void restartProcessing() {
        synchronized(LOCK) {
            paused = false;
            // Resetting the timestamp makes diff for the first frame after a restart measure from
            // now rather than from before the pause.
            lastFrameTimeMillis = System.currentTimeMillis();
            restarted = true;
            Log.d("camMan", "processing restarted");
        }
    }

    @Override
    public void pauseProcessing() {

        synchronized(LOCK) {
            paused = true;
            Log.d("camMan", "processing paused");
        }
    }

    @Override
    public boolean checkCodePositioning(QRCodeData result) {
        // A code counts as centred when its box centre is less than frameWidth / 6 from the frame
        // centre on both axes. Example: a 1920x1080 frame allows offsets below 320 pixels.
        ROI roi = boundingRoi(result.getCorners());
        int centreX = roi.getX()+roi.getWidth()/2;
        int centreY= roi.getY()+roi.getHeight()/2;
        return (Math.abs(centreX-(frameWidth/2)) < frameWidth/6) && (Math.abs(centreY-(frameHeight/2)) < frameWidth/6);
    }

    @Override
    public <T extends View> T getPreviewView() {
        // This is an unchecked cast, so the caller's target type must accept an
        // AutoFitTextureView, or the assignment throws ClassCastException.
        return (T)previewView;
    }

    public Camera2Instance getCameraInstance() {
        return cameraInstance;
    }

    @Override
    public void releaseCamera() {
        // Pausing first stops new frames from being accepted before the camera and the pool are
        // torn down.
        pauseProcessing();
        captureQualityManager.reset();
        cameraInstance.releaseCamera();
        shutdownExecutor(executor);
    }

    @Override
    public void manageCamResult(Message message) {
        // Unwraps the FrameData that postResult stored in message.obj.
        managerCallback.onCameraResult((FrameData) message.obj);
    }
}
