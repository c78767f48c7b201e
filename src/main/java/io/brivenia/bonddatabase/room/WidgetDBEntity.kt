/*
 * Holds a widget id together with its configuration serialized as JSON text.
 */
package io.brivenia.bonddatabase.room

import brivenia.io.bondcommons.dataclasses.WidgetConfiguration

data class WidgetDBEntity(
    var widgetID: Int,
    var widgetConfigurationJson: String?,
) {
    companion object {
        /**
         * Copies the id from the configuration and stores the configuration's own JSON
         * serialization.
         */
        fun fromWidgetConfiguration(widgetConfiguration: WidgetConfiguration): WidgetDBEntity {
            return WidgetDBEntity(
                widgetID = widgetConfiguration.widgetID,
                widgetConfigurationJson = widgetConfiguration.toJsonString(),
            )
        }
    }
}
