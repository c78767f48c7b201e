/*
 * Loads Lottie animations from JSON files under the lottie/ asset folder and changes their layers
 * at runtime through value callbacks. setSidekickLinkingAnimation chooses, per sidekick type,
 * either the dynamic hold animation with a preselected button or a looping pairing animation at
 * half speed. setJsonAnimation builds the asset path that both paths use.
 */
package io.brivenia.bondapp.shared.extensions

import android.graphics.Color
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import brivenia.io.bondcommons.enums.BondBlueColor
import brivenia.io.bondcommons.enums.SidekickType

fun LottieAnimationView.setSidekickLinkingAnimation(sidekickType: SidekickType) = when (sidekickType) {
    SidekickType.SHADES -> setSidekickHoldAnimation(sidekickType.defaultPressedButton, sidekickType)
    SidekickType.KEYSTREAM -> setSidekickHoldAnimation(sidekickType.defaultPressedButton, sidekickType)
    SidekickType.WEATHER_SENSOR -> setAndPlayAnimation("pair_bws", 0.5f)
    SidekickType.MATE -> setAndPlayAnimation(BondBlueColor.BLACK.matePairAnimationName, 0.5f)
}

/**
 * Loads the hold animation, then gives every button callbacks so that only holdButton shows its
 * Holding layer at full opacity with a white outline, while the others are hidden and gray.
 */
fun LottieAnimationView.setSidekickHoldAnimation(holdButton: SidekickButton, mode: SidekickType) {
    setJsonAnimation("sidekick_hold_dynamic")
    SidekickButton.values().forEach { button ->
        val isHeld = button == holdButton

        addValueCallback(
            KeyPath(
                button.buttonName,
                "Holding"
            ),
            LottieProperty.TRANSFORM_OPACITY
        ) { if (isHeld) 100 else 0 }

        addValueCallback(
            KeyPath(
                button.buttonName,
                "${button.buttonName} Outlines",
                "Group 1",
                "Fill 1"
            ),
            LottieProperty.COLOR
        ) { if (isHeld) Color.WHITE else Color.parseColor("#C7C7CC") }

        // Hides the LED layer group of every sidekick type other than mode, keyed by each type's
        // string form. It runs inside the button loop, so the same callbacks are added once per
        // button.
        SidekickType.values().filter { it != mode }.forEach { type ->
            addValueCallback(
                KeyPath(
                    "LED Lights $type",
                ),
                LottieProperty.TRANSFORM_OPACITY
            ) { 0 }
        }

        // Buttons without an LED layer are skipped, and the held button keeps its default LED
        // look. Each other button gets its LED outline in mode's group recolored and its light
        // layer hidden.
        button.ledLightName?.let { ledLight ->
            if (isHeld) return@let
            addValueCallback(
                KeyPath(
                    "LED Lights $mode",
                    "${button.buttonName}LED Outlines",
                    "Group 1",
                    "Fill 1"
                ),
                LottieProperty.COLOR
            ) { Color.parseColor("#CACBD3") }
            addValueCallback(
                KeyPath(
                    "LED Lights $mode",
                    ledLight
                ),
                LottieProperty.TRANSFORM_OPACITY
            ) { 0 }
        }
    }
}

fun LottieAnimationView.setAndPlayAnimation(animationName: String, speed: Float = 1.0f) {
    setJsonAnimation(animationName)
    setSpeed(speed)
    // The animation loops until something else stops it.
    repeatCount = LottieDrawable.INFINITE
    playAnimation()
}

fun LottieAnimationView.setJsonAnimation(animationName: String) {
    setAnimation("lottie/$animationName.json")
}
