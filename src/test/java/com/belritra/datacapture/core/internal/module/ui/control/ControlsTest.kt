/*
 * Robolectric tests of the torch button and the control layout against a real Camera. Clicks must
 * change the camera's desired torch state. The button must redraw only for changes on the camera
 * it is currently attached to. The layout must host views only for torch switches while still
 * listing every control it holds.
 */
package com.belritra.datacapture.core.internal.module.ui.control

import android.graphics.Bitmap
import com.belritra.datacapture.core.internal.sdk.utils.pxFromDp
import com.belritra.datacapture.core.source.Camera
import com.belritra.datacapture.core.source.FrameSource
import com.belritra.datacapture.core.source.TorchState
import com.belritra.datacapture.core.ui.control.Control
import com.belritra.datacapture.core.ui.control.TorchSwitchControl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ControlsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun torchButtonTogglesTheCameraTorchAndFollowsItsChanges() {
        // Records each state the image provider is asked to draw, so the test can check which
        // changes reached the button.
        val shown = mutableListOf<TorchState>()
        val button = TorchButton(context, object : TorchButton.TorchImageProvider {
            override fun imageForState(torchState: TorchState, pressed: Boolean): Bitmap {
                shown += torchState
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            }
        })
        val camera = Camera()
        button.setCamera(camera)
        button.performClick()
        assertEquals(TorchState.ON, camera.desiredTorchState)
        button.performClick()
        assertEquals(TorchState.OFF, camera.desiredTorchState)
        // The state is set on the camera rather than by a click. The next click, starting from
        // AUTO, leaves it at AUTO.
        camera.desiredTorchState = TorchState.AUTO
        button.performClick()
        assertEquals(TorchState.AUTO, camera.desiredTorchState)

        // After switching cameras, the old camera's changes must not be drawn. The draws are OFF
        // at attach, ON and OFF from the two clicks, and AUTO from the set. The AUTO click adds
        // nothing, and the new camera gives OFF. The later ON on the old camera never appears.
        button.setCamera(Camera())
        camera.desiredTorchState = TorchState.ON
        assertEquals(listOf(TorchState.OFF, TorchState.ON, TorchState.OFF, TorchState.AUTO, TorchState.OFF), shown)
    }

    @Test
    fun controlLayoutLaysOutTorchSwitchesAndWiresThemToTheCamera() {
        val layout = ControlLayout(context)
        val camera = Camera()
        layout.setFrameSource(camera)
        val torch = TorchSwitchControl(context)
        val other = object : Control {}
        layout.addControl(torch)
        layout.addControl(other)

        assertEquals(listOf(torch, other), layout.getControls())
        // Both controls are listed, but only the torch switch gets a child view; the plain Control
        // adds none.
        assertEquals(1, layout.childCount)
        assertSame(torch.view, layout.getChildAt(0))
        // The torch view is 40 dp wide, converted to pixels for the test display's density.
        assertEquals(40.pxFromDp(), torch.view.layoutParams.width)
        torch.view.performClick()
        assertEquals(TorchState.ON, camera.desiredTorchState)

        // A frame source that is not a Camera leaves the torch view with no camera.
        layout.setFrameSource(object : FrameSource {})
        assertNull(torch.view.getCamera())
        layout.clearControls()
        assertEquals(0, layout.childCount)
        assertEquals(0, layout.getControls().size)
    }
}
