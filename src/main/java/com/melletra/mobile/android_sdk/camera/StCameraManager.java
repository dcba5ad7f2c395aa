/*
 * Drives a camera preview for code scanning: each preview frame either goes through authentication
 * checks or a plain content read, and the outcome is handed back to the caller. CameraInstance
 * owns the camera and calls back twice: once when the processing size is known, which sizes the
 * buffers and downscale factor and restarts processing, and once per preview frame. A frame is
 * accepted only when no other frame is in flight, runs on its own thread, and ends in
 * returnPreviewBuffer so the next frame can start. Results travel as FrameData through
 * processHandler to manageCamResult and the ManagerCallback. processingLock guards the pause flag,
 * zoom state, timing fields and the frame threads' calls into LocalProcessing.
 */
package com.melletra.mobile.android_sdk.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Size;
import android.view.SurfaceView;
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
import com.melletra.mobile.android_sdk.util.SystemUtils;
import com.melletra.mobile.android_sdk.util.managers.CaptureQualityManager;

import java.util.ArrayDeque;

public class StCameraManager extends MelleTraCameraManager implements CameraManager {

	public static final String TAG = "Camera1Manager";

	/**
	 * Static, so every manager instance in the process shares this one lock.
	 */
	private static final Object processingLock = new Object();

	private boolean processingPaused = false;
	/**
	 * Set when a frame is taken for processing and cleared only in returnPreviewBuffer, which
	 * allows at most one frame thread at a time.
	 */
	private boolean frameBusy = false;
	private boolean supported;
	private boolean qaMode = false;

	private CropType cropType = CropType.FP;

	/**
	 * Keeps the low 8 bits of okFrameBits, matching historySize so the bit history and
	 * recentResults cover the same window.
	 */
	private int qualityBitMask = (1 << 8) - 1;
	private int historySize = 8;
	/**
	 * One bit per verified frame, with bit 0 the newest; a set bit marks a frame whose state was
	 * OK.
	 */
	private int okFrameBits = 0;
	private int frameWidth;
	private int frameHeight;
	/**
	 * Downscale divisor for scaledBuffer, recomputed by setScalingFactor and kept at least 1.
	 */
	private int scale;

	/**
	 * Time of the last restart or of the last verified frame; the gap to it becomes each frame's
	 * duration.
	 */
	private long restartTime;
	/**
	 * True from restartProcessing until the next verified frame consumes it.
	 */
	private boolean qualityTimerPending;

	private float resolutionFactor;

	private byte[] grayBuffer;
	private byte[] scaledBuffer;

	/**
	 * Results of the last frames, with an empty QRCodeData standing in for each non-OK frame;
	 * trimmed to historySize before each verification.
	 */
	private ArrayDeque<QRCodeData> recentResults = new ArrayDeque<>();

	private boolean detailedContent = false;
	private boolean authScanning = false;
	private boolean zoomedOut = true;
	private boolean torchOn = false;

	private LocalProcessing localProcessing;
	private ModelSettingsLoader settingsLoader;
	private CaptureQualityManager captureQualityManager;
	private AutoFitSurfaceView previewView;
	private ManagerCallback managerCallback;
	private Context context;

	private final ProcessHandler processHandler = new ProcessHandler<>(this);
	private CameraInstance cameraInstance;
	private CameraPoseEstimator poseEstimator;
	private JniInterfacer jniInterfacer = new JniInterfacer();

	private boolean angleInfoEnabled = false;

	private CameraInstance.CameraInstanceListener cameraListener = new CameraInstance.CameraInstanceListener() {

		@Override
		public void onProcessingImageSizeReady(Size imageSize, float factor, int maxZoom) {
			frameWidth = imageSize.getWidth();
			frameHeight = imageSize.getHeight();
			// The gray buffer is allocated on the first size report, and again when a later one
			// needs more room.
			if (grayBuffer == null || grayBuffer.length < frameWidth * frameHeight) {
				grayBuffer = new byte[frameWidth * frameHeight];
			}
			resolutionFactor = factor;
			// Must follow the size and factor assignments above, since the scale and scaledBuffer
			// size are derived from them.
			setScalingFactor(100);
			if (!zoomedOut) {
				cameraInstance.setZoom(maxZoom);
			}
			cameraInstance.setTorchOnOff(torchOn);
			restartProcessing();
            // Dividing by 2.54 turns a per-inch figure into a per-centimetre one, then the result
            // is spread over the frame height; e.g. 1270 / 2.54 / 1000 = 0.5.
            float pixelsPerCmTheory = settingsLoader.getMinCaptureResolution() / 2.54F / frameHeight;
			managerCallback.onConfigurationDone(pixelsPerCmTheory, factor);
		}
	};

	private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

		@Override
		public void onPreviewFrame(final byte[] data, final Camera camera) {
			// Cheap unlocked pre-check; the busy flag is checked again under the lock so only one
			// frame is processed at a time. frameBusy is cleared again by returnPreviewBuffer once
			// the frame in progress is done, so a dropped frame only hands its buffer back.
			if(frameBusy || cameraInstance.isCameraStopped() || processingPaused) {
				camera.addCallbackBuffer(data);
				return;
			}
			synchronized (processingLock) {
				if(frameBusy) {
					return;
				} else {
					frameBusy = true;
				}
			}

			// Verification needs auth mode, a supported device and the zoomed-in state; any other
			// combination falls back to a content read.
			if (authScanning && supported && !zoomedOut) {
				verifyFrameAsync(data, camera);
			} else {
				readFrameAsync(data, camera, detailedContent);
			}
		}
	};

	/**
	 * The listener and preview callback are field initialisers, so they exist before
	 * createCameraInstance hands them over; applyManagerConfig runs first so localProcessing and
	 * captureQualityManager are ready before any frame arrives.
	 */
	StCameraManager(Builder builder) {
		super();
		context = builder.activity;
		managerCallback = builder.managerCallback;
		previewView = new AutoFitSurfaceView(context);

		zoomedOut = builder.scanEngineParams.getCameraConfig().startZoomedOut();
		torchOn = builder.scanEngineParams.getCameraConfig().startWithTorchOn();

		settingsLoader = builder.settingsLoader;
		supported = settingsLoader.isSupported();
		applyManagerConfig(builder.scanEngineParams.getManagerConfig(), settingsLoader);

		createCameraInstance(builder.scanEngineParams.getCameraConfig(), settingsLoader);

		poseEstimator = new CameraPoseEstimator();
	}

	/**
	 * Drains recentResults completely and keeps the entry with the strictly highest blur score,
	 * starting from a fresh QRCodeData so placeholder entries never win over it.
	 */
	private QRCodeData selectBestRecent() {
		QRCodeData candidate;
		QRCodeData best = new QRCodeData();
		while (!recentResults.isEmpty()) {
			candidate = recentResults.poll();
			if (best.getBlurScore() < candidate.getBlurScore()) {
				best = candidate;
			}
		}
		return best;
	}

	/**
	 * Axis-aligned box around the corner points; comparisons use the float value and then
	 * truncate, so a corner at x = 3.7 gives minx = 3.
	 */
	private static ROI boundingRoi(FPoint[] corners){
		int maxx, minx, maxy, miny;
		maxx = maxy = Integer.MIN_VALUE;
		minx = miny = Integer.MAX_VALUE;
		for (FPoint corner: corners) {
			if (corner.getX() < minx) {
				minx = (int) corner.getX();
			}
			if (corner.getY() < miny) {
				miny = (int) corner.getY();
			}
			if (corner.getX() > maxx) {
				maxx = (int) corner.getX();
			}
			if (corner.getY() > maxy) {
				maxy = (int) corner.getY();
			}
		}
		return new ROI(minx, miny, maxx - minx, maxy - miny);

	}

	/**
	 * Copies only the first width*height bytes of the preview buffer, which the zoomed-out read
	 * treats as a one-byte-per-pixel image.
	 */
	private void copyFrame(byte[] dst, byte[] src, int width, int height) {
		System.arraycopy(src, 0, dst, 0, width * height);
	}

	/**
	 * Model settings give the defaults; an RnD config may override them, with 0 meaning keep the
	 * model value. Without RnD the quality manager gets a timeout of 5 and margin of 20.
	 */
	private void applyManagerConfig(ManagerConfig config, ModelSettingsLoader settingsLoader) {
		detailedContent = config.requireDetailedContent();
		angleInfoEnabled = config.returnAngleInfo();

		float minCaptureResolution = settingsLoader.getMinCaptureResolution();
		int qrBlurThreshold = settingsLoader.getQrBlurThresh();
		int mkBlurThreshold = settingsLoader.getMarkerBlurThresh();


		int qualityTimeout = 5;
		int qualityMargin = 20;

		if (config instanceof ManagerConfigRnD) {
			ManagerConfigRnD managerConfigRnD = (ManagerConfigRnD) config;
			qaMode = managerConfigRnD.isQa();
			this.cropType = managerConfigRnD.getCropType();

            int tmpQrBlurThreshold = managerConfigRnD.getQrBlurThreshold();
            int tmpMkBlurThreshold = managerConfigRnD.getQrBlurThreshold();
            float tmpCaptureRes = managerConfigRnD.getMinCaptureResolution();

            qrBlurThreshold = (tmpQrBlurThreshold != 0)? tmpQrBlurThreshold : qrBlurThreshold;
            mkBlurThreshold = (tmpMkBlurThreshold != 0)? tmpMkBlurThreshold : mkBlurThreshold;
            minCaptureResolution = (tmpCaptureRes != 0)? tmpCaptureRes : minCaptureResolution;

			qualityTimeout = managerConfigRnD.getQualityTimeout();
			qualityMargin = managerConfigRnD.getQualityLowerMargin();
		}

		localProcessing = new LocalProcessing(minCaptureResolution, qrBlurThreshold, mkBlurThreshold);
		captureQualityManager = new CaptureQualityManager(qrBlurThreshold, qualityTimeout, qualityMargin);
	}



	/**
	 * Only an RnD config can request a specific zoom level; otherwise CameraInstance picks its
	 * own.
	 */
	private void createCameraInstance(CameraConfig config, ModelSettingsLoader settingsLoader) {
		if (config instanceof CameraConfigRnD) {
			cameraInstance = new CameraInstance(context, settingsLoader.isZoomConsistent(), SystemUtils.getDefaultDisplaySize(context), previewView, previewCallback, cameraListener, ((CameraConfigRnD) config).getDesiredZoom());
		} else {
			cameraInstance = new CameraInstance(context, settingsLoader.isZoomConsistent(), SystemUtils.getDefaultDisplaySize(context), previewView, previewCallback, cameraListener);
		}
	}

	/**
	 * Results leave the worker thread here: FrameData rides in message.obj and is unpacked again
	 * in manageCamResult.
	 */
	private void postResult(QRCodeData qrCodeData, ScanningContext scanningContext, ProcessingStatus processingStatus, CaptureQualityManager.QualityProcessData captureQualityData) {
		FrameData frameData = new FrameData(scanningContext, processingStatus, qrCodeData, captureQualityData);
		Message message = Message.obtain();
		message.obj = frameData;
		processHandler.sendMessage(message);
	}

	private void verifyFrameAsync(final byte[] data, final Camera camera) {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				long t1 = System.currentTimeMillis();
				Logger.d("in runnable "+ String.valueOf(t1));

				synchronized (processingLock) {
					if (cameraInstance.isCameraStopped()) {
						returnPreviewBuffer(data, camera);
						return;
					}
				}

				// Shifting before this frame's verdict ages the history; the new bit 0 starts
				// clear and is set only in the OK case.
				okFrameBits <<= 1;
				okFrameBits &= qualityBitMask;

				// Dropping the oldest entry keeps at most historySize results once this frame adds
				// one.
				if (recentResults.size() >= historySize) {
					recentResults.poll();
				}

				Logger.d("time before grayscale "+ String.valueOf(System.currentTimeMillis() - t1));
				jniInterfacer.scaleAndExtractFromArray(data, frameWidth, frameHeight, scale, grayBuffer, scaledBuffer);
				Logger.d("time before verification "+ String.valueOf(System.currentTimeMillis() - t1));

				QRCodeData qrCodeData;
				synchronized (processingLock) {
					qrCodeData = localProcessing.verifyScan(grayBuffer, frameWidth, frameHeight, scaledBuffer, scale, angleInfoEnabled, qaMode);
				}

				Logger.d("time after verification "+ String.valueOf(System.currentTimeMillis() - t1));

				// With the FP crop type a proof-sheet code becomes NOT_PROPRIETARY, which below
				// pauses processing and ends the scan as COMPLETED.
				if(qrCodeData.getOrigin() == CodeOrigin.PROOFSHEET) {
					if (cropType==CropType.FP) {
						qrCodeData.setState(CodeState.NOT_PROPRIETARY);
					}
				}

				if(qrCodeData.getState() != CodeState.OK) {
					// A placeholder keeps recentResults in step with okFrameBits, one entry per
					// frame.
					recentResults.add(new QRCodeData());
				}
				if (angleInfoEnabled) {
					// Angles are computed only for states that carry usable corners and encoded
					// parameters.
					if ((qrCodeData.getState() != CodeState.UNREADABLE) && (qrCodeData.getState() != CodeState.NO_AUTH) && (qrCodeData.getState() != CodeState.NOT_PROPRIETARY)) {
						qrCodeData.setAngleInfo(
								poseEstimator.computeAngle(
										qrCodeData.getMessage(),
										qrCodeData.getCorners(),
										qrCodeData.getQrSize(),
										qrCodeData.getEncodedParams().getCellSizeInPixels(),
										frameWidth, frameHeight));
					}
				}

				boolean currentTimeStarted;
				long currentFrameTime;

				// Each frame's duration is measured from the previous frame or, just after a
				// restart, from restartProcessing; the first frame after a restart clears the
				// pending flag and does not start the quality timer.
				synchronized (processingLock) {
					currentTimeStarted = qualityTimerPending;
					currentFrameTime = System.currentTimeMillis() - restartTime;

					restartTime = System.currentTimeMillis();

					if (qualityTimerPending) {
						qualityTimerPending = false;
					}
				}

				CaptureQualityManager.QualityProcessData qualityData = null;

				// Until a start time is set, frames only try to start the quality timer; once set,
				// every frame is scored and a non-NONE event stops the scan here.
				if(!captureQualityManager.isSetup()) {
					if (! currentTimeStarted && (qrCodeData.getState() == CodeState.BLURRY || qrCodeData.getState() == CodeState.GLARE || qrCodeData.getState() == CodeState.OK)) {
						captureQualityManager.setStartTime(System.currentTimeMillis(), currentFrameTime);
					}
				} else {
					qualityData = captureQualityManager.treatResult(qrCodeData, System.currentTimeMillis(), currentFrameTime);
					if (qualityData != null && qualityData.getCaptureQualityEvent() != CaptureQualityEvent.NONE) {
						handleCaptureQualityEvent(qrCodeData, qualityData);
						returnPreviewBuffer(data, camera);
						return;
					}
				}

				switch (qrCodeData.getState()) {
					case OK:
						Logger.d("Blur: " + qrCodeData.getBlurScore());
						okFrameBits |= 1;
						recentResults.add(qrCodeData);
						Logger.d("time before OK read "+ String.valueOf(System.currentTimeMillis() - t1));
						// Completes when at least 4 of the last 8 verified frames were OK, e.g.
						// bits 0b01010101 give a count of 4. If no crop is produced nothing is
						// posted, but the history and quality manager still reset and scanning
						// continues.
						if (Integer.bitCount(okFrameBits) >= historySize/2){
							CropResult cropResult;
							QRCodeData bestData = selectBestRecent();
							synchronized (processingLock) {
								cropResult = localProcessing.getCrop(bestData, cropType, qaMode);
							}
							if (cropResult != null) {
								bestData.setCropResult(cropResult);
								pauseProcessing();
								// Without a quality result the completion reports 100% for both
								// timeout figures.
								if (qualityData == null) {
									qualityData = new CaptureQualityManager.QualityProcessData(CaptureQualityEvent.NONE, bestData, 100.0f, 100.0f);
								}
								// Copy & patch message that will be sent
								CaptureQualityManager.QualityProcessData sentQualityData = new CaptureQualityManager.QualityProcessData(qualityData.getCaptureQualityEvent(), bestData, qualityData.getTimeoutPercent(), qualityData.getTimeoutReadFramesPercent());
								// Send resulting complete event
								postResult(qrCodeData, ScanningContext.AUTH, ProcessingStatus.COMPLETED, sentQualityData);
							}
							okFrameBits = 0;
							captureQualityManager.reset();
						} else {
							postResult(qrCodeData, ScanningContext.AUTH, ProcessingStatus.IN_PROGRESS, qualityData);
						}
						returnPreviewBuffer(data, camera);
						break;
					// These two states end the scan: processing pauses, quality tracking resets,
					// and the shared branch below posts them as COMPLETED.
					case NOT_PROPRIETARY:
					case NO_AUTH:
						pauseProcessing();
						captureQualityManager.reset();
						// FALLTHROUGH
					case BLURRY:
					case UNREADABLE:
					case TOO_SMALL:
					case FP_NOT_IN_FRAME:
					case GLARE:
						if (qrCodeData.getState() == CodeState.NOT_PROPRIETARY || qrCodeData.getState() == CodeState.NO_AUTH) {
							postResult(qrCodeData, ScanningContext.AUTH, ProcessingStatus.COMPLETED, qualityData);
						} else {
							postResult(qrCodeData, ScanningContext.AUTH, ProcessingStatus.IN_PROGRESS, qualityData);
						}
						returnPreviewBuffer(data, camera);
						break;
					default:
						returnPreviewBuffer(data, camera);
						break;
				}

			}
		}, "ProcessingThread");
		thread.start();
	}

	/**
	 * Zoomed out reads the full-size copied frame; zoomed in either runs full verification on the
	 * extracted images or reads the scaled image at frameWidth / scale by frameHeight / scale.
	 */
	private void readFrameAsync(final byte[] data, final Camera camera, final boolean fullProcessing) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				QRCodeData qrCodeData;
				if (zoomedOut) {
					copyFrame(grayBuffer, data, frameWidth, frameHeight);
					synchronized (processingLock) {
						qrCodeData = localProcessing.readQR(grayBuffer, frameWidth, frameHeight, false);
					}
				} else {
					jniInterfacer.scaleAndExtractFromArray(data, frameWidth, frameHeight, scale, grayBuffer, scaledBuffer);
					if (fullProcessing) {
						synchronized (processingLock) {
							qrCodeData = localProcessing.verifyScan(grayBuffer, frameWidth, frameHeight, scaledBuffer, scale, angleInfoEnabled, qaMode);
						}
					} else {
						synchronized (processingLock) {
							qrCodeData = localProcessing.readQR(scaledBuffer, frameWidth / scale, frameHeight / scale, false);
						}
					}
				}
				// Any readable result pauses processing; every frame's result is still posted,
				// with the status set only by device support.
				if (qrCodeData.getState() != CodeState.UNREADABLE) {
					pauseProcessing();
					Logger.d("Message: " + qrCodeData.getMessage());
				}

				if (supported){
					postResult(qrCodeData, ScanningContext.CONTENT, ProcessingStatus.COMPLETED, null);
				} else {
					postResult(qrCodeData, ScanningContext.CONTENT, ProcessingStatus.UNSUPPORTED, null);
				}

				returnPreviewBuffer(data, camera);
			}
		}).start();
	}

	/**
	 * Re-queueing the buffer and clearing frameBusy under one lock lets the next preview callback
	 * start processing. A camera released meanwhile takes no buffer back.
	 */
	private void returnPreviewBuffer(byte[] data, Camera camera) {
		synchronized (processingLock) {
			// Lock order is processingLock first, then the CameraInstance lock.
			synchronized (CameraInstance.getLock()) {
				if (camera == cameraInstance.getCamera()) {
					camera.addCallbackBuffer(data);
				}
			}
			frameBusy = false;
		}
	}

	/**
	 * Attaches a crop to the quality manager's best data when one can be made, then pauses and
	 * reports the current frame as BLOCKED with that quality data.
	 */
	private void handleCaptureQualityEvent(QRCodeData directResult, CaptureQualityManager.QualityProcessData qualityProcessData) {

		QRCodeData qrCodeData = qualityProcessData.getCurrentBestData();
		if (qrCodeData != null) {
			CropResult cropResult;
			synchronized (processingLock) {
				cropResult = localProcessing.getCrop(qrCodeData, cropType, qaMode);
			}
			if (cropResult != null) {
				qrCodeData.setCropResult(cropResult);
			}
		}
		pauseProcessing();
		postResult(directResult, ScanningContext.AUTH, ProcessingStatus.BLOCKED, qualityProcessData);
	}

	/**
	 * The code's box centre must lie within a margin of the frame centre; with frameWidth 1920 the
	 * horizontal margin is 320, so x must fall between 641 and 1279.
	 */
	@Override
	public boolean checkCodePositioning(QRCodeData qrCodeData) {
		ROI roi = boundingRoi(qrCodeData.getCorners());
		int xth, yth;
		int x, y;
		x = roi.getX() + roi.getWidth()/2;
		y = roi.getY() + roi.getHeight()/2;
		xth = frameWidth/6;
		yth = frameWidth/6;
		return ((Math.abs(x - frameWidth/2) < xth) && (Math.abs(y - frameHeight/2) < yth));
	}

	@Override
	public void doAutoFocus(float x, float y, int w, int h) {
		cameraInstance.doAutoFocus(x, y, w, h);
	}

	/**
	 * Zooms in only from the zoomed-out state, so repeated calls start at most one smooth zoom
	 * until resetZoom.
	 */
	@Override
	public void doZoomIn(final Handler handler) {
		synchronized (processingLock) {
			if (zoomedOut) {
				zoomedOut = false;
				cameraInstance.doSmoothZoomIn(handler);
			}
		}
	}

	public CameraInstance getCameraInstance() {
		return cameraInstance;
	}

	/**
	 * Unchecked cast: the caller's chosen type must fit AutoFitSurfaceView or its assignment fails
	 * with ClassCastException.
	 */
	@Override
	public <T extends View> T getPreviewView() {
		return (T) previewView;
	}

	public SurfaceView getSurfaceView() {
		return previewView;
	}

	@Override
	public boolean isZoomedOut() {
		synchronized (processingLock) {
			return zoomedOut;
		}
	}

	@Override
	public void manageCamResult(Message message) {
		FrameData frameData = (FrameData) message.obj;
		managerCallback.onCameraResult(frameData);
	}

	@Override
	public void pauseProcessing() {
		synchronized (processingLock) {
			processingPaused = true;
		}
	}

	/**
	 * Pausing first makes preview callbacks drop frames before the camera is released.
	 */
	@Override
	public void releaseCamera() {
		pauseProcessing();
		captureQualityManager.reset();
		cameraInstance.releaseCamera();
	}

	/**
	 * Rebuilds LocalProcessing from model settings only, which discards both setAuthParams deltas
	 * and any RnD overrides from applyManagerConfig.
	 */
	@Override
	public void resetAuthParams() {
		synchronized (processingLock) {
			captureQualityManager.setBlurThreshold(settingsLoader.getQrBlurThresh());
			localProcessing = new LocalProcessing(settingsLoader.getMinCaptureResolution(), settingsLoader.getQrBlurThresh(), settingsLoader.getMarkerBlurThresh());
		}
	}

	@Override
	public void resetZoom() {
		synchronized (processingLock) {
			cameraInstance.setNoZoom();
			zoomedOut = true;
		}
	}

	/**
	 * Besides unpausing, this arms the timer so the next verified frame measures from now.
	 */
	@Override
	public void restartProcessing() {
		synchronized (processingLock) {
			processingPaused = false;
			restartTime = System.currentTimeMillis();
			qualityTimerPending = true;
		}
	}

	/**
	 * The delta shifts the model's QR blur threshold, e.g. 100 + (-20) = 80, applied to the
	 * quality manager and to both LocalProcessing thresholds.
	 */
	@Override
	public void setAuthParams(int qrLimitDelta) {
		synchronized (processingLock) {
			int newQrThreshold = settingsLoader.getQrBlurThresh() + qrLimitDelta;
			captureQualityManager.setBlurThreshold(newQrThreshold);
			localProcessing.setQrBlurThreshold(newQrThreshold);
			localProcessing.setMarkersBlurThreshold(newQrThreshold); // TODO: markers & QR delta
		}
	}

	/**
	 * Leaving auth mode drops any quality timing so a later auth scan starts fresh.
	 */
	@Override
	public void setAuthScanning(boolean authScanning) {
		synchronized (processingLock) {
			this.authScanning = authScanning;
			if (!authScanning) {
				captureQualityManager.reset();
			}
		}
	}

	@Override
	public void setCameraTorchModeOnOff(boolean on) {
		cameraInstance.setTorchOnOff(on);
	}

	/**
	 * scale is held at least 1, since the buffer size divides by it. At 100%, with
	 * frameHeight 1080 and resolutionFactor 4, scale = 1*648/108 = 6 and scaledBuffer holds
	 * (1920/6)*(1080/6) = 57600 bytes. The second assignment always replaces the first.
	 */
	@Override
	public void setScalingFactor(int percentage) {
		synchronized (processingLock) {
			if (percentage < 100) {
				int reducedScale = (int) (((double) percentage / 100) * ((double) (frameHeight) * 0.6 / 108));
				scale = Math.max(reducedScale, 1);
				scaledBuffer = new byte[(frameWidth / scale) * (frameHeight / scale)];
            }
			if (percentage < 100) {
				// Below 100% the factor scales down; at 50% with frameHeight 1080 and
				// resolutionFactor 4, scale = 0.5*6*4/4 = 3.
				scale = (int) (((double) percentage / 100 * ((double) frameHeight * 0.6 / 108) * this.resolutionFactor)/4);
			} else {
				scale = (int) (((resolutionFactor)/4.0 * ((double) frameHeight * 0.6)) / 108);
			}
			scale = Math.max(scale, 1);
			scaledBuffer = new byte[(frameWidth / scale) * (frameHeight / scale)];
		}
	}

	/**
	 * Unpausing before the camera starts lets the first preview frames through; the size callback
	 * restarts processing again once sizes are known.
	 */
	@Override
	public void startCamera() {
		restartProcessing();
		cameraInstance.startCamera();
	}
}
