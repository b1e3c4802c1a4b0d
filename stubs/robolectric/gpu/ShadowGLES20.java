/*
 * Stand-in for the device's GLES 2.0 renderer under Robolectric, which has none: glGetString names
 * this stand-in, so the GPU section of a report says which renderer it came from. Registered in
 * robolectric.properties.
 */
package robolectric.gpu;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES20.class)
public class ShadowGLES20 {

    @Implementation
    protected static String glGetString(int name) {
        switch (name) {
            case GLES20.GL_VENDOR:
                return "Robolectric";
            case GLES20.GL_RENDERER:
                return "Robolectric stand-in renderer";
            case GLES20.GL_VERSION:
                return "OpenGL ES 2.0 (stand-in)";
            case GLES20.GL_EXTENSIONS:
                return "";
            default:
                return null;
        }
    }
}
