package com.cybemex.discoverdailymi.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The title and message of the pop-up that an item opens.
 */
class MenuItemPopUpModel() : Parcelable {
    @SerializedName("title")
    @Expose
    var title: String? = null
    @SerializedName("message")
    @Expose
    var message: String? = null

    constructor(parcel: Parcel) : this() {
        title = parcel.readString()
        message = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(message)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<MenuItemPopUpModel> {
        override fun createFromParcel(parcel: Parcel) = MenuItemPopUpModel(parcel)
        override fun newArray(size: Int) = arrayOfNulls<MenuItemPopUpModel>(size)
    }
}
