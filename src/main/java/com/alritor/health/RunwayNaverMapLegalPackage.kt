/*
 * Registers RunwayNaverMapLegalModule with React Native as a one-module package.
 */
package com.alritor.health

class RunwayNaverMapLegalPackage : ModulePackage(::RunwayNaverMapLegalModule)
