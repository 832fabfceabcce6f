package com.caltefen.photoeditor.renderer;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Pair;

/**
 * Defines queue of render operation that can be applied on viewed Picture
 * Queue have position to run forward and backward Support
 */
public interface IActionQueue {
    /**
     * Interface describe a queue operation
     * All Operation should have TYPE constant that represent Operation
     */
    interface IOperation {
        /** This constants used to identify operation type. */
        public static int TYPE_ROTATION   = 0;
        public static int TYPE_VERT_FLIP  = 1;
        public static int TYPE_HORIZ_FLIP = 2;
        public static int TYPE_CROP       = 3;
        public static int TYPE_FILTER     = 4;
        public static int TYPE_FRAME      = 5;
        public static int TYPE_ENHANCE    = 6;
        public static int TYPE_STICKER    = 7;

        /**
         * @return  Type of operation
         */
        int getType();
    }

    public interface  IRotationOperation extends IOperation {
        float   getAngle();
        void    setAngle(float angle);
        
    }
    
    public interface IVertFlipOperation extends IOperation{

        
    }
    public interface  IHorizFlipOperation extends IOperation{

    }
    
    public interface ICropOperation extends IOperation{
        ICropPicture.CropRect   getCurCropRect();
        void       setCurCropRect(ICropPicture.CropRect r);
        
    }
    
    public interface IFilterOperation extends IOperation{
        /**
         * Array of Options, each option described as:
         *   String - name of the option
         *   Object - value of the option
         */
        void setFilterOptionStr( Pair<String,Object>[] options);
        
        Pair<String,Object>[] getFilterOptionStr();
        
        void setFilterID(int id);
        
        int getFilterID();
        /**
         *   Optional name of the filter
         */
        void setFilterName(String name);
        
        String getFilterName();
     
    }
  
    /**
     *  Frame Operation describes current picture Rect  and frame parameters
     */
    public interface IFrameOperation extends IOperation  {
        
        void   setFrameID(int  id);
        
        int    getFrameID();
        
        void   setPictureOffset(PointF offset);
        
        PointF getPictureOffset();
        
        void   setScale(float  scale);
        
        float  getScale();
        
        void   setPrevPictureSize(RectF prevSize);
        
        RectF  getPrevPictureSize();
        
        void   setCurPictureSize(RectF curSize);
        
        RectF  getCurPictureSize();
        
        void   setAngle(float  angle);
        
        float  getAngle();
        
        void setFrameType(boolean isSquare);
        
        boolean getFrameType();
    }
    
    public interface IEnhanceOperation extends IFilterOperation{
        
   }

    public interface IStickerOperation extends IFilterOperation{
        
    }

    /**
     *  Add Operation to  Queue
     * @param operation Operation that need to add
     */
    public void addOperation( IOperation operation);

    /**
     * @return  Operation Count
     */
    public int getOperationsCount();
    
    public IOperation getOperation( int position);

    public IOperation getLastOperation();
    
    public IOperation getPrevOperation();

    public IOperation getNextOperation();
    
    public int getCurrentPos();

    public void setCurrentPos(int pos);
    
    public void clear();
    
    public IOperation  createOperation(int operationType);

    public IActionQueue clone();
    
    public void delLastOperation();

    /**
     * Removes this operation wherever it is; the current position keeps pointing at the same
     * operation, or at the one before a removed current one.
     */
    public void delOperation(IOperation operation);
}
