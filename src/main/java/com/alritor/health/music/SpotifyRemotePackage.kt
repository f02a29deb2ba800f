/*
 * Registers SpotifyRemoteModule with React Native as a one-module package.
 */
package com.alritor.health.music

import com.alritor.health.ModulePackage

class SpotifyRemotePackage : ModulePackage(::SpotifyRemoteModule)
