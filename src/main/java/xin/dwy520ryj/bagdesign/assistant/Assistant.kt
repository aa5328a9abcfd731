package xin.dwy520ryj.bagdesign.assistant

import android.util.Base64

import xin.dwy520ryj.bagdesign.bridge.JSONValue

/** 把 JPEG 字节编码成 base64 的 data:image/jpeg 字符串值。 */
internal fun jpegDataUrl(jpeg: ByteArray): JSONValue =
    JSONValue.Str("data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP))
