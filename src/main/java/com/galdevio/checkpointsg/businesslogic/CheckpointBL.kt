/*
 * Fetches the camera layout and individual camera images over HTTP through one shared instance,
 * and hands results to caller callbacks instead of returning them. Each image request path is
 * signed. A challenge is hashed from the camera id, the current second and random hex, and it is
 * followed by a token that hashes the challenge together with a secret. The secret is derived once
 * and cached in GlobalDynamicData, so later requests reuse it. Request errors never throw here;
 * they reach the callback as null.
 */
package com.galdevio.checkpointsg.businesslogic

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.BitmapRequestListener
import com.androidnetworking.interfaces.ParsedRequestListener
import com.galdevio.checkpointsg.util.GlobalDynamicData
import java.io.File
import java.security.MessageDigest
import java.util.Date
import java.util.Random

class CheckpointBL {

    companion object {
        /**
         * Single instance used by callers and extended by isOnline; the class keeps no state of
         * its own.
         */
        val shared = CheckpointBL()
    }

    /*
        Use to request list of cameras
     */
    fun getData(callback: (CheckpointData?) -> Unit) {


        var path = "http://api.roadcam.example/layout.json"

        try {
            val appVersion = "4.0.0"
            path = if (appVersion != "") {
                "http://api.roadcam.example/layout.json?platform=android&appVersion=$appVersion"
            } else {
                "http://api.roadcam.example/layout.json"
            }
        } catch (e:Exception) {
            Log.i("CAMVIEW LOG", "error getting version"+e)
        }

        Log.i("CAMVIEW LOG", "path: "+path)
        // Caching is turned off so each call fetches a fresh layout; any request error reaches the
        // callback as null.
        AndroidNetworking.get(path)
            .doNotCacheResponse()
            .build()
            .getAsObject(CheckpointData::class.java, object : ParsedRequestListener<CheckpointData> {
                override fun onResponse(response: CheckpointData) {
                    callback(response)
                }

                override fun onError(anError: ANError) {
                    callback(null)
                }
            })
    }


    /*
        Use to request image
     */
    fun loadImage(id: String, callback: (String, Bitmap?) -> Unit) {
        val webserviceUrl = "http://api.roadcam.example/camera"

        // An empty id sends no request and never calls the callback, so callers must not wait on
        // one.
        if (id.count() > 0) {
            // The path is the camera id, then the challenge, then the token, separated by slashes;
            // the id is passed back to the callback so concurrent loads can be told apart.
            AndroidNetworking.get("$webserviceUrl/$id/${authenticatePath(id)}")
                .doNotCacheResponse()
                .build()
                .getAsBitmap(object : BitmapRequestListener {
                    override fun onResponse(response: Bitmap) {
                        callback(id, response)
                    }

                    override fun onError(anError: ANError) {
                        callback(id, null)
                    }
                })
        }
    }

    /**
     * Only checks for id.jpg in the app's private files directory; the path is returned even when
     * the file is absent.
     */
    fun checkFileExist(context: Context, id: String): Pair<Boolean, String> {
            val path = context.filesDir.absolutePath + "/$id.jpg"
            val file = File(path)

            return Pair(file.exists(), path)
    }

    /**
     * Returns thirty freshly built Box instances.
     */
    fun getDefaultData(): MutableList<Box> {
        var boxes: MutableList<Box> = mutableListOf()
        for (i in 1..30) {
            boxes.add(Box())
        }
        return boxes
    }

    private fun getRandomHexString(numchars: Int): String {
        var r = Random()
        var sb = StringBuffer()
        // Each nextInt adds one to eight hex digits, so the loop repeats until at least numchars
        // exist; for 10, two or more ints are appended, then the result is cut to 10.
        while (sb.length < numchars) {
            sb.append(Integer.toHexString(r.nextInt()))
        }

        return sb.toString().substring(0, numchars)
    }

    private fun sha256(input: String) =
        try {
            val md = MessageDigest.getInstance("SHA-256")
            val bytes = md.digest(input.toByteArray())
            // Each byte becomes two lowercase hex digits, giving a 64-character digest.
            bytes.fold("", { str, it -> str + "%02x".format(it) })
        } catch (exception: Exception) {
            ""
        }

    private fun unix(): String {
        // Integer division truncates milliseconds to whole seconds; for example, 12345678 ms gives
        // "12345".
        return ((Date()).time / 1000).toString()
    }

    /*
        salt = 'SALT0'
        hash = 7
        for i in range(len(salt)):
            hash = hash*31 + ord(salt[i])
        secret_store = hashlib.sha256(salt + str(hash)).hexdigest()
     */
    private fun secret(): String {
        // The first call derives and stores the secret; later calls return the stored value.
        if (GlobalDynamicData.secret.count() > 0) {
            return GlobalDynamicData.secret
        } else {
            var salt = "SALT0"
            var hash = 7
            // Follows the formula above: starting from 7, each of the five salt characters is
            // folded in as hash times 31 plus its character code.
            for (i in 0 until 5) {
                val byteSalt = salt.get(i).toByte()
                hash = hash * 31 + byteSalt.toInt()
            }
            // hash is appended as decimal text, so the digest input is the salt followed by
            // digits.
            val string = sha256(salt + hash)

            GlobalDynamicData.secret = string
            return string
        }
    }

    private fun tokenFromChallenge(challenge: String): String {
        return sha256(challenge + secret())
    }

    private fun authenticatePath(cameraId: String): String {
        // The current second plus random hex make each challenge differ between calls for the same
        // camera.
        val challenge = sha256(cameraId + unix() + getRandomHexString(10))
        // Returns "challenge/token", where both parts are 64-character hex digests.
        return challenge + "/" + tokenFromChallenge(challenge)
    }

}
