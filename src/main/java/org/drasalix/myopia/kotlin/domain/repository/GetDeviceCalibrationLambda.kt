/*
 * Turns a braced pair string into two floats. It strips "{" and "}", splits on commas and parses
 * the first two parts. Every step writes into holders and a list that the caller supplies, so the
 * caller sees each intermediate value. For example, "{1.5,2.0}" becomes "1.5,2.0", then
 * ["1.5","2.0"], then adds 1.5f and 2.0f.
 */
package org.drasalix.myopia.kotlin.domain.repository

import kotlin.jvm.internal.Ref

internal class GetDeviceCalibrationLambda(
    private val returnString: Ref.ObjectRef<String>,
    private val stringList: Ref.ObjectRef<List<String>>,
    private val returnFloats: MutableList<Float>
) :
    (String) -> List<Float> {

    // Parses a "{x,y}" response into two floats
    override fun invoke(result: String): List<Float> {
        returnString.element =
            result.replace("{", "")
        returnString.element = (returnString.element
            ?: throw UninitializedPropertyAccessException("lateinit property returnString has not been initialized"))
            .replace("}", "")
        val str: List<String> = (returnString.element
            ?: throw UninitializedPropertyAccessException("lateinit property returnString has not been initialized"))
            .split(",")
        stringList.element = str
        // With fewer than two parts an IndexOutOfBoundsException is thrown, and non-numeric text
        // throws NumberFormatException; any parts after the second are ignored.
        returnFloats.add(java.lang.Float.parseFloat((stringList.element
            ?: throw UninitializedPropertyAccessException("lateinit property stringList has not been initialized"))[0]))
        returnFloats.add(java.lang.Float.parseFloat((stringList.element
            ?: throw UninitializedPropertyAccessException("lateinit property stringList has not been initialized"))[1]))
        // The caller's list is returned, so repeated calls keep appending pairs to it.
        return returnFloats
    }
}
