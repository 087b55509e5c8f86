/*
 * Declares a callback that takes a connection flag and returns a Boolean.
 */
package com.melvator.attendance.presentation.main

interface ConnectionStatusInterface {
    fun isConnect(connect: Boolean): Boolean
}
