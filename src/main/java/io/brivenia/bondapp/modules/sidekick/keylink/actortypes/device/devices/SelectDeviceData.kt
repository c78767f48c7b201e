/*
 * Holds a device's shadow and whether that device is already linked.
 */
package io.brivenia.bondapp.modules.sidekick.keylink.actortypes.device.devices

import brivenia.io.bondcommons.dataclasses.DeviceShadow

class SelectDeviceData(val deviceShadow: DeviceShadow, val isAlreadyLinked: Boolean) {}
