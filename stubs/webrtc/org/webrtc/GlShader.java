// Stand-in for the Android WebRTC library (org.webrtc), whose native code cannot load on the JVM:
// only the members FenbeRen calls. See README.md, "Stand-ins".
package org.webrtc;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/** A GL program built from the two sources. */
public class GlShader {
  private int program;

  public GlShader(String vertexSource, String fragmentSource) {
    program = GLES20.glCreateProgram();
    for (int[] part : new int[][] {{GLES20.GL_VERTEX_SHADER}, {GLES20.GL_FRAGMENT_SHADER}}) {
      int shader = GLES20.glCreateShader(part[0]);
      GLES20.glShaderSource(shader, part[0] == GLES20.GL_VERTEX_SHADER ? vertexSource : fragmentSource);
      GLES20.glCompileShader(shader);
      GLES20.glAttachShader(program, shader);
    }
    // Compile and link status go unchecked here, unlike the library's GlShader, which throws a
    // RuntimeException when either fails.
    GLES20.glLinkProgram(program);
  }

  public int getUniformLocation(String label) { return GLES20.glGetUniformLocation(program, label); }

  public void setVertexAttribArray(String label, int dimension, FloatBuffer buffer) {
    int location = GLES20.glGetAttribLocation(program, label);
    GLES20.glEnableVertexAttribArray(location);
    GLES20.glVertexAttribPointer(location, dimension, GLES20.GL_FLOAT, false, 0, buffer);
  }

  public void useProgram() { GLES20.glUseProgram(program); }

  public void release() { if (program != 0) GLES20.glDeleteProgram(program); program = 0; }
}
