/*
 * Compares schedules and turns a schedule's owner into a BondActor. isSameAs treats schedules as
 * the same when owner and id match. isContentSameAs compares only action, argument, time, repeat
 * and enabled state, so one schedule can match by identity while its content has changed.
 */
package io.brivenia.bondapp.shared.extensions

import brivenia.io.bondcommons.dataclasses.ActorID
import brivenia.io.bondcommons.dataclasses.BondActor
import brivenia.io.bondcommons.dataclasses.BondSchedule

fun BondSchedule.isSameAs(other: BondSchedule): Boolean =
    this.owner == other.owner && this.id == other.id

fun BondSchedule.isContentSameAs(other: BondSchedule): Boolean =
    this.action == other.action &&
            this.argument == other.argument &&
            this.time == other.time &&
            this.repeat == other.repeat &&
            this.isEnabled == other.isEnabled

/**
 * The result is a base BondActor holding only a type and an ID, with no shadow. Its name is null
 * unless it is the "-1" channel placeholder, and getIconImage gives it generic device icons.
 */
val BondSchedule.Owner.bondActor: BondActor
    get() = when (this) {
        is BondSchedule.Owner.Device -> {
            BondActor(
                BondActor.Type.DEVICE,
                ActorID.Device(this.deviceID, this.bondID)
            )
        }

        is BondSchedule.Owner.Group -> {
            BondActor(
                BondActor.Type.GROUP,
                ActorID.Group(this.groupID, this.bondIDs)
            )
        }

        is BondSchedule.Owner.Scene -> {
            BondActor(
                BondActor.Type.SCENE,
                ActorID.Scene(this.sceneID, this.bondIDs)
            )
        }

        is BondSchedule.Owner.Channel -> {
            BondActor(
                BondActor.Type.CHANNEL,
                ActorID.Channel(this.channelNumber, this.sidekickID)
            )
        }
    }
