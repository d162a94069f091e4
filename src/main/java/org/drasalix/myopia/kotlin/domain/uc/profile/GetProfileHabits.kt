/*
 * Rates three usage measures against a ProfessionalConfiguration, marking each one GOOD or BAD. It
 * bundles the ratings in ReturnParams, whose totalStatus folds them into one overall Habit. The
 * work is pure and always returns Right.
 */
package org.drasalix.myopia.kotlin.domain.uc.profile

import javax.inject.Inject
import kotlin.math.roundToInt

import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.Habit
import org.drasalix.myopia.kotlin.domain.models.ProfessionalConfiguration
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class GetProfileHabits @Inject constructor() :
    UseCase<GetProfileHabits.ReturnParams, GetProfileHabits.Params>() {

    override suspend fun run(params: Params): Either<Failure, ReturnParams> {
        // The threshold is inclusive: with minLux 300, a light reading of exactly 300 counts as
        // GOOD.
        val light = getHabit { params.lightMeasure >= params.professionalConfiguration.minLux }
        val distance =
            getHabit { params.distanceMeasure >= params.professionalConfiguration.distanceToDevice }
        // Time is judged the other way round: a value at or below maxDayTime is GOOD.
        val time = getHabit { params.time <= params.professionalConfiguration.maxDayTime }
        return Either.Right(ReturnParams(distance, light, time))
    }

    /**
     * The condition is evaluated only here, once per call.
     */
    private fun getHabit(executeCondition: () -> Boolean): Habit =
        if (executeCondition()) {
            Habit.GOOD
        } else {
            Habit.BAD
        }

    class Params(
        val distanceMeasure: Int, val lightMeasure: Int, val time: Int,
        val professionalConfiguration: ProfessionalConfiguration
    )

    class ReturnParams(
        val distance: Habit,
        val light: Habit,
        val time: Habit
    ) {
        val totalStatus: Habit
            get() {
                // Averages the three sum values and rounds to the nearest whole number. A mean of
                // 1.5 rounds up to 2 and gives GOOD. Any rounded value outside 0 to 2 yields NONE.
                val result = (distance.sum + light.sum + time.sum) / 3
                return when (result.roundToInt()) {
                    0 -> Habit.BAD
                    1 -> Habit.REGULAR
                    2 -> Habit.GOOD
                    else -> Habit.NONE
                }
            }
    }
}
