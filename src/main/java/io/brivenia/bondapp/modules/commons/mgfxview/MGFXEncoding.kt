/*
 * Pairs a packed frame buffer with its bits per pixel so callers can read one pixel's value by
 * index through the native mgfx library, which MGFXPreviewView's companion loads.
 */
package io.brivenia.bondapp.modules.commons.mgfxview

class MGFXEncoding(
    private val bitsPerPixel: Int,
    private val buffer: ByteArray,
    private val bufferSize: Int
) {

    fun getBitAt(index: Int): Int {
        // bitsPerPixel is passed as the native encoding type; the constants below use the same
        // values, 1, 2, 4 or 8 bits per entry.
        return nativeEncodingGetBit(buffer, bitsPerPixel, bufferSize, index)
    }

    private external fun nativeEncodingGetBit(
        buffer: ByteArray,
        encodingType: Int,
        bufferSize: Int,
        index: Int
    ): Int

    external fun getBit(index: Int): Int

    companion object {
        const val MGFX_ENCODING_TYPE_BIT = 1
        const val MGFX_ENCODING_TYPE_2_BITS = 2
        const val MGFX_ENCODING_TYPE_NIBBLE = 4
        const val MGFX_ENCODING_TYPE_BYTE = 8
    }
}
