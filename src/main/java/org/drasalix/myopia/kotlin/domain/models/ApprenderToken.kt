/*
 * Holds an access token and a refresh token, made parcelable so it can pass between Android
 * components. Writing and reading go through the parcel in the same field order.
 */
package org.drasalix.myopia.kotlin.domain.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import org.drasalix.myopia.kotlin.core.ModelEntity
import org.drasalix.myopia.kotlin.core.extensions.empty

data class ApprenderToken(val accessToken: String, val refreshToken: String) : ModelEntity(), Parcelable {

    /**
     * Reads must follow the writeToParcel order, access token first; a null string read back
     * becomes empty.
     */
    constructor(parcel: Parcel) : this(parcel.readString() ?: String.empty(), parcel.readString() ?: String.empty())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(accessToken)
        parcel.writeString(refreshToken)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toModel(json: String): ModelEntity {
        // Builds a new entity from the json argument and ignores this instance's fields.
        return Gson().fromJson<ModelEntity>(json, object : TypeToken<ModelEntity>() {}.type)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ApprenderToken> = object : Parcelable.Creator<ApprenderToken> {
            override fun createFromParcel(parcel: Parcel): ApprenderToken {
                return ApprenderToken(parcel)
            }

            override fun newArray(size: Int): Array<ApprenderToken?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * A token with both strings empty.
         */
        fun empty() =
            ApprenderToken(String.empty(), String.empty())
    }
}
