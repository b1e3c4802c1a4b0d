/*
 * Records one collection problem: the failing step, its reason and a suggested remedy.
 */
package com.galnolix.reportinfo.manager

data class CollectionWarning(val step: String, val reason: String, val suggestion: String)
