package brivenia.io.bondcommons.dataclasses

import kotlin.math.roundToInt

class BridgeSupportedFrequencies (frequencies: List<List<Int>>) {
    val irFrequency = 38

    // Each list of frequencies becomes a range from its lowest to its highest value
    val parsedFrequencies = frequencies
        .mapNotNull { it.minOrNull()?.let { min -> it.maxOrNull()?.let { max -> IntRange(min,max) } } }

    /**
     * Must stay below parsedFrequencies, since it runs during construction and reads that list. 38
     * becomes 0.038 here and rounds back to 38.
     */
    val supportsIR = supportsFrequency(irFrequency.toFloat()/1000)

    fun supportsFrequency(frequency: Float) : Boolean {
        // Supported frequencies are all whole numbers, so for the sake of comparison,
        // we round the input frequency
        val roundedFrequency = (frequency * 1000).roundToInt()

        if( parsedFrequencies.isEmpty() ) return false
        // True at the first range holding the value.
        return kotlin.run { parsedFrequencies.forEach { if(it.contains(roundedFrequency)) return@run true } ; false }
    }
}
