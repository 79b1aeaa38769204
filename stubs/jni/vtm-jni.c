/*
 * Stand-in for the map library's native part, libvtm-jni (no build for a desktop JVM is served).
 * TextureMapView only calls System.loadLibrary("vtm-jni"); the build compiles this empty file with
 * gcc into libvtm-jni.so and puts its folder on java.library.path. It defines no native method.
 */
