/*
 * Item key function that returns null for every item.
 */
package com.vallevik.billscanner.ui.scan

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
