/*
 * Holds a license's status, plan and expiry, and reports whether that status counts as usable.
 */
package com.valrovia.tv.data

data class LicenseInfo(
    val status: String,
    val plan: String?,
    val expiresAt: String?,
) {
    /**
     * Case-insensitive match against four status strings; any other status, including blank, is
     * inactive.
     */
    val isActive: Boolean
        get() = status.equals("active", true) ||
            status.equals("trial", true) ||
            status.equals("annual", true) ||
            status.equals("lifetime", true)
}
