/*
 * Pairs a camera id with its previous bitmap and view.
 */
package com.galdevio.checkpointsg.util

import android.graphics.Bitmap
import android.view.View

class ImageData {

    var id: String = ""
    var oldImage: Bitmap? = null
    var view: View? = null
}
