/*
 * Carries an immutable value of a nullable key, a label and a nullable count, compared by value.
 */
package com.valrovia.tv.ui

data class SidebarEntry(val key: String?, val label: String, val count: Int?)
