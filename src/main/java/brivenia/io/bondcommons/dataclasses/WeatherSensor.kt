/*
 * Wraps a SidekickShadow to expose weather-sensor settings and readings, re-parsing its properties
 * and state JSON on each access and falling back to false or null when parsing fails. Each
 * threshold type maps to an event key through the shadow's eventMap, and that key selects a list
 * from eventLinks. The wind, rain and sunlight lists are resolved once, at construction. Link
 * lists can also be enriched: each link's actor is replaced with a device or group actor built
 * from the shadow's bond shadows, and links whose actor cannot be resolved are dropped.
 */
package brivenia.io.bondcommons.dataclasses

import kotlin.math.max
import kotlin.math.min

import brivenia.io.bondcommons.enums.ThresholdType
import brivenia.io.bondcommons.helpers.UnitHelper

class WeatherSensor(val sidekickShadow: SidekickShadow) {

    val maxWindThresholdMPH = 60
    val minWindThresholdMPH = 15

    val maxSunlightThreshold = 8
    val minSunlightThreshold = 1

    /**
     * Must be declared before the three link lists below, because getEventLinksForThresholdType
     * reads it while they initialize.
     */
    val eventLinks = sidekickShadow.eventLinks
    val windLinks = getEventLinksForThresholdType(ThresholdType.WIND)
    val rainLinks = getEventLinksForThresholdType(ThresholdType.RAIN)
    val sunLinks = getEventLinksForThresholdType(ThresholdType.SUNLIGHT)

    val name get() = sidekickShadow.name
    /**
     * Parses the JSON again on every read, so each derived getter below repeats the parse; null
     * when properties are absent or any field fails to parse.
     */
    val properties get() = sidekickShadow.properties?.let { WeatherSensorProperties.fromJson(it) }
    val state get() = sidekickShadow.state?.let { WeatherSensorState.fromJson(it) }

    val isWindEnabled get() = properties?.featureWind ?: false
    val isRainEnabled get() = properties?.featureRain ?: false
    val isSunEnabled get() = properties?.featureSun ?: false
    val isWindPushEnabled get() = properties?.featureWindPush ?: false

    val windThreshold get() = properties?.windThreshold
    val windThresholdMPH get() = windThreshold?.toInt()?.let { UnitHelper.dmsToMPH(it) }
    val sunThreshold get() = properties?.sunThreshold

    val isWindIgnore get() = properties?.windIgnore
    val windIgnoreExpiration get() = properties?.windIgnoreExpiration

    val windSpeed get() = state?.windSpeed
    val rain get() = state?.rain
    val isRaining get() = state?.isRaining
    val sunLevel get() = state?.sunLevel

    val windSpeedMPH get() = windSpeed?.let { UnitHelper.dmsToMPH(it) }

    /**
     * Clamps the threshold to minWindThresholdMPH..maxWindThresholdMPH and uses the minimum when
     * no threshold is set: 80 gives 60, 5 gives 15, and null gives 15.
     */
    val safeWindThresholdMPH get() = max(minWindThresholdMPH, min(maxWindThresholdMPH, windThresholdMPH ?: minWindThresholdMPH))
    val safeSunThreshold get() = max(minSunlightThreshold, min(maxSunlightThreshold, sunThreshold ?: minSunlightThreshold))

    val isOnline get() = sidekickShadow.isOnline
    val status get() = state?.status

    // The event map's key is found at the same position as the matching event value
    fun getKeyForThresholdType(thresholdType: ThresholdType): Int? {
        // Finds the first value equal to the type's event and returns the key at the same
        // position, relying on keys and values iterating in the same order; null when no value
        // matches or eventMap is null.
        return sidekickShadow.eventMap?.values?.indexOf(thresholdType.event)?.takeIf { it >= 0 }?.let {
            sidekickShadow.eventMap?.keys?.elementAt(it)
        }
    }

    fun getEventLinksForThresholdType(thresholdType: ThresholdType): List<SidekickEventLink>? {
        return sidekickShadow.eventMap?.values?.indexOf(thresholdType.event)?.takeIf { it >= 0 }?.let {
            sidekickShadow.eventMap?.keys?.elementAt(it)?.let { key ->
                eventLinks[key]
            }
        }
    }

    fun getEventLinksForThresholdTypeWithShadows(thresholdType: ThresholdType): List<SidekickEventLink> {
        return getEventLinksForThresholdType(thresholdType)?.let {
            getEventLinksWithActorShadows(it)
        } ?: emptyList()
    }

    fun isFeatureEnabled(thresholdType: ThresholdType): Boolean {
        return when(thresholdType) {
            ThresholdType.WIND -> isWindEnabled
            ThresholdType.RAIN -> isRainEnabled
            ThresholdType.SUNLIGHT -> isSunEnabled
        }
    }

    private fun getActorWithShadow(actor: BondActor) = when (actor.type) {
        // Resolves to the first device whose unique ID matches, taken from the first bond shadow
        // whose ID is in actor.bondIDs; null if either search finds nothing.
        BondActor.Type.DEVICE -> {
            sidekickShadow.bondShadows.firstOrNull {
                actor.bondIDs.contains(it.bondID)
            }?.let { shadow ->
                shadow.devices.values.firstOrNull {
                    it.uniqueDeviceID.description == actor.actorID.uniqueID
                }?.let {
                    DeviceBondActor(it)
                }
            }
        }
        // Always built, even when no bond shadow matches and the shadows list is empty.
        BondActor.Type.GROUP -> {
            GroupBondActor(
                GroupShadow(
                    id = actor.actorID.id,
                    shadows = sidekickShadow.bondShadows.filter {
                        actor.bondIDs.contains(it.bondID)
                    }
                )
            )
        }
        else -> null
    }

    /**
     * Mutates each kept link's actor in place and omits links whose actor resolves to null, so the
     * result can be shorter than the input.
     */
    private fun getEventLinksWithActorShadows(links: List<SidekickEventLink>): List<SidekickEventLink> {
        val updatedLinks = mutableListOf<SidekickEventLink>()
        links.forEach { link ->
            getActorWithShadow(link.actor)?.let {
                link.actor = it
                updatedLinks += link
            }
        }
        return updatedLinks
    }
}
