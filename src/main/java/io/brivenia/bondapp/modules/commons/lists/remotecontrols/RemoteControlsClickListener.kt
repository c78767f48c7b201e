/*
 * Declares the callbacks a remote-control list reports: button taps, slider moves, momentary press
 * start and stop, shade, colour, range and state-chip changes. Every method has an empty default
 * body, so an implementer overrides only the events it handles. The adapter passes one listener
 * instance to every view holder it creates.
 */
package io.brivenia.bondapp.modules.commons.lists.remotecontrols

import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteColorPicker
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteMomentaryButton
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteRangeSlider
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteShadeSlider
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteSlider
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteState
import io.brivenia.bondapp.shared.pokos.HSV

interface RemoteControlsClickListener {

    fun onButtonTapped(remoteButton: RemoteButton) {

    }

    fun onSliderMoved(remoteSlider: RemoteSlider, value: Int) {

    }

    /**
     * Start and stop are separate callbacks, so a press is reported as a pair around the hold.
     */
    fun onMomentaryButtonStartTapped(remoteMomentaryButton: RemoteMomentaryButton) {

    }

    fun onMomentaryButtonStopTapped(remoteMomentaryButton: RemoteMomentaryButton) {

    }

    fun onShadeSliderMoved(remoteShadeSlider: RemoteShadeSlider, value: Int) {

    }

    fun onColorPickerChanged(remoteColorPicker: RemoteColorPicker, hsv: HSV) {

    }

    /**
     * Receives a list of values rather than one Int, unlike the single-value slider callbacks.
     */
    fun onRangeSliderMoved(remoteRangeSlider: RemoteRangeSlider, values: List<Int>) {

    }

    fun onStateChipButtonTapped(remoteState: RemoteState) {

    }


}
