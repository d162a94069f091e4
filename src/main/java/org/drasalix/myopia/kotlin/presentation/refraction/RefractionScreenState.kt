/*
 * Lists the refraction screen's outcomes: two singleton states for upload success or error, and
 * classes carrying refraction lists loaded from the server.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import org.drasalix.myopia.kotlin.domain.models.Refraction

sealed class RefractionScreenState{
  object OnRefractionUploadedToServer: RefractionScreenState()
  object UploadedRefractionError: RefractionScreenState()
  class OnHomeAloneRefractionsLoadedFromServer(val refractionList: List<Refraction>): RefractionScreenState()
  class OnClinicalRefractionLoadedFromServer(val refractionList: List<Refraction>): RefractionScreenState()
  class OnReadingGlassesRefractionsLoadedFromServer(val refractionList: List<Refraction>): RefractionScreenState()
  /**
   * Here result is only a constructor parameter, not a property, so observers cannot read the
   * list.
   */
  class OnDoctorRefractionsLoadedFromServer(result: List<Refraction>): RefractionScreenState()
}
