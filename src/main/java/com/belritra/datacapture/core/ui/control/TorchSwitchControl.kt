/*
 * Builds the torch button's images. The TorchButton gets a provider that draws a fresh bitmap for
 * a given torch state and press state.
 */
package com.belritra.datacapture.core.ui.control

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.belritra.datacapture.core.internal.module.ui.control.TorchButton
import com.belritra.datacapture.core.internal.sdk.utils.pxFromDp
import com.belritra.datacapture.core.source.TorchState

/**
 * A button that switches the camera torch on and off. Each state is drawn as a coloured disc
 * carrying the state's name, faded while pressed.
 */
class TorchSwitchControl(context: Context) : Control {

    internal val view = TorchButton(context, object : TorchButton.TorchImageProvider {
        override fun imageForState(torchState: TorchState, pressed: Boolean): Bitmap {
            // 40 dp in pixels, e.g. 80 px at density 2. The disc fills this square bitmap.
            val size = 40.pxFromDp()
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = when (torchState) {
                TorchState.ON -> Color.rgb(255, 193, 7)
                TorchState.OFF -> Color.rgb(97, 97, 97)
                TorchState.AUTO -> Color.rgb(25, 118, 210)
            }
            // Alpha 150 of 255 fades the disc. It must come after the colour, since assigning
            // color also sets alpha.
            if (pressed) paint.alpha = 150
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
            // Assigning the colour again restores full alpha, so the state name is never faded.
            paint.color = if (torchState == TorchState.ON) Color.BLACK else Color.WHITE
            paint.textSize = size / 4f
            paint.textAlign = Paint.Align.CENTER
            // The baseline sits a third of the text size below the centre so the name looks
            // centred, e.g. at 80 px: size 20, baseline 46.67.
            canvas.drawText(torchState.name, size / 2f, size / 2f + paint.textSize / 3, paint)
            return bitmap
        }
    })
}
