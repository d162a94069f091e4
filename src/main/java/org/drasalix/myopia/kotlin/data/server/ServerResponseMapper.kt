/*
 * Turns server JSON strings into app entities, walking structure with org.json and mapping objects
 * with Gson. Archive parsing makes one pass over the EntityArchiveDataTypes values. It collects
 * timestamp-keyed series into element lists and four-entry objects into total ranges, keeping
 * empty defaults when a part is absent or rejected. The Apprender token and login parsers read a
 * success flag and return Either: Right with the mapped data, Left with the server's info text or
 * a parser failure. The generic helpers use reified type parameters so Gson receives the concrete
 * type.
 */
package org.drasalix.myopia.kotlin.data.server

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.ModelEntity
import org.drasalix.myopia.kotlin.domain.models.EntityFailureCore
import org.drasalix.myopia.kotlin.domain.models.JsonParserFailure
import org.drasalix.myopia.kotlin.domain.uc.Either

object ServerResponseMapper {

    /**
     * Returns the integer "code" field, or -1 when it is missing or not numeric; text that is not
     * a JSON object throws from the constructor, outside the try.
     */
    fun parseDeviceId(jsonString: String): Int {
        val jsonObject = JSONObject(jsonString)
        var statusCode = -1
        try {
            statusCode = jsonObject.getInt("code")
        } catch (e: JSONException) {
            // todo log error
        }
        return statusCode
    }

    /**
     * Any missing or non-numeric field aborts the whole constructor call, so the result is either
     * fully parsed or EntityArchiveElement.empty(), never partly filled; getLong also accepts
     * numeric strings, which is how the timestamp key injected by the caller is read.
     */
    private fun parseEntityArchiveElement(jsonObject: JSONObject): EntityArchiveElement {
        var archElement = EntityArchiveElement.empty()
        try {
            archElement = EntityArchiveElement(
                count = jsonObject.getLong("count"),
                max = jsonObject.getLong("max"),
                min = jsonObject.getLong("min"),
                avg = jsonObject.getDouble("avg").toFloat(),
                sum = jsonObject.getLong("sum"),
                sum_squares = jsonObject.getLong("sum_of_squares"),
                variance = jsonObject.getLong("variance"),
                std_variation = jsonObject.getLong("std_deviation"),
                std_deviation_bounds = parseEntityStdVariationBounds(jsonObject),
                intervention = jsonObject.getLong("intervention"),
                timestamp = jsonObject.getLong("timestamp")
            )
        } catch (e: Exception) {
            // todo log error
        }
        return archElement
    }

    /**
     * Failures are caught here, so a missing or malformed std_deviation_bounds yields empty bounds
     * without discarding the surrounding element.
     */
    private fun parseEntityStdVariationBounds(jsonObject: JSONObject): EntityStdVariationBounds {
        var stdBounds = EntityStdVariationBounds.empty()
        val boundJSONObject: JSONObject
        try {
            boundJSONObject = jsonObject.getJSONObject("std_deviation_bounds")
            stdBounds = EntityStdVariationBounds(
                upper = boundJSONObject.getDouble("upper").toFloat(),
                lower = boundJSONObject.getDouble("lower").toFloat()
            )
        } catch (e: java.lang.Exception) {
            // todo log error
        }
        return stdBounds
    }

    /**
     * Builds an EntityArchiveData from one JSON object, filling three series lists and two totals;
     * a type that fails with JsonParseException is skipped and keeps its empty default.
     */
    @ExperimentalStdlibApi
    fun parseEntityArchiveData(jsonString: String): EntityArchiveData {
        val jsonObject = JSONObject(jsonString)
        val distance: MutableList<EntityArchiveElement> = mutableListOf()
        val lights: MutableList<EntityArchiveElement> = mutableListOf()
        val time: MutableList<EntityArchiveElement> = mutableListOf()
        var totalDistance = EntityTotalRange.empty()
        var totalLight = EntityTotalRange.empty()
        for (currentDataType in EntityArchiveDataTypes.values()) {
            // Only JsonParseException is caught, so a JSONException from a missing key or a value
            // of the wrong shape leaves the whole method.
            try {
                when (currentDataType) {
                    EntityArchiveDataTypes.DISTANCE,
                    EntityArchiveDataTypes.LIGHT,
                    EntityArchiveDataTypes.TIME -> {
                        // An empty series arrives as the string form "[]" and is skipped, leaving
                        // that list empty.
                        if (jsonObject.getString(currentDataType.value) != "[]") {
                            val currentTypeJsonObject = jsonObject
                                .getJSONObject(currentDataType.value)
                            val iter = jsonObject
                                .getJSONObject(currentDataType.value).keys()
                            while (iter.hasNext()) {
                                val key = iter.next()
                                // Each key becomes the element's timestamp: accumulate writes it
                                // into the nested object in place, and if that object already had
                                // a timestamp the field turns into an array, getLong fails and the
                                // element falls back to empty.
                                val entry = currentTypeJsonObject
                                    .getJSONObject(key)
                                    .accumulate("timestamp", key)
                                // Repeats the outer branch to pick the target list; the else is
                                // never reached by the three types that enter this block.
                                when (currentDataType) {
                                    EntityArchiveDataTypes.DISTANCE ->
                                        distance.add(parseEntityArchiveElement(entry))
                                    EntityArchiveDataTypes.TIME ->
                                        time.add(parseEntityArchiveElement(entry))
                                    EntityArchiveDataTypes.LIGHT ->
                                        lights.add(parseEntityArchiveElement(entry))
                                    else -> throw JsonParseException("Exception while parsing")
                                }
                            }
                        }
                    }
                    EntityArchiveDataTypes.TOTALDISTANCE,
                    EntityArchiveDataTypes.TOTALLIGHT -> {
                        // An empty total arrives as the array "[]", like an empty series. It, and
                        // a total of fewer than four ranges, keep the empty range.
                        if (jsonObject.get(currentDataType.value) !is JSONObject)
                            throw JsonParseException("Exception while parsing")
                        val boundJSONObject = jsonObject
                            .getJSONObject(currentDataType.value)
                        val iter = jsonObject
                            .getJSONObject(currentDataType.value).keys()
                        // Collects every key with its value as a float, e.g.
                        // {"a":1,"b":2,"c":3,"d":4,"e":5} gives five pairs, of which only a to d
                        // reach the range; a non-numeric value throws a JSONException that escapes
                        // the method.
                        val totalRangeList = mutableListOf<Pair<String, Float>>()
                        while (iter.hasNext()) {
                            val key = iter.next()
                            totalRangeList.add(
                                key to boundJSONObject.getDouble(key).toFloat()
                            )
                        }
                        // Uses the first four keys in keys() iteration order, each paired with its
                        // value.
                        if (totalRangeList.size < 4) throw JsonParseException("Exception while parsing")
                        val totalRange = EntityTotalRange(
                            totalRangeList[0],
                            totalRangeList[1],
                            totalRangeList[2],
                            totalRangeList[3]
                        )
                        when (currentDataType) {
                            EntityArchiveDataTypes.TOTALLIGHT -> totalLight = totalRange
                            EntityArchiveDataTypes.TOTALDISTANCE -> totalDistance = totalRange
                            else -> throw JsonParseException("Exception while parsing")
                        }
                    }
                }
            } catch (e: JsonParseException) {
                // todo: log error
                continue
            }
        }
        // Types that were absent, empty or rejected leave their empty list or
        // EntityTotalRange.empty() in the result.
        return EntityArchiveData(
            avgDistance = distance,
            avgLight = lights,
            avgTime = time,
            totalDistance = totalDistance,
            totalLight = totalLight
        )
    }

    /*
       Parses a JSON array string into a list of entities of type T;
       elements that fail to parse are skipped.
       @param jsonString some json string
       @param T value to be represented
    */
    @Throws(JSONException::class)
    inline fun <reified T : ModelEntity> parseArrayResponse(jsonString: String): List<T> {
        // A malformed outer array makes JSONArray throw JSONException, which is not caught here
        // and reaches the caller; a JsonParseException other than JsonSyntaxException ends the
        // loop early and returns the elements gathered so far.
        val arrayJSONObject: JSONArray
        val serverEntityOutputList = mutableListOf<T>()
        try {
            arrayJSONObject = JSONArray(jsonString)
            val count: Int = arrayJSONObject.length()
            for (i in 0 until count) {
                // Each element is re-serialised to text and mapped on its own; the anonymous
                // TypeToken subclass captures the concrete T because the function is inline with a
                // reified parameter.
                val element: String = arrayJSONObject
                    .get(i).toString()
                try {
                    serverEntityOutputList.add(
                        Gson().fromJson<T>(
                            element,
                            object : TypeToken<T>() {}.type
                        )
                    )
                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                }
            }
        } catch (e: JsonParseException) {
           // todo simply return empty list and log error
        }
        return serverEntityOutputList
    }

    /*
    @param jsonString some jsonString which is need to be represented in context of given data type
     */
    @Throws(JSONException::class)
    fun parseCoreApprenderTokenResponse(jsonString: String): Either<Failure, EntityApprenderToken> {
        // A success of true maps the "data" string to EntityApprenderToken, false returns the
        // server's "info" text as EntityFailureCore; a missing success or info key throws
        // JSONException to the caller, while Gson failures, JsonSyntaxException included, become
        // Left(JsonParserFailure).
        val jsonObject = JSONObject(jsonString)
        return try {
            when(jsonObject.getBoolean("success")) {
                true -> Either.Right(Gson().fromJson(jsonObject.getString("data"), EntityApprenderToken::class.java))
                false -> Either.Left(EntityFailureCore(info = jsonObject.getString("info")))
            }
        } catch (e: JsonParseException) {
            Either.Left(JsonParserFailure)
        }
    }

    /**
     * Same contract as the token parser, but maps "data" to EntityApprenderLogin through a
     * TypeToken.
     */
    fun parseCoreApprenderLoginResponse(jsonString: String): Either<Failure, EntityApprenderLogin> {
        val jsonObject = JSONObject(jsonString)
        return try {
            when(jsonObject.getBoolean("success")) {
                true ->
                    Either.Right(
                        Gson().fromJson<EntityApprenderLogin>(
                            jsonObject.getString("data"),
                            object : TypeToken<EntityApprenderLogin>() {}.type
                        )
                    )
                false ->
                    Either.Left(
                        EntityFailureCore(
                            info = jsonObject.getString("info")
                        )
                    )
            }
        } catch (e: JsonParseException) {
            Either.Left(JsonParserFailure)
        }
    }

    /**
     * Maps the whole string to T, returning null when Gson throws a JsonParseException; a null
     * result from Gson itself is passed through as well.
     */
    inline fun <reified T : ModelEntity> parseObjectResponse(jsonString: String): T? {
        return try {
            val jsonObject: T? = Gson().fromJson<T>(
                jsonString,
                object : TypeToken<T>() {}.type
            )
            jsonObject
        } catch (e: JsonParseException) {
            null
        }
    }
}
