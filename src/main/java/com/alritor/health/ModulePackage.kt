/*
 * Turns a module constructor into a React Native package: each createNativeModules call invokes
 * create once with the context and returns that single module, while createViewManagers always
 * returns an empty list.
 */
package com.alritor.health

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** A package of one module and no view managers, like [SamsungHealthPackage]. */
open class ModulePackage(private val create: (ReactApplicationContext) -> NativeModule) : ReactPackage {
  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()

  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    listOf(create(context))
}
