/*
 * Declares a repository contract with no members yet.
 */
package org.drasalix.myopia.kotlin.domain.repository

interface ConditionsRepository {

}
