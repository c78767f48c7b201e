/*
 * Draws a text payload as a square black-and-white QR bitmap using ZXing, and returns null after
 * logging if anything throws.
 */
package io.brivenia.bondapp.shared.helpers

import android.graphics.Bitmap
import android.graphics.Color

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import brivenia.io.bondcommons.BondLogger

object QrCodeGenerator {

    /**
     * Returns a Bitmap representation of a QR code containing [payload], or null on failure.
     * [sizePx] is the width/height in pixels.
     */
    fun generate(payload: String, sizePx: Int): Bitmap? {
        return try {
            // Level H is ZXing's strongest error correction and can recover roughly 30% of damaged
            // modules. MARGIN 0 drops the quiet zone, so any white border must come from the
            // layout.
            val hints = mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H,
                EncodeHintType.MARGIN to 0
            )
            // ZXing scales the code to the requested size but never below the code's natural
            // module count. If sizePx is smaller than that, the matrix, and so the bitmap, is
            // larger than asked.
            val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
            val pixels = IntArray(matrix.width * matrix.height)
            for (y in 0 until matrix.height) {
                for (x in 0 until matrix.width) {
                    // Pixels are stored row by row: in a 100-wide matrix, cell x=3, y=2 lands at
                    // index 203.
                    pixels[y * matrix.width + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
                }
            }
            // RGB_565 has no alpha channel, which is enough for a two-colour image.
            Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.RGB_565)
        } catch (t: Throwable) {
            BondLogger.logError("QrCodeGenerator: failed to generate QR", t)
            null
        }
    }
}
