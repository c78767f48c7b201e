package brivenia.io.bondcommons.dataclasses

/**
 * Keeps the newest schedule per id, with an owner built from every distinct bondID in that group.
 */
fun List<BondSchedule>.mergedByIdKeepingLatest(
    ownerFor: (List<String>) -> BondSchedule.Owner
): List<BondSchedule> =
    this.groupBy {
        it.id
    }.mapNotNull {
        val owner =
            ownerFor(
                it.value.flatMap { x ->
                    x.owner?.bondIDs.orEmpty()
                }.distinct()
            )

        it.value.maxByOrNull { x ->
            x.modifiedTimestamp ?: 0L
        }?.copy(
            owner = owner
        )
    }
