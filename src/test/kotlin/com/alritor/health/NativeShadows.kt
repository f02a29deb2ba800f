package com.alritor.health

import android.content.Context
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlags
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.react.internal.featureflags.ReactNativeNewArchitectureFeatureFlagsDefaults
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers

/** React Native's native libraries ship only for Android; on the JVM nothing is loaded. */
@Implements(SoLoader::class, isInAndroidSdk = false)
class ShadowSoLoader {
  companion object {
    @JvmStatic @Implementation
    fun init(context: Context, mapping: ExternalSoMapping) = Unit
  }
}

/**
 * What load() does on the JVM: React Native's feature flags as the New Architecture has them, and the
 * entry point's switches, all on as load() turns them on. Only the native library load is left out.
 */
@Implements(DefaultNewArchitectureEntryPoint::class, isInAndroidSdk = false)
class ShadowNewArchitectureEntryPoint {
  companion object {
    @JvmStatic @Implementation
    fun load() {
      ReactNativeFeatureFlagsForTests.setUp()
      ReactNativeFeatureFlags.override(ReactNativeNewArchitectureFeatureFlagsDefaults(true))
      for (switch in listOf("Fabric", "TurboModules", "ConcurrentReact", "Bridgeless")) {
        ReflectionHelpers.setStaticField(DefaultNewArchitectureEntryPoint::class.java, "private${switch}Enabled", true)
      }
    }
  }
}

/** Native maps and arrays stand in as their Java twins, which JavaScript would receive alike. */
@Implements(Arguments::class, isInAndroidSdk = false)
class ShadowArguments {
  companion object {
    @JvmStatic @Implementation
    fun createMap(): WritableMap = JavaOnlyMap()

    @JvmStatic @Implementation
    fun createArray(): WritableArray = JavaOnlyArray()
  }
}
