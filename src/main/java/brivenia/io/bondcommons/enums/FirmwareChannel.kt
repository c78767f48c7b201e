/*
 * Maps each firmware channel to a branch name and back; toTargetBranchName adds a target suffix
 * for every channel except TRUNK.
 */
package brivenia.io.bondcommons.enums

import brivenia.io.bondcommons.BondLogger

enum class FirmwareChannel {
    STABLE {
        override val branchName: String
            get() = "master"
    },
    BETA {
        override val branchName: String
            get() = "beta"
    },
    ALPHA {
        override val branchName: String
            get() = "alpha"
    },
    TRUNK {
        override val branchName: String
            get() = "trunk"
    };

    abstract val branchName: String

    fun toTargetBranchName(target: String): String {
        // STABLE with target "x" gives "master-x"; TRUNK ignores the target and gives "trunk".
        val branchName = when(this) {
            TRUNK -> this.branchName
            else -> "${this.branchName}-$target"
        }
        BondLogger.logDebug("toTargetBranchName: $branchName")
        return branchName
    }

    companion object {
        /**
         * Matches bare names only, so "beta-x" returns null.
         */
        fun fromBranchName(branch: String): FirmwareChannel? = entries.associateBy(FirmwareChannel::branchName)[branch]
    }
}
