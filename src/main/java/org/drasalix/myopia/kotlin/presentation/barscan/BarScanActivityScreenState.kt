/*
 * Defines the three results the bar-scan screen can render: supervisor assigned, profile selected,
 * or a professional configuration to show.
 */
package org.drasalix.myopia.kotlin.presentation.barscan

import org.drasalix.myopia.kotlin.domain.models.ProfessionalConfiguration

sealed class BarScanActivityScreenState
{
    object SupervisorAssigned : BarScanActivityScreenState()
    object ProfileSelected : BarScanActivityScreenState()
    class ShowConfiguration(val userConfiguration: ProfessionalConfiguration) : BarScanActivityScreenState()
}
