/*
 * Build facts for the app, filled in from pom.xml by Maven.
 */
package com.peltenix.sopreader

object BuildConfig {
    const val VERSION_NAME = "${project.version}"
}
