/*
 * Hands React Native a package whose createNativeModules call builds a new SamsungHealthModule
 * bound to the context it is given, so each context gets its own module instance.
 */
package com.alritor.health

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

// Only the module is registered; there are no view managers.
class SamsungHealthPackage : ReactPackage {
  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()

  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    listOf(SamsungHealthModule(context))
}
