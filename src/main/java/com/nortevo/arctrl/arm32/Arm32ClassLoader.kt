package com.nortevo.arctrl.arm32

import dalvik.system.PathClassLoader
import java.io.File

/** Loads the hosted package's APKs; its native libraries resolve from nativeLibraryDir. */
class Arm32ClassLoader(
    apks: List<File>,
    nativeLibraryDir: File,
    parent: ClassLoader,
) : PathClassLoader(apks.joinToString(File.pathSeparator) { it.path }, nativeLibraryDir.path, parent)
