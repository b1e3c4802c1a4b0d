/*
 * Shared by the tests: waiting on the main looper for a background job, building tar files entry
 * by entry, and opening an ADI file with its password.
 */
package com.galnolix.reportinfo

import android.os.Looper
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Runs the main looper until done() holds, for at most five minutes. */
fun awaitMain(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 300_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** A ustar archive of (name, type flag, data) entries. */
fun tarOf(vararg entries: Triple<String, Char, ByteArray>): ByteArray {
    val out = ByteArrayOutputStream()
    for ((name, type, data) in entries) {
        val header = ByteArray(512)
        name.toByteArray().copyInto(header)
        data.size.toString(8).padStart(11, '0').toByteArray().copyInto(header, 124)
        header[156] = type.code.toByte()
        out.write(header)
        out.write(data)
        out.write(ByteArray((512 - data.size % 512) % 512))
    }
    out.write(ByteArray(1024))
    return out.toByteArray()
}

/** A collection tar with the given property dump and CPU info and a parsable device JSON. */
fun collectionTar(dir: File, props: String, cpuInfo: String = "processor\t: 0\n"): File {
    val device = JSONObject()
        .put("props", JSONObject().put("ro.product.brand", "b").put("ro.product.model", "m").put("ro.product.device", "d")
            .put("ro.build.fingerprint", "f").put("ro.build.description", "x").put("ro.build.tags", "release-keys")
            .put("ro.build.type", "user").put("ro.boot.verifiedbootstate", "green"))
        .put("screen", JSONObject().put("widthPixels", 1080).put("heightPixels", 2400).put("densityDpi", 420).put("xdpi", 420.5).put("ydpi", 421.0))
        .put("battery", JSONObject().put("cap", 5000)).put("gpu", JSONObject().put("gles20.renderer", "r"))
        .put("disk", JSONObject().put("data.totalSize", 1L)).put("uname", JSONObject().put("release", "6.1").put("version", "#1"))
        .put("sensor", JSONObject().put("allSensor", org.json.JSONArray()))
    return File(dir, "collection.tar").apply {
        writeBytes(tarOf(
            Triple("device_info.json", '0', device.toString().toByteArray()),
            Triple("getprop.txt", '0', props.toByteArray()),
            Triple("cpuinfo.txt", '0', cpuInfo.toByteArray()),
        ))
    }
}

/** Decrypts an ADI file: the password is the hex AES key, the file the IV then the ciphertext. */
fun openAdi(adi: File, password: String): JSONObject {
    val bytes = adi.readBytes()
    val key = SecretKeySpec(password.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), "AES")
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 0, 12))
    return JSONObject(String(cipher.doFinal(bytes, 12, bytes.size - 12)))
}
