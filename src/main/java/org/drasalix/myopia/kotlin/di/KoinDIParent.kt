/*
 * Declares an empty Koin module, so it registers no definitions itself.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.module.Module
import org.koin.dsl.module

val parentModule : Module = module {}
