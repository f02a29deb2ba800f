/*
 * Registers CoachingVoiceModule with React Native as a one-module package.
 */
package com.alritor.health

class CoachingVoicePackage : ModulePackage(::CoachingVoiceModule)
