/*
 * Turns a one-argument lambda into an Observer and passes each changed value on unchanged.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import androidx.lifecycle.Observer

internal class VisualAcuityObserver(
    private val function: Function1<Any?, Unit>
) : Observer<Any?> {
    override fun onChanged(value: Any?) = function.invoke(value)
}
