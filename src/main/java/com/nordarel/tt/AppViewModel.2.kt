package com.nordarel.tt

import kotlinx.coroutines.Job

/**
 * Joins in list order and returns only after every job has completed; an empty list returns at
 * once.
 */
private suspend fun List<Job>.joinAll() {
    for (job in this) job.join()
}
