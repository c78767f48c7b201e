package io.brivenia.bondapp.modules.adddevice.addfirefly.configuredeviceports

import androidx.annotation.StringRes
import io.brivenia.bondapp.R
import io.brivenia.bondapp.shared.enums.Screens
import brivenia.io.bondcommons.dataclasses.Port
import brivenia.io.bondcommons.enums.BondType

/**
 * Selects which variant of the "configure device ports" screen is presented:
 * - [AURA] : pick which slot is AURA.
 * - [PIXEL]: pick which slot is PIXEL.
 */
enum class ConfigureDevicePortsMode {
    AURA,
    PIXEL;

    @get:StringRes
    val titleRes: Int
        get() = when (this) {
            AURA -> R.string.firefly_configure_ports_title
            PIXEL -> R.string.firefly_pixel_identify_title
        }

    @get:StringRes
    val subtitleRes: Int?
        get() = when (this) {
            // AURA has no subtitle, so bindMode leaves the subtitle view untouched.
            AURA -> null
            PIXEL -> R.string.firefly_pixel_identify_subtitle
        }

    /**
     * Only AURA shows the diagram view.
     */
    val hasDiagram: Boolean
        get() = this == AURA

    val screen: Screens
        get() = when (this) {
            AURA -> Screens.FIREFLY_AURA_CONFIGURE_DEVICE_PORTS
            PIXEL -> Screens.FIREFLY_PIXEL_CONFIGURE_PORTS
        }

    /** Returns the port's firmware selection id for the active mode. */
    fun firmwareSelectionId(port: Port): String? = when (this) {
        // Each mode reads its own port field: AURA reads auraMode, PIXEL reads pixelProtocol.
        AURA -> port.auraMode
        PIXEL -> port.pixelProtocol
    }

    /** Port-class label for the active mode. */
    val expectedPortClass: String
        get() = when (this) {
            AURA -> PORT_CLASS_AURA
            PIXEL -> PORT_CLASS_PIXEL
        }

    companion object {
        private const val PORT_CLASS_AURA = "AURA"
        private const val PORT_CLASS_PIXEL = "PIXEL"

        /**
         * Only FIREFLY_PIXEL serials give PIXEL. Every other bond type, including ones fromSerial
         * cannot identify, falls back to AURA.
         */
        fun from(bondID: String): ConfigureDevicePortsMode {
            return when (BondType.fromSerial(bondID)) {
                BondType.FIREFLY_PIXEL -> PIXEL
                else -> AURA
            }
        }
    }

    /** Content of one selectable card; [diagramRes] is the illustration shown when it is picked. */
    data class CardSpec(
        val id: String,
        val title: String,
        val subtitle: String?,
        val diagramRes: Int?
    )
}
