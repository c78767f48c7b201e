/*
 * Builds the integration cells shown to the user by merging integrations derived from local bonds
 * with integrations fetched from the backend. Local cells come from bonds and their assets
 * profiles, put featured technologies first, and are labeled with enabled-device counts. Cloud
 * cells carry a state label instead. A shared cache holds a local list computed without assets
 * profiles.
 */
package io.brivenia.bondapp.shared.helpers

import android.content.Context
import io.brivenia.bondapp.R
import io.brivenia.bondapp.shared.extensions.fromTechnology
import io.brivenia.bondapp.shared.extensions.image
import io.brivenia.bondapp.shared.extensions.getStateLabel
import io.brivenia.bondapp.shared.pokos.ImageSource
import io.brivenia.bondcommons.helpers.FitType
import io.reactivex.Single
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile
import brivenia.io.bondcommons.dataclasses.UserIntegration
import brivenia.io.bondsdk.BondSDK

object IntegrationsHelper {

    /**
     * Shared mutable cache written only by getCachedTechnologyIntegrations; an empty list is
     * treated as a miss.
     */
    var cachedTechnologyIntegrations: List<UserIntegrationCellData>? = null

    fun getCachedTechnologyIntegrations(appContext: Context): Single<List<UserIntegrationCellData>> {
        // A non-empty cache is returned at once; otherwise bonds are read without syncing and the
        // result is stored.
        return cachedTechnologyIntegrations?.takeIf { it.isNotEmpty() }?.let {
            Single.just(it)
        } ?: BondHelper.getAllBonds(false, BondHelper.SyncType.DONT_SYNC).map { bonds ->
            getAvailableTechnologiesIntegrations(bonds, emptyList(), appContext).also {
                cachedTechnologyIntegrations = it
            }
        }.toSingle()
    }

    fun getIntegrations(appContext: Context): Single<List<UserIntegrationCellData>> {
        // Local and then cloud integrations are fetched in sequence, so the emitted list keeps
        // that order. An error in either step fails the whole Single.
        return getLocalIntegrations(appContext).flatMap { localIntegrations ->
            getCloudIntegrations(appContext).map { cloudIntegrations ->
                localIntegrations + cloudIntegrations
            }
        }
    }

    fun getCloudIntegrations(context: Context): Single<List<UserIntegrationCellData>> {
        return BondSDK.backend.fetchUserIntegrations().map { integrations ->
            integrations.map { integration ->
                UserIntegrationCellData(
                    userIntegration = integration,
                    isLocalIntegration = false,
                    imageSource = ImageSource.DrawableResource(integration.image, 24, 24),
                    info = integration.getStateLabel(context)
                )
            }
        }
    }

    private fun getLocalIntegrations(context: Context): Single<List<UserIntegrationCellData>> {
        return BondHelper.getAllBonds(false, BondHelper.SyncType.DONT_SYNC).flatMapSingle { bonds ->
            AssetsProfileHelper.getAssetsProfiles(bonds).map { assetsProfiles ->
                getAvailableTechnologiesIntegrations(bonds, assetsProfiles, context)
            }
        }
    }

    private fun getAvailableTechnologiesIntegrations(
        bonds: List<BondShadow>, assetsProfiles: List<DeviceAssetsProfile>, appContext: Context
    ) = run {
        // Profiles without featured technologies are skipped, and duplicates across profiles
        // collapse by id, keeping the first.
        val featuredTechnologies = assetsProfiles.mapNotNull { it.featuredTechnologies }.flatten()
            .distinctBy { it.id }
        PortalHelper.getSupportedDeviceTransmitters(null, bonds, featuredTechnologies)
    }.run {
        // Featured technologies first, followed by the remaining ones that are not featured
        val featured = featuredTechnologies ?: emptyList()
        // Technologies whose trasmitterId matches a featured one are dropped here so none appears
        // twice.
        featured + allTechnologies.filter { allTechnology ->
            featured.none { technology ->
                technology.trasmitterId == allTechnology.trasmitterId
            }
        }
    }.mapNotNull { transmitter ->
        UserIntegration.fromTechnology(transmitter)?.let { userIntegration ->
            val filteredBonds = if (transmitter.hiddenInOthers) {
                // A transmitter marked hiddenInOthers counts only the bonds kept by filterBondBy;
                // every other transmitter counts all bonds.
                AssetsProfileHelper.filterBondBy(
                    integration = userIntegration,
                    bondShadows = bonds,
                    assetProfiles = assetsProfiles
                )
            } else {
                bonds
            }.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            // A bond counts as a device when it has any entry for the integration url, enabled or
            // not.
            val numberOfDevices = filteredBonds.count {
                it.technologiesIntegrations[userIntegration.url] != null
            }
            val numberOfEnabledDevices = filteredBonds.count { bond ->
                bond.technologiesIntegrations[userIntegration.url]?.enabled ?: false
            }
            // Example: with 0 enabled bonds the label is x_enabled with 0; with 2 enabled out of 5
            // bonds that have an entry, it is x_of_x_enabled with 2 and 5.
            val state =
                if (numberOfEnabledDevices == 0) appContext.getString(R.string.x_enabled, 0)
                else appContext.getString(
                    R.string.x_of_x_enabled, numberOfEnabledDevices, numberOfDevices
                )
            UserIntegrationCellData(
                userIntegration = userIntegration,
                isLocalIntegration = true,
                imageSource = ImageSource.Url(
                    transmitter.managedIconURL,
                    fit = FitType.FIT_CENTER,
                    imageWidthInDP = 24,
                    imageHeightInDp = 24
                ),
                info = state,
                isHiddenInOthers = transmitter.hiddenInOthers
            )
        }
    }

}
