/*
 * Pairs camera frames with their capture metadata by matching each Image timestamp to a
 * CaptureResult SENSOR_TIMESTAMP. Each frame goes to the listener's onImageAvailable, with its
 * result or with null when none matched. putImage and putData each check the other side's queue
 * and pass on older frames without metadata or discard older results. Each queues its argument
 * only once the other queue is empty, so after a call at most one queue holds entries. All work
 * runs under one lock, and the listener is called while that lock is held. reset closes every
 * waiting image and empties both queues.
 */
package com.melletra.mobile.android_sdk.camera;

import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.util.Log;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class AssocHelper {

    private ConcurrentLinkedQueue<Image> imageQueue = new ConcurrentLinkedQueue<>();
    private ConcurrentLinkedQueue<CaptureResult> resultQueue = new ConcurrentLinkedQueue<>();


    /**
     * Mirrors imageQueue's size: it is raised on each add and lowered on each poll, and putImage
     * uses it to cap waiting images at three.
     */
    private AtomicInteger pendingCount = new AtomicInteger(0);
    private final Object    lock           = new Object();

    private Camera2Instance.Camera2InstanceListener listener;

    public AssocHelper(Camera2Instance.Camera2InstanceListener listener) {

        this.listener = listener;
    }

    public void putData(CaptureResult result) {
        synchronized (lock) {
            // The timestamp is unboxed to long, so a result without SENSOR_TIMESTAMP throws a
            // NullPointerException here.
            long                  dataTimestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
            Image image         = imageQueue.peek();
            if (image == null) {

                Log.d("yuv", "no image --> add data" + pendingCount.get() + "            " + "data " + dataTimestamp);
                // if no images in queue add result to queue
                resultQueue.add(result);

            } else {
                long imageTimestamp = image.getTimestamp();
                // A result older than the oldest waiting image falls to the middle branch. There
                // it is neither queued nor delivered, so it is discarded.
                if (imageTimestamp == dataTimestamp) {
                    //if image has same timestamp combine image and result and remove them
                    listener.onImageAvailable(imageQueue.poll(), result);
                    pendingCount.decrementAndGet();
                    Log.d("yuv", "image found" + pendingCount.get() + "            " + "data " + dataTimestamp);

                } else if (dataTimestamp < imageTimestamp) {
                    //if result older then image wait for more recent images
                    Log.d("yuv", "data is old" + pendingCount.get() + "            " + "data " + dataTimestamp + " im time " + imageTimestamp);
                } else {
                    //check next images in queue
                    Iterator<Image> iterator = imageQueue.iterator();
                    // The iterator's first element is the head just peeked, so the poll below
                    // sends that same image without a result. Example: images at 100, 200 and 300
                    // with a result at 200 send 100 with null, then 200 with the result, leaving
                    // 300 queued and pendingCount at 1.
                    Image nextImage = iterator.next();
                    listener.onImageAvailable(imageQueue.poll(), null);
                    pendingCount.decrementAndGet();
                    // Each pass polls the head, which is the image the iterator just returned,
                    // because every earlier one was already polled.
                    while (iterator.hasNext()) {
                        nextImage = iterator.next();
                        if (dataTimestamp == nextImage.getTimestamp()) {
                            //if found then combine them and exit
                            Log.d("yuv", "next image found" + pendingCount.get() + "            " + "data " + dataTimestamp);
                            listener.onImageAvailable(imageQueue.poll(), result);
                            pendingCount.decrementAndGet();
                            return;
                        } else if (dataTimestamp < nextImage.getTimestamp()) {
                            //if image younger exit
                            Log.d("yuv", "next image is younger" + pendingCount.get() + "            " + "data " + dataTimestamp + " im time " + nextImage.getTimestamp());
                            // Returning here drops the result and leaves this newer image and any
                            // after it queued.
                            return;
                        }
                        //if image older check next image
                        Log.d("yuv", "next no data send image" + pendingCount.get() + "            " + "data " + dataTimestamp + " im time " + nextImage.getTimestamp());
                        listener.onImageAvailable(imageQueue.poll(), null);
                        pendingCount.decrementAndGet();
                    }
                    //if no data for any image add data to queue
                    Log.d("yuv", "add data" + pendingCount.get() + "            " + dataTimestamp);
                    // Reached only after every waiting image was sent without a result, so the
                    // image queue is now empty.
                    resultQueue.add(result);
                }
            }
        }
    }

    public void putImage(Image image) {
        synchronized (lock) {
            long imageTimestamp = image.getTimestamp();
            CaptureResult data = resultQueue.peek();

            if (data == null) {
                // With no results and three images waiting, the oldest is closed without delivery
                // and the next is sent with null. The new image is then added, so the count goes
                // 3, 1, 2.
                if (pendingCount.get() == 3) {
                    synchronized (lock) {
                        // if no data in queue and queue full, close the oldest image and send the next one without data
                        if (pendingCount.get() == 3) {
                            Image im = imageQueue.poll();
                            im.close();
                            pendingCount.decrementAndGet();
                            listener.onImageAvailable(imageQueue.poll(), null);
                            pendingCount.decrementAndGet();
                        }
                    }
                }

                Log.d("yuv", "no data --> add image" + pendingCount.get() + "            " + imageTimestamp);

                imageQueue.add(image);
                pendingCount.incrementAndGet();
            } else {
                long dataTimestamp = data.get(CaptureResult.SENSOR_TIMESTAMP);
                if (imageTimestamp == dataTimestamp) {
                    //if image has same timestamp combine image and result and remove them
                    Log.d("yuv", "data found" + pendingCount.get() + "            " + imageTimestamp);
                    // A frame that pairs at once is never queued, so pendingCount does not change.
                    listener.onImageAvailable(image, resultQueue.poll());
                } else if (imageTimestamp < dataTimestamp) {
                    //if image older then result send it without data

                    Log.d("yuv", "image old" + pendingCount.get() + "            " + imageTimestamp + " data time " + dataTimestamp);
                    // The queued results stay for later images.
                    listener.onImageAvailable(image, null);
                } else {

                    //check next data in queue
                    Iterator<CaptureResult> iterator = resultQueue.iterator();
                    // The head result is older than this image, so it is removed; each later
                    // result older than the image is dropped the same way. Example: results at 100
                    // and 200 with an image at 200 drop 100 and pair 200.
                    CaptureResult nextResult = iterator.next();
                    resultQueue.poll();
                    while (iterator.hasNext()) {
                        nextResult = iterator.next();
                        if (imageTimestamp == nextResult.get(CaptureResult.SENSOR_TIMESTAMP)) {
                            //if found then combine them and exit
                            Log.d("yuv", "next data found" + pendingCount.get() + "            " + imageTimestamp);
                            listener.onImageAvailable(image, resultQueue.poll());
                            return;
                        } else if (imageTimestamp < nextResult.get(CaptureResult.SENSOR_TIMESTAMP)) {
                            //if data younger then send the image without data and exit
                            Log.d("yuv", "next data younger" + pendingCount.get() + "            " + imageTimestamp + " data time " + nextResult.get(CaptureResult.SENSOR_TIMESTAMP));
                            // The newer result stays queued for a later image.
                            listener.onImageAvailable(image, null);
                            return;
                        }

                        //if data older then remove them
                        Log.d("yuv", "next drop data" + pendingCount.get() + "            " + imageTimestamp + " data time " + nextResult.get(CaptureResult.SENSOR_TIMESTAMP));
                        resultQueue.poll();

                    }
                    //if no data send image to queue
                    Log.d("yuv", "add image" + pendingCount.get() + "            " + imageTimestamp);
                    // Every queued result was older and has been dropped, so the image waits with
                    // an empty result queue.
                    imageQueue.add(image);
                    pendingCount.incrementAndGet();
                }
            }
        }
    }

    /**
     * Closing releases each waiting Image's buffers; results need no closing, so their queue is
     * simply replaced.
     */
    public void reset() {
        synchronized (lock) {
            pendingCount.set(0);
            Iterator<Image> iterator = imageQueue.iterator();
            while (iterator.hasNext()) {
                Image i = iterator.next();
                i.close();
                iterator.remove();
            }
            resultQueue = new ConcurrentLinkedQueue<>();
        }
    }
}
