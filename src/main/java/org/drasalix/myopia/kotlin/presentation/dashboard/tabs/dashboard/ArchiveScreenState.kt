/*
 * Sealed screen state whose single case carries the archive data received for the habits view.
 */
package org.drasalix.myopia.kotlin.presentation.dashboard.tabs.dashboard

import org.drasalix.myopia.kotlin.domain.models.ArchiveData

sealed class ArchiveScreenState {
    class OnHabitsDataReceived(val archiveData: ArchiveData) : ArchiveScreenState()
}
