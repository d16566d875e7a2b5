/*
 * Open Thread subclass that holds one fixed string parameter.
 */
package com.quasarel.networkscanner

open class TaskThread(val parameter: String): Thread()
