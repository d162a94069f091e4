/*
 * Render payloads for the weekly screen; its single case carries ArchiveData.
 */
package org.drasalix.myopia.kotlin.presentation.profile.weekly

import org.drasalix.myopia.kotlin.domain.models.ArchiveData

sealed class WeeklyDataScreenState {
    class OnHabitsDataReceived(val archiveData: ArchiveData) : WeeklyDataScreenState()
}
