package com.fenberen.mobile;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import org.webrtc.GlShader;
import org.webrtc.GlUtil;

// Draws a blurred, desaturated rounded rectangle sampled from the cached video
// texture; samples outside the video read as black.
final class FrostDrawer {
  /**
   * A quad covering clip space; the viewport set in draw() limits where it lands.
   */
  final FloatBuffer quad = GlUtil.createFloatBuffer(new float[] {
    -1, -1, 1, -1, -1, 1, 1, 1
  });
  GlShader shader;

  // frost = {x, top y, width, height, corner radius, double-width flag, blur step in pixels}.
  void draw(
    int texture,
    int[] video,
    int[] frost,
    int surfaceHeight
  ) {
    // Nothing is drawn for a null box or one with zero width or height.
    if (frost == null || frost[2] < 1 || frost[3] < 1) return;
    // Compiled on first use on the GL thread, and release() clears it so it is compiled again. The
    // blur weights 0.25 + 4×0.125 + 4×0.0625 sum to 1. The result is desaturated 35% and then
    // mixed 42% toward gray.
    if (shader == null) shader = new GlShader(
      "attribute vec4 position;void main(){gl_Position=position;}",
      "precision mediump float;"
      + "uniform sampler2D image;"
      + "uniform vec4 video;"
      + "uniform vec4 shape;"
      + "uniform vec2 stepSize;"
      + "uniform float radius;"
      + "vec3 sampleAt(vec2 uv){"
      + "if(uv.x<0.0||uv.y<0.0||uv.x>1.0||uv.y>1.0)return vec3(0.0);"
      + "return texture2D(image,uv).rgb;}"
      + "void main(){"
      + "vec2 q=abs(gl_FragCoord.xy-shape.xy)-shape.zw+vec2(radius);"
      + "if(length(max(q,vec2(0.0)))+min(max(q.x,q.y),0.0)-radius>0.0)discard;"
      + "vec2 uv=(gl_FragCoord.xy-video.xy)/video.zw;"
      + "vec3 c=sampleAt(uv)*0.25;"
      + "c+=(sampleAt(uv+vec2(stepSize.x,0.0))+sampleAt(uv-vec2(stepSize.x,0.0))+sampleAt(uv+vec2(0.0,stepSize.y))+sampleAt(uv-vec2(0.0,stepSize.y)))*0.125;"
      + "c+=(sampleAt(uv+stepSize)+sampleAt(uv-stepSize)+sampleAt(uv+vec2(stepSize.x,-stepSize.y))+sampleAt(uv+vec2(-stepSize.x,stepSize.y)))*0.0625;"
      + "float gray=dot(c,vec3(0.299,0.587,0.114));"
      + "c=mix(c,vec3(gray),0.35);"
      + "gl_FragColor=vec4(mix(c,vec3(0.66),0.42),1.0);}");
    shader.useProgram();
    shader.setVertexAttribArray("position", 2, quad);
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
    GLES20.glUniform1i(shader.getUniformLocation("image"), 0);
    // The rectangle the cached frame was drawn into, in GL coordinates
    // (origin at the bottom left).
    GLES20.glUniform4f(
      shader.getUniformLocation("video"),
      video[0],
      surfaceHeight - video[1] - video[3],
      video[2],
      video[3]
    );
    // A flag of 1 doubles the width of the shape.
    float shapeWidth = frost[2] * (frost[5] == 1 ? 2 : 1);
    // Convert the top-based y to GL's bottom-left origin.
    float shapeY = surfaceHeight - frost[1] - frost[3];
    // Center and half-size, as the rounded-rectangle test in the shader expects.
    GLES20.glUniform4f(
      shader.getUniformLocation("shape"),
      frost[0] + shapeWidth / 2,
      shapeY + frost[3] / 2f,
      shapeWidth / 2,
      frost[3] / 2f
    );
    // The radius is capped at half the shorter side: a 200×40 box with radius 30 uses 20.
    GLES20.glUniform1f(
      shader.getUniformLocation("radius"),
      Math.min(frost[4], Math.min(shapeWidth, frost[3]) / 2)
    );
    // Blur step in texture units: 4 pixels over an 800-pixel-wide video is 0.005.
    GLES20.glUniform2f(
      shader.getUniformLocation("stepSize"),
      (float) frost[6] / video[2],
      (float) frost[6] / video[3]
    );
    GLES20.glViewport(frost[0], Math.round(shapeY), frost[2], frost[3]);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    // Unbound so the next drawer does not inherit the texture.
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
  }

  void release() {
    if (shader != null) { shader.release(); shader = null; }
  }
}
