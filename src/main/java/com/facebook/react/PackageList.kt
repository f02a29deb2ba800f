package com.facebook.react

import android.app.Application
import com.facebook.react.shell.MainReactPackage
import dev.matinzd.healthconnect.HealthConnectPackage

/**
 * What React Native's Gradle plugin generates from autolinking, written by hand here: the core
 * package and each linked library's package, in a list the app may add its own packages to.
 */
class PackageList(private val application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(MainReactPackage(), HealthConnectPackage())
}
