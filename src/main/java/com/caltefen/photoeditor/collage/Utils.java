/*
 * Holds shared float constants and factories for direct float buffers sized for one rectangle's
 * four vertices, in 2D or 3D. Each factory multiplies floats per point by four vertices by four
 * bytes per float and hands that byte count to a single allocator.
 */
package com.caltefen.photoeditor.collage;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class Utils {

    static final float                 ZERO              = 0f;
    static final float                 HALF              = 0.5f;
    static final float                 ONE               = 1f;

    private static final int           BYTES_PER_FLOAT   = 4;

    private static final int           FLOATS_PER_POINT_1D   = 1;
    private static final int           FLOATS_PER_POINT_2D   = 2;
    private static final int           FLOATS_PER_POINT_3D   = 3;
    private static final int           VERTEX_PER_RECTANGLE  = 4;
    private static final int           FLOATS_PER_RECTANGLE_3D = FLOATS_PER_POINT_3D * VERTEX_PER_RECTANGLE;
    private static final int           FLOATS_PER_RECTANGLE_2D = FLOATS_PER_POINT_2D * VERTEX_PER_RECTANGLE;
    
    /**
     * Four vertices of a unit square centred on the origin, each half a unit from it on both axes;
     * x is negative in the first two pairs and positive in the last two.
     */
    static final float[] UV_COORDINATES = new float[] {
                            -HALF, -HALF, 
                            -HALF, HALF,  
                            HALF, -HALF,  
                            HALF, HALF     
                          };

    static final FloatBuffer create2DCoordinatesBuffer() {
        // 2 floats times 4 vertices times 4 bytes gives 32 bytes, which holds 8 floats.
        return createFloatBuffer(FLOATS_PER_POINT_2D * VERTEX_PER_RECTANGLE * BYTES_PER_FLOAT);
    }
    
    static final FloatBuffer create3DCoordinatesBuffer() {
        return createFloatBuffer(FLOATS_PER_POINT_3D * VERTEX_PER_RECTANGLE * BYTES_PER_FLOAT);
    }

    private static final FloatBuffer createFloatBuffer(int bytes) {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bytes);
        // A direct buffer in native byte order lets native code read the floats without copying or
        // byte swapping.
        byteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
        ((Buffer) floatBuffer).position(0);
        return floatBuffer;
    }

}
