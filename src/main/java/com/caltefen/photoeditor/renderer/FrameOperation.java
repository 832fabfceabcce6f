/*
 * Frame entry for the action queue, holding the chosen frame ID, the picture's offset, scale and
 * rotation angle, its previous and current rectangles, and a square-frame flag. Every member is a
 * plain field with a getter and setter, and toString prints them all with the type label from
 * ActionQueue.getTypeName.
 */
package com.caltefen.photoeditor.renderer;

import android.graphics.PointF;
import android.graphics.RectF;

class FrameOperation implements IActionQueue.IFrameOperation  {
    /**
     * 0 until setFrameID is called; m_scale and m_angle likewise start at 0 and the object fields
     * at null.
     */
    private int             m_frameID =0;         // ID of the frame
    private PointF          m_pictureOffset;    // Offsets from center of the screen
    private float           m_scale;            // Picture Scaling koeff
    private RectF           m_prevPictureSize;  // source Size of Picture
    private RectF           m_curPictureSize;   // destination Size of next Picture
    private float           m_angle;            // Rotation Angle of Picture
    /**
     * Holds the isSquare argument of setFrameType.
     */
    private boolean         m_frameType;

    @Override
    public int getFrameID() {
        return m_frameID;
    }

    @Override
    public void setFrameID(int frameID) {
        m_frameID = frameID;
    }

    @Override
    public int getType() {
        return TYPE_FRAME;
    }

    @Override
    public float getScale() {
        return m_scale;
    }

    @Override
    public void setScale(float scale) {
        m_scale=scale;
    }
    
    @Override
    public RectF getPrevPictureSize() {
        return m_prevPictureSize;
    }
    
    @Override
    public RectF getCurPictureSize() {
        return m_curPictureSize;
    }
    
    @Override
    public void setPrevPictureSize(RectF rect) {
        m_prevPictureSize=rect;
    }
    
    @Override
    public void setCurPictureSize(RectF rect) {
        m_curPictureSize=rect;
    }

    @Override
    public void setAngle(float angle) {
        m_angle=angle;
    }
    
    @Override
    public float getAngle() {
        return m_angle;
    }

    @Override
    public PointF getPictureOffset() {
    
        return m_pictureOffset;
    }

    @Override
    public void setPictureOffset(PointF picOffset) {
        // The PointF reference is stored as given, so changes the caller makes to it afterwards
        // move the stored offset too; the RectF setters behave the same way.
        m_pictureOffset=picOffset;
        
    }

    @Override
    public void setFrameType(boolean isSquare) {
        m_frameType=isSquare;
    }
    
    @Override
    public boolean getFrameType() {
        return m_frameType;
    }
    
    @Override
    public String toString() {
        return "FrameOperation [m_frameID=" + m_frameID + ", m_pictureOffset=" + m_pictureOffset + ", m_scale=" + m_scale
                + ", m_prevPictureSize=" + m_prevPictureSize + ", m_curPictureSize=" + m_curPictureSize + ", m_angle=" + m_angle
                + ", m_frameType=" + m_frameType + ", getType()=" + ActionQueue.getTypeName(getType()) + "]";
    }
 
}
