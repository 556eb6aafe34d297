/*
 * Five fixed constants, one per tab.
 */
package com.valrovia.mobile

/**
 * Declaration order sets each ordinal, from HOME at 0 to ACCOUNT at 4.
 */
enum class NavTab { HOME, EPG, SEARCH, LISTS, ACCOUNT }
