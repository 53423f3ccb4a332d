/*
 * Holds one entry of the checkpoint list as Gson reads it from JSON. Every field is nullable, so a
 * missing key leaves null. @Expose only matters to a Gson built to exclude fields without it.
 */
package com.galdevio.checkpointsg.businesslogic

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Box {

    @Expose
    @SerializedName("id")
    var id: String? = null

    @Expose
    @SerializedName("title")
    var title: String? = null

    @Expose
    @SerializedName("link")
    var link: String? = null

    @Expose
    @SerializedName("replaceByNative")
    var replaceByNative: Boolean? = null

}
