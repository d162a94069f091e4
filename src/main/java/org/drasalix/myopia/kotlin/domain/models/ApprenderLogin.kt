/*
 * Carries a user id and code pair, parcels both strings in that order, and as a ModelEntity offers
 * JSON parsing through Gson.
 */
package org.drasalix.myopia.kotlin.domain.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import org.drasalix.myopia.kotlin.core.ModelEntity
import org.drasalix.myopia.kotlin.core.extensions.empty

data class ApprenderLogin(val user_id: String, val user_code: String) : ModelEntity(), Parcelable {
    companion object {
        fun empty() = ApprenderLogin(user_id = String.empty(), user_code = String.empty())

        @JvmField
        val CREATOR: Parcelable.Creator<ApprenderLogin> = object : Parcelable.Creator<ApprenderLogin> {
            // Reads the two strings in the order writeToParcel writes them; !! assumes neither was
            // written as null.
            override fun createFromParcel(source: Parcel): ApprenderLogin = ApprenderLogin(
                source.readString()!!,
                source.readString()!!
            )
            override fun newArray(size: Int): Array<ApprenderLogin?> = arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(user_id)
        writeString(user_code)
    }

    override fun toModel(json: String): ModelEntity {
        // Gson deserializes against the type ModelEntity rather than ApprenderLogin, and the
        // result never reads this instance's fields.
        return Gson().fromJson<ModelEntity>(json, object : TypeToken<ModelEntity>() {}.type)
    }
}
