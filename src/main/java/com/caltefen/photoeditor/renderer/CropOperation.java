/*
 * Crop entry for the action queue: stores the crop rectangle given by the caller and reports
 * TYPE_CROP, with toString printing both.
 */
package com.caltefen.photoeditor.renderer;

class CropOperation implements IActionQueue.ICropOperation  {
    private   ICropPicture.CropRect m_curCropRecr;    
    
    @Override
    public int getType() {
        return TYPE_CROP;
    }

    @Override
    public ICropPicture.CropRect getCurCropRect() {
        return m_curCropRecr;
    }

    @Override
    public void setCurCropRect(ICropPicture.CropRect r) {
        // Keeps the reference as passed; it stays null until set.
        m_curCropRecr=r;
    }

    @Override
    public String toString() {
        return "CropOperation [m_curCropRecr=" + m_curCropRecr + ", getType()=" + ActionQueue.getTypeName(getType()) + "]";
    }

}
