/*
 * Immutable longitude and latitude pair with value-based equality.
 */
package tech.solvaria.server.common.utils

data class LocationPoint(val lon: Double, val lat: Double)
