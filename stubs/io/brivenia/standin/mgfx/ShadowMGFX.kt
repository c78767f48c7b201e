// Stands in for libmgfx, the Mate display's native renderer (System.loadLibrary("mgfx") and the external funs of
// io.brivenia.bondapp.modules.commons.mgfxview.MGFXPreviewView and MGFXEncoding), which the sources do not hold and a JVM
// can't load. A renderer is not rebuilt: Robolectric shadows of those native calls let the app's code run, the preview
// keeping a blank 13 x 13 one-byte-per-dot frame. Every run under the host uses them (src/test/resources/robolectric.properties).
package io.brivenia.standin.mgfx

import io.brivenia.bondapp.modules.commons.mgfxview.MGFXEncoding
import io.brivenia.bondapp.modules.commons.mgfxview.MGFXPreviewView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowView

@Implements(MGFXPreviewView::class)
class ShadowMGFXPreviewView : ShadowView() {
    companion object {
        @JvmStatic @Implementation fun __staticInitializer__() {} // instead of loading libmgfx
    }

    @Implementation fun nativeInit() {}
    @Implementation fun nativeGetFrameWidth() = 13
    @Implementation fun nativeGetFrameHeight() = 13
    @Implementation fun nativeGetBitsPerPixel() = 8
    @Implementation fun nativeGetFrame(frameData: ByteArray, dt: Float) {}
    @Implementation fun nativeSetChannelSelected(channel: Int) {}
    @Implementation fun nativeSetChannelLabel(channel: Int, label: String) {}
    @Implementation fun nativeHandleButton(button: Int, isPressed: Boolean) = 0
}

@Implements(MGFXEncoding::class)
class ShadowMGFXEncoding {
    @Implementation fun nativeEncodingGetBit(buffer: ByteArray, encodingType: Int, bufferSize: Int, index: Int) = 0
    @Implementation fun getBit(index: Int) = 0
}
