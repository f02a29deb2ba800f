/*
 * Registers WatchSessionModule with React Native as a one-module package.
 */
package com.alritor.health.watch

import com.alritor.health.ModulePackage

class WatchSessionPackage : ModulePackage(::WatchSessionModule)
