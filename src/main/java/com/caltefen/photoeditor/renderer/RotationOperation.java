/*
 * Records a rotation step in the action history, holding its angle as a float that stays 0 until
 * setAngle is called; toString shows the angle and the type name.
 */
package com.caltefen.photoeditor.renderer;

class RotationOperation implements IActionQueue.IRotationOperation {
    private float m_angle;

    @Override
    public int getType() {
        return TYPE_ROTATION;
    }

    @Override
    public float getAngle() {
        return m_angle;
    }

    @Override
    public void setAngle(float angle) {
        m_angle = angle;
    }

    @Override
    public String toString() {
        return "RotationOperation [m_angle=" + m_angle + ", getType()=" + ActionQueue.getTypeName(getType()) + "]";
    }

}
