/*
 * Compiles vertex and fragment shaders and links them into a program on whatever GL context is
 * current, throwing IllegalStateException with the GL info log when a compile or link fails.
 */
@file:JvmName("OffscreenEglKt")

package io.nortevo.arlinux

import android.opengl.GLES30

private fun compileShader(type: Int, source: String): Int {
    val shader = GLES30.glCreateShader(type)
    GLES30.glShaderSource(shader, source)
    GLES30.glCompileShader(shader)
    val status = IntArray(1)
    GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, status, 0)
    check(status[0] != 0) { GLES30.glGetShaderInfoLog(shader) }
    return shader
}

/** Compiles and links a GLES program on the current GL context. */
fun linkGlesProgram(vertex: String, fragment: String): Int {
    val vertexShader = compileShader(GLES30.GL_VERTEX_SHADER, vertex)
    val fragmentShader = compileShader(GLES30.GL_FRAGMENT_SHADER, fragment)
    val program = GLES30.glCreateProgram()
    GLES30.glAttachShader(program, vertexShader)
    GLES30.glAttachShader(program, fragmentShader)
    GLES30.glLinkProgram(program)
    // Attached shaders can be deleted at once; GL only flags them and frees them when the program
    // lets them go.
    GLES30.glDeleteShader(vertexShader)
    GLES30.glDeleteShader(fragmentShader)
    val status = IntArray(1)
    GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, status, 0)
    check(status[0] != 0) { GLES30.glGetProgramInfoLog(program) }
    return program
}
