/*
 * Reads barcodes from a live camera preview, using either the old camera API through
 * CameraInstance or camera2 through Camera2Instance, chosen once at construction. Each camera
 * callback copies the luminance plane into the shared yBuffer and decodes it on a new thread. The
 * frameInProgress flag, guarded by CALLBACK_LOCK, drops frames that arrive during a decode. Each
 * decode result is posted as a Message to resultHandler, and manageCamResult passes its status and
 * data to ManagerCallback. A readable code pauses processing until restartProcessing runs.
 */
package com.melletra.mobile.android_sdk.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.os.Message;
import android.util.Size;
import android.view.View;

import com.melletra.mobile.android_sdk.core.BarcodeData;
import com.melletra.mobile.android_sdk.core.MultiFormatCodeProcessor;
import com.melletra.mobile.android_sdk.core.auth.QrProcessor;
import com.melletra.mobile.android_sdk.def.BarcodeFormatST;
import com.melletra.mobile.android_sdk.def.CameraApiVersion;
import com.melletra.mobile.android_sdk.def.CodeState;
import com.melletra.mobile.android_sdk.def.ProcessingStatus;
import com.melletra.mobile.android_sdk.util.JniInterfacer;
import com.melletra.mobile.android_sdk.util.ModelSettingsLoader;
import com.melletra.mobile.android_sdk.util.SystemUtils;

import java.util.ArrayList;

public class ReadOnlyCameraManager implements CameraManager {

    /**
     * Static, so one lock is shared by every instance. It guards frameInProgress and
     * processingPaused, and returnBuffer takes it before the camera's own lock.
     */
    private static final Object CALLBACK_LOCK = new Object();

    private final Activity activity;
    private ManagerCallback callback;
    private final CameraApiVersion apiVersion;
    private final boolean zoomConsistent;
    private final boolean tryHarder;
    private boolean qrOnly;
    private MultiFormatCodeProcessor formatProcessor;
    /**
     * Guards qrOnly and formatProcessor, so setFormats cannot swap the decoder while a frame is
     * being decoded.
     */
    private final Object resultLock = new Object();
    private int previewWidth, previewHeight;
    private boolean processingPaused = false;
    /**
     * Set when a frame is handed to a decode thread and cleared only by returnBuffer or
     * releaseFrame; while it is set, new frames are dropped.
     */
    private boolean frameInProgress = false;
    /**
     * Holds only the luminance plane, previewWidth * previewHeight bytes (1280x720 gives 921600).
     * It is reused for every frame and only replaced when a larger size is reported.
     */
    private byte[] yBuffer;

    private AutoFitSurfaceView surfaceView;
    private CameraInstance cameraV1;
    private ProcessHandler resultHandler = new ProcessHandler<>(this);
    private JniInterfacer jniInterfacer = new JniInterfacer();

    private AutoFitTextureView textureView;
    private Camera2Instance cameraV2;

    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        // Hands the buffer back to the camera for reuse and frees the slot for the next frame.
        // Every decoded frame must end here. A camera released meanwhile takes no buffer back.
        private void returnBuffer(byte[] data, Camera camera) {
            synchronized (CALLBACK_LOCK) {
                synchronized (CameraInstance.getLock()) {
                    if (camera == cameraV1.getCamera()) {
                        camera.addCallbackBuffer(data);
                    }
                }
                frameInProgress = false;
            }
        }

        @Override
        public void onPreviewFrame(final byte[] data, final Camera camera) {
            // Frames that arrive while another is decoding, or while processing is paused or the
            // camera is stopped, are returned at once without being decoded, and leave the slot to
            // the frame being decoded.
            if (!frameInProgress && !cameraV1.isCameraStopped() && !processingPaused) {
                // The slot is claimed under the lock before the decode thread starts, so later
                // frames see it as taken.
                synchronized (CALLBACK_LOCK) {
                    frameInProgress = true;
                }

                // Decoding runs off the camera callback thread; the copy, the decode and the
                // buffer return happen in that order on the new thread.
                Thread decodeThread = new Thread() {
                    public void run() {
                        copyFrame(yBuffer, data, previewWidth, previewHeight);
                        decodeFrame();
                        returnBuffer(data, camera);
                    }
                };
                decodeThread.start();
            } else {
                // Handed back without a copy, so the camera can fill this buffer again.
                camera.addCallbackBuffer(data);
            }
        }
    };
    private CameraInstance.CameraInstanceListener cameraListener = new CameraInstance.CameraInstanceListener() {
        @Override
        public void onProcessingImageSizeReady(Size size, float scalingFactor, int lastZoom) {
            previewWidth = size.getWidth();
            previewHeight = size.getHeight();
            // Allocated on the first size report, and again when a later one needs more room.
            if (yBuffer == null || yBuffer.length < previewWidth * previewHeight) {
                yBuffer = new byte[previewWidth * previewHeight];
            }
            // Clears any pause, including one left by a readable code, so decoding resumes after a
            // size report.
            restartProcessing();
        }
    };
    private Camera2Instance.Camera2InstanceListener camera2Listener = new Camera2Instance.Camera2InstanceListener() {

        @Override
        public void onPreviewImageSizeReady(Size processingSize, Size previewSize, float cropScale) {}

        @Override
        public void onProcessingImageSizeReady(Size size, float scalingFactor) {
            // Only the first size is kept, and later reports leave the size and the buffer
            // unchanged. A first report of 1280x720 gives a 921600-byte buffer.
            if (previewHeight == 0) {
                previewHeight = size.getHeight();
                previewWidth = size.getWidth();
            }
            if (yBuffer == null) {
                yBuffer = new byte[previewWidth * previewHeight];
            }
            restartProcessing();
        }

        @Override
        public void onCameraParamsKnown(float[] camParams){}

        @Override
        public void onImageAvailable(Image image, CaptureResult result) {
            final boolean doProcess;
            // The check and the claim happen in one locked step, so two images arriving together
            // cannot both start decoding.
            synchronized (CALLBACK_LOCK) {
                doProcess = !frameInProgress && !processingPaused;
                if (doProcess) {
                    frameInProgress = true;
                }
            }
            if (doProcess) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Plane 0, its row stride and the stored preview size go to the native
                        // helper, which fills yBuffer.
                        jniInterfacer.getYArray(image.getPlanes()[0].getBuffer(), previewWidth, previewHeight,
                                image.getPlanes()[0].getRowStride(), yBuffer);
                        decodeFrame();
                        releaseFrame(image);
                    }
                }).start();
            } else {
                // Skipped images are closed at once so the image source can reuse them.
                image.close();
            }
        }
    };

    /**
     * Finishes a camera2 frame by closing the image, which may be null, and then freeing the
     * decode slot, so the slot is not reopened while the image is still held.
     */
    private void releaseFrame(Image image) {
        if (image != null) {
            image.close();
        }

        synchronized (CALLBACK_LOCK) {
            frameInProgress = false;
        }
    }

    /**
     * Copies the first width * height bytes; both arrays must hold at least that many, or
     * arraycopy throws.
     */
    private void copyFrame(byte[] currentBuffer, byte[] buffer, int width, int height) {
        System.arraycopy(buffer, 0, currentBuffer, 0, width * height);
    }

    /**
     * Reads the shared yBuffer under resultLock, using either the QR-only path or the multi-format
     * processor. Any state other than UNREADABLE pauses processing before COMPLETED is reported,
     * so frames after a hit are dropped until restartProcessing. Unreadable frames report
     * IN_PROGRESS, and decoding goes on.
     */
    private void decodeFrame() {
        BarcodeData result;
        synchronized (resultLock) {
            if (qrOnly) {
                result = QrProcessor.getQrContent(yBuffer, previewWidth, previewHeight, false);
            } else {
                result = formatProcessor.getData(yBuffer, previewWidth, previewHeight);
            }
        }
        if (result.getState() != CodeState.UNREADABLE) {
            pauseProcessing();
            sendResult(result, ProcessingStatus.COMPLETED);
        } else {
            sendResult(result, ProcessingStatus.IN_PROGRESS);
        }
    }

    /**
     * The status travels as its ordinal in what, and manageCamResult turns it back with
     * ProcessingStatus.valueOf. A null result leaves obj null.
     */
    private void sendResult(BarcodeData result, ProcessingStatus status) {
        Message m = Message.obtain();
        if (result != null) {
            m.obj = result;
        }
        m.what = status.ordinal();
        resultHandler.sendMessage(m);
    }

    /**
     * Any API other than CAMERA_V1 goes to the camera2 instance, in line with the constructor,
     * which builds that instance in this case.
     */
    public void doAutoFocus(float x, float y, int viewWidth, int viewHeight) {
        if (apiVersion == CameraApiVersion.CAMERA_V1) {
            cameraV1.doAutoFocus(x, y, viewWidth, viewHeight);
        } else {
            cameraV2.doAutoFocus(x, y, viewWidth, viewHeight);
        }
    }

    public View getPreviewView() {
        if (apiVersion == CameraApiVersion.CAMERA_V1) {
            return surfaceView;
        } else {
            return textureView;
        }
    }

    @Override
    public void manageCamResult(Message m) {
        // Rebuilds the status from the ordinal and casts obj, which sendResult filled with a
        // BarcodeData or left null.
        callback.onCameraResult(ProcessingStatus.valueOf(m.what), (BarcodeData) m.obj);
    }

    public void pauseProcessing() {
        synchronized (CALLBACK_LOCK) {
            processingPaused = true;
        }
    }

    /**
     * Pausing first keeps new frames from being decoded while the camera is released.
     */
    public void releaseCamera() {
        pauseProcessing();
        if (apiVersion == CameraApiVersion.CAMERA_V1) {
            cameraV1.releaseCamera();
        } else {
            cameraV2.releaseCamera();
        }
    }

    public void restartProcessing() {
        synchronized (CALLBACK_LOCK) {
            processingPaused = false;
        }
    }

    public void setCameraTorchModeOnOff(boolean mode) {
        if (apiVersion == CameraApiVersion.CAMERA_V1) {
            cameraV1.setTorchOnOff(mode);
        } else {
            cameraV2.setTorchOnOff(mode);
        }
    }

    /**
     * A list holding just QR_CODE selects the QR-only path and leaves any earlier processor
     * unused. Any other list, including an empty one or [QR_CODE, QR_CODE], builds a new
     * multi-format processor with the current tryHarder.
     */
    public void setFormats(ArrayList<BarcodeFormatST> formats) {
        synchronized (resultLock) {
            if (formats.size() == 1 && formats.contains(BarcodeFormatST.QR_CODE)) {
                qrOnly = true;
            } else {
                formatProcessor = new MultiFormatCodeProcessor(formats, tryHarder);
                qrOnly = false;
            }
        }
    }

    public void startCamera() {
        // The pause is cleared before the camera starts, so its first frames are decoded.
        restartProcessing();
        if (apiVersion == CameraApiVersion.CAMERA_V1) {
            cameraV1.startCamera();
        } else {
            cameraV2.startCamera();
        }
    }

    /**
     * A camera API enforced by model settings overrides the builder's choice. Only the view and
     * camera instance for the chosen API are created, and NONE takes the camera2 branch.
     */
    private ReadOnlyCameraManager(Builder builder) {
        activity = builder.activity;
        callback = builder.callback;
        ModelSettingsLoader settingsLoader = new ModelSettingsLoader(activity);
        if (settingsLoader.getEnforcedCameraApi() != CameraApiVersion.NONE) {
            apiVersion = settingsLoader.getEnforcedCameraApi();
        } else {
            apiVersion = builder.apiVersion;
        }
        zoomConsistent = settingsLoader.isZoomConsistent();
        tryHarder = builder.tryHarder;
        // Uses the same selection as setFormats; with QR only, formatProcessor stays null until
        // setFormats gets another list.
        if (builder.formats.size() == 1 && builder.formats.contains(BarcodeFormatST.QR_CODE)) {
            qrOnly = true;
        } else {
            formatProcessor = new MultiFormatCodeProcessor(builder.formats, tryHarder);
            qrOnly = false;
        }
        if (apiVersion == CameraApiVersion.CAMERA_V1) {
            surfaceView = new AutoFitSurfaceView(activity);
            cameraV1 = new CameraInstance(activity, zoomConsistent, SystemUtils.getDefaultDisplaySize(activity),
                    surfaceView, previewCallback, cameraListener);
        } else {
            textureView = new AutoFitTextureView(activity);
            cameraV2 = new Camera2Instance.Builder(activity, camera2Listener, textureView)
                    .useDummyOutput(settingsLoader.useDummyOutput()).build();
        }
    }


    public static class Builder {

        private final Activity activity;
        private ArrayList<BarcodeFormatST> formats;
        /**
         * With the API left at NONE, build probes the hardware.
         */
        private boolean tryHarder = true;
        private CameraApiVersion apiVersion = CameraApiVersion.NONE;
        private final ManagerCallback callback;

        public Builder(Activity activity, ManagerCallback callback) {
            this.activity = activity;
            this.callback = callback;
        }

        /**
         * An imposed API skips the hardware probe, which can throw CameraAccessException. A null
         * format list, including one set by formatList(null), becomes eleven default formats
         * ending with QR_CODE.
         */
        public ReadOnlyCameraManager build() throws CameraAccessException {
            apiVersion = apiVersion != CameraApiVersion.NONE ? apiVersion : MelleTraCameraManager.getPreferredCameraApi(activity);
            if (formats == null) {
                formats = new ArrayList<>();
                formats.add(BarcodeFormatST.UPC_A);
                formats.add(BarcodeFormatST.UPC_E);
                formats.add(BarcodeFormatST.EAN_8);
                formats.add(BarcodeFormatST.EAN_13);
                formats.add(BarcodeFormatST.CODE_39);
                formats.add(BarcodeFormatST.CODE_93);
                formats.add(BarcodeFormatST.CODE_128);
                formats.add(BarcodeFormatST.ITF);
                formats.add(BarcodeFormatST.RSS_14);
                formats.add(BarcodeFormatST.RSS_EXPANDED);
                formats.add(BarcodeFormatST.QR_CODE);
            }
            return new ReadOnlyCameraManager(this);
        }

        public ReadOnlyCameraManager.Builder formatList(ArrayList<BarcodeFormatST> formatList) {
            formats = formatList;
            return this;
        }

        /**
         * A camera API enforced in model settings still overrides this.
         */
        public ReadOnlyCameraManager.Builder imposeCameraApi(CameraApiVersion imposedCameraApi) {
            apiVersion = imposedCameraApi;
            return this;
        }

        public ReadOnlyCameraManager.Builder tryHarder(boolean tryHarder) {
            this.tryHarder = tryHarder;
            return this;
        }
    }

    /**
     * Receives IN_PROGRESS for each unreadable frame, and COMPLETED once a code is read, after
     * which processing stays paused until restarted.
     */
    public interface ManagerCallback {
        void onCameraResult(ProcessingStatus status, BarcodeData barcodeData);
    }
}
