/*
 * Registers ScreenCaptureModule with React Native as a one-module package.
 */
package com.alritor.health

class ScreenCapturePackage : ModulePackage(::ScreenCaptureModule)
