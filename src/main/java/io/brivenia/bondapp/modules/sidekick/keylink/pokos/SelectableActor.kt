/*
 * Pairs a BondActor with a flag saying whether it is already linked.
 */
package io.brivenia.bondapp.modules.sidekick.keylink.pokos

import brivenia.io.bondcommons.dataclasses.BondActor

class SelectableActor(val actor: BondActor, val isAlreadyLinked: Boolean)
