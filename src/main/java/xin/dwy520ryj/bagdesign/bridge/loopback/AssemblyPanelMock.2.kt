package xin.dwy520ryj.bagdesign.bridge.loopback

import xin.dwy520ryj.bagdesign.bridge.JSONValue

/**
 * Yields null for any non-object value instead of throwing.
 */
val JSONValue.objectValue: Map<String, JSONValue>?
    get() = (this as? JSONValue.Obj)?.value

val JSONValue.arrayValue: List<JSONValue>?
    get() = (this as? JSONValue.Arr)?.value
