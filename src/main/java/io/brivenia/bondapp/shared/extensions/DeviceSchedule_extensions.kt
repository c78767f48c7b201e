package io.brivenia.bondapp.shared.extensions

import brivenia.io.bondcommons.dataclasses.BondSchedule

/**
 * Identity check only, by owner and id. Content is ignored.
 */
fun BondSchedule.isSameAs(other: BondSchedule) =
	owner == other.owner && id == other.id

/**
 * Content check that ignores owner and id.
 */
fun BondSchedule.isContentSameAs(other: BondSchedule) =
	action == other.action && argument == other.argument && time == other.time && repeat == other.repeat
