/*
 * Supplies the UserLocalDataSource for Koin by calling ServerSharedPreferencesManager.getInstance
 * with the Application resolved from the scope.
 */
package org.drasalix.myopia.kotlin.di

import android.app.Application
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.repository.UserLocalDataSource

object UserLocalDataSourceDefinition : Function2<Scope, DefinitionParameters, UserLocalDataSource> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): UserLocalDataSource {
        val application = scope.get<Application>()
        // The cast is checked at run time: if the returned object does not implement
        // UserLocalDataSource, it throws ClassCastException.
        return ServerSharedPreferencesManager.getInstance(application) as UserLocalDataSource
    }
}
