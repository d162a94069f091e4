/*
 * Creates a NetworkHandler with no dependencies; the scope and definition parameters go unused.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.data.server.NetworkHandler

object NetworkHandlerFactory : (Scope, DefinitionParameters) -> NetworkHandler {

  override fun invoke(scope: Scope, parameters: DefinitionParameters): NetworkHandler {
    return NetworkHandler()
  }
}
