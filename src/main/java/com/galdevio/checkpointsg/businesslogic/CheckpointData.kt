/*
 * Gson model for the layout response; its only field reads the JSON key "boxes".
 */
package com.galdevio.checkpointsg.businesslogic

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CheckpointData {


    @Expose
    @SerializedName("boxes")
    var result: MutableList<Box> = mutableListOf()

}
