// Stand-in for the data-capture SDK core's FrameData (one camera frame), which can't be had here.
package com.belritra.datacapture.core.data

interface FrameData
