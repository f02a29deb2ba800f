/*
 * Registers PlaceNameModule with React Native as a one-module package.
 */
package com.alritor.health

class PlaceNamePackage : ModulePackage(::PlaceNameModule)
