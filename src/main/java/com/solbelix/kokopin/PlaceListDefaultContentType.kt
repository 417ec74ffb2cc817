package com.solbelix.kokopin

/**
 * Default content type factory used when the caller does not specify one;
 * every item gets a null value.
 */
internal object PlaceListDefaultContentType : (Any?) -> Any? {
    /**
     * Returning null for every item gives all items the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
