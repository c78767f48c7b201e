/*
 * Describes each kind of device the add-device flow can handle, and derives what the flow needs
 * from it: a display name resource, an analytics label, bridge checks and setup visuals. An entry
 * is obtained either from its stored string through from or from a device serial through
 * fromBondID. The setup screens then read the per-type properties of that entry.
 */
package io.brivenia.bondapp.shared.enums

import io.brivenia.bondapp.R
import brivenia.io.bondcommons.enums.BondType

/**
 * value is the key that from matches case-sensitively. It differs from analyticsName: SBB is "sbb"
 * here but "Smart by Bond" in analytics.
 */
enum class AddDeviceType(val value: String) {
    BRIDGE("bridge"),
    BRIDGE_PRO("bridge_pro"),
    SBB("sbb"),
    REMOTE("remote"),
    SIDEKICK("sidekick"),
    TRANSFORMER("transformer");

    val nameResource: Int
        get() {
            return when (this) {
                AddDeviceType.BRIDGE -> {
                    R.string.bond_bridge
                }
                AddDeviceType.BRIDGE_PRO -> {
                    R.string.bond_bridge_pro
                }
                AddDeviceType.SBB -> {
                    R.string.smart_by_bond
                }
                AddDeviceType.REMOTE -> {
                    R.string.remote_control
                }
                AddDeviceType.SIDEKICK -> {
                    R.string.sidekick
                }
                AddDeviceType.TRANSFORMER -> {
                    R.string.transformer
                }
            }
        }

    val analyticsName: String
        get() {
            return when (this) {
                AddDeviceType.BRIDGE -> {
                    "Bond Bridge"
                }
                AddDeviceType.BRIDGE_PRO -> {
                    "Bond Bridge Pro"
                }
                AddDeviceType.SBB -> {
                    "Smart by Bond"
                }
                AddDeviceType.REMOTE -> {
                    "Remote Control"
                }
                AddDeviceType.SIDEKICK -> {
                    "Sidekick"
                }
                AddDeviceType.TRANSFORMER -> {
                    "Transformer"
                }
            }
        }

    val isBridge: Boolean
        get() {
            return when (this) {
                AddDeviceType.BRIDGE, BRIDGE_PRO -> {
                    true
                }
                AddDeviceType.SBB, AddDeviceType.REMOTE, AddDeviceType.SIDEKICK, AddDeviceType.TRANSFORMER -> {
                    false
                }
            }
        }

    /**
     * Adds TRANSFORMER to the two types that isBridge accepts.
     */
    val isBridgeOrTransformer: Boolean
        get() {
            return when (this) {
                BRIDGE, BRIDGE_PRO, TRANSFORMER -> true
                SBB, REMOTE, SIDEKICK -> false
            }
        }

    /**
     * Only BRIDGE_PRO has its own hint illustration. Every other type, SBB and REMOTE included,
     * shows the standard bridge one.
     */
    val setupHintImage: Int
        get() = when (this) {
            BRIDGE_PRO -> R.drawable.illus_bbp
            else -> R.drawable.illus_bb
        }

    /**
     * Gives the path of a Lottie asset for the setup animation. SBB, REMOTE and SIDEKICK get null,
     * so callers must handle a missing animation.
     */
    val setupLottieAnimation: String?
        get() = when (this) {
            BRIDGE -> "lottie/bond_vector.json"
            BRIDGE_PRO -> "lottie/bbp_vector.json"
            TRANSFORMER -> "lottie/transformer_vector.json"
            else -> null
        }

    /**
     * Types without their own setup art fall back to the plain bridge banner, and setupTitleRes
     * below does the same for titles.
     */
    val setupBannerImage: Int
        get() = when (this) {
            BRIDGE -> R.drawable.banner_bridge
            BRIDGE_PRO -> R.drawable.banner_bridge_pro
            TRANSFORMER -> R.drawable.banner_transformer
            else -> R.drawable.banner_bridge
        }

    val setupTitleRes: Int
        get() = when (this) {
            BRIDGE -> R.string.setup_your_new_bond_bridge
            BRIDGE_PRO -> R.string.setup_your_new_bond_bridge_pro
            TRANSFORMER -> R.string.setup_your_new_transformer
            else -> R.string.setup_your_new_bond_bridge
        }

    /**
     * Only TRANSFORMER gets a distinct start message.
     */
    val setupMessageRes: Int
        get() = when (this) {
            TRANSFORMER -> R.string.setup_new_transformer_start_message
            else -> R.string.setup_new_bond_start_message
        }

    companion object {
        /**
         * Builds a value-to-entry map on every call and looks up the exact string.
         * from("bridge_pro") gives BRIDGE_PRO, while an unknown or differently cased string such
         * as "Bridge" gives null.
         */
        fun from(value: String): AddDeviceType? {
            return values().associateBy(AddDeviceType::value)[value]
        }

        /**
         * Returns null when BondType.fromSerial cannot classify the serial, and also for Pico,
         * weather sensor and dongle types. Several hardware types collapse into one entry: both
         * bridge variants map to BRIDGE, MATE joins SIDEKICK, and all SBB and Firefly kinds map to
         * SBB.
         */
        fun fromBondID(bondID: String): AddDeviceType? {
            val bondType = BondType.fromSerial(bondID) ?: return null

            // The when has no else branch, so a new BondType will not compile until it is mapped
            // here.
            return when (bondType) {
                BondType.LUTRON_PICO, BondType.WEATHER_SENSOR, BondType.DONGLE -> null
                BondType.BRIDGE_SNOWBIRD, BondType.BRIDGE_ZERMATT -> BRIDGE
                BondType.BRIDGE_PRO -> BRIDGE_PRO
                BondType.TRANSFORMER -> TRANSFORMER
                BondType.SIDEKICK, BondType.MATE -> SIDEKICK
                BondType.SBB_LIGHTS, BondType.SBB_CEILING_FAN, BondType.SBB_HEATER,
                BondType.SBB_PLUG, BondType.FIREFLY_AURA, BondType.FIREFLY_PIXEL -> SBB
            }
        }
    }
}
