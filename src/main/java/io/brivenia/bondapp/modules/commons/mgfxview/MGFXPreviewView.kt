/*
 * Animates a 13-by-13 dot grid whose content comes from the native mgfx library. While the view is
 * attached to a window, a self-reposting runnable on the main looper invalidates it roughly every
 * 16 ms. Each onDraw asks native code to advance by the elapsed time and fill frameData. It then
 * reads each entry through MGFXEncoding and draws it as a white dot whose opacity follows the
 * entry's value. The public setters and handleButton forward channel labels, channel selection and
 * button presses to the same native state.
 */
package io.brivenia.bondapp.modules.commons.mgfxview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View

class MGFXPreviewView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * This handler is bound to the main looper, so renderRunnable and its invalidate calls run on
     * the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var lastFrameTimestamp: Long = 0
    private val frameDataSize: Int
    private val frameData: ByteArray
    /**
     * Dot size and gap are multiplied by this value in init; at density 2 the scale is 4.4, giving
     * 8.8 px dots and 4.4 px gaps.
     */
    private val scale: Float = 2.2f * resources.displayMetrics.density
    private var spacing = 1.0f
    private var pointSize = 2.0f
    private val gridSize = 13
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    companion object {
        private const val TARGET_FPS = 60
        // Integer division gives 16 ms between requested frames.
        private const val FRAME_DELAY_MS = 1000L / TARGET_FPS

        const val MGFX_BUTTON_RIGHT = 0x01
        const val MGFX_BUTTON_LEFT = 0x02

        // Runs when the class is initialised, before any instance's init block calls a native
        // function.
        init {
            System.loadLibrary("mgfx")
        }
    }

    private external fun nativeHandleButton(button: Int, isPressed: Boolean): Int
    private external fun nativeInit()
    private external fun nativeGetFrame(frameData: ByteArray, dt: Float)
    private external fun nativeSetChannelSelected(channel: Int)
    private external fun nativeGetFrameWidth(): Int
    private external fun nativeGetFrameHeight(): Int
    private external fun nativeGetBitsPerPixel(): Int
    private external fun nativeSetChannelLabel(channel: Int, label: String)

    init {
        // Called before the frame width, height and bit-depth queries below.
        nativeInit()
        spacing *= scale
        pointSize *= scale
        // Bytes for the packed frame, plus one spare byte for a trailing partial byte. For
        // example, 13 by 13 at 2 bits is 338 bits, which is 42 whole bytes, so 43 are allocated.
        val dataSize = nativeGetFrameWidth() * nativeGetFrameHeight() * nativeGetBitsPerPixel() / 8 + 1
        frameDataSize = dataSize
        frameData = ByteArray(frameDataSize)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startRendering()
    }

    override fun onDetachedFromWindow() {
        stopRendering()
        super.onDetachedFromWindow()
    }

    private val renderRunnable = object : Runnable {
        override fun run() {
            invalidate()
            // Reposting from inside run keeps the loop going until stopRendering removes the
            // callback.
            handler.postDelayed(this, FRAME_DELAY_MS)
        }
    }

    private fun startRendering() {
        // Resets the timestamp so the first delta after attaching is measured from now, not from
        // before an earlier detach.
        lastFrameTimestamp = System.currentTimeMillis()
        handler.post(renderRunnable)
    }

    private fun stopRendering() {
        handler.removeCallbacks(renderRunnable)
    }

    fun setChannelLabel(channel: Int, label: String) {
        nativeSetChannelLabel(channel, label)
    }

    fun setChannelSelected(channel: Int) {
        nativeSetChannelSelected(channel)
    }

    fun handleButton(button: Int, isPressed: Boolean): Int {
        return nativeHandleButton(button, isPressed)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val now = System.currentTimeMillis()
        // The 1/60 s fallback applies only while no timestamp has been set. Otherwise the delta is
        // wall-clock seconds; a frame drawn 20 ms after the last one gets 0.02.
        val deltaTime = if (lastFrameTimestamp == 0L) {
            1f / TARGET_FPS
        } else {
            (now - lastFrameTimestamp) / 1000f
        }
        lastFrameTimestamp = now

        // Get frame data from native code
        nativeGetFrame(frameData, deltaTime)

        // Create encoding for reading frame data
        val bitsPerPixel = nativeGetBitsPerPixel()
        // Largest value an entry can hold. At 2 bits it is 3, so an entry of 2 draws with alpha
        // 2/3 × 255 = 170.
        val maxValue = (1 shl bitsPerPixel) - 1
        val encoding = MGFXEncoding(
            bitsPerPixel = bitsPerPixel,
            buffer = frameData,
            bufferSize = gridSize * gridSize
        )

        // Calculate the grid dimensions and position
        val gridWidth = gridSize * (pointSize + spacing) - spacing
        // startX and startY centre a square of gridWidth, which spans 13 dots and 12 gaps. With
        // 8.8 px dots and 4.4 px gaps, that is 13 × 13.2 − 4.4 = 167.2 px.
        val startX = (width - gridWidth) / 2f
        val startY = (height - gridWidth) / 2f

        // Draw each pixel
        for (y in 0 until gridSize) {
            for (x in 0 until gridSize) {
                // Row-major index into the encoded frame, so row y begins at entry 13 × y.
                val index = y * gridSize + x
                val bit = encoding.getBitAt(index)

                val xPos = startX + x * (pointSize + spacing)
                val yPos = startY + y * (pointSize + spacing)

                // Each entry, scaled to 0-255, becomes the alpha of a white dot: 0 is fully
                // transparent and the largest entry value fully opaque.
                paint.color = Color.argb(
                    ((bit and maxValue) / maxValue.toFloat() * 255).toInt(),
                    255, 255, 255
                )

                // Each circle is centred in its pointSize cell, with a radius of half the cell.
                canvas.drawCircle(
                    xPos + pointSize / 2,
                    yPos + pointSize / 2,
                    pointSize / 2,
                    paint
                )
            }
        }
    }
}
