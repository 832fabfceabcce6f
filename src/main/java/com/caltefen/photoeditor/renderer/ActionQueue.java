/*
 * Keeps an undo/redo history of picture edit operations as a linked list plus a cursor,
 * m_curLocation, on the last applied one. addOperation drops everything after the cursor before
 * appending. getPrevOperation and getNextOperation walk the cursor back and forward, returning
 * null at either end, while getOperation and setCurrentPos jump straight to a position.
 * createOperation only builds an empty operation of a given type for the caller to fill and then
 * add.
 */
package com.caltefen.photoeditor.renderer;

import java.util.LinkedList;

class ActionQueue implements IActionQueue {
    private  LinkedList<IOperation> m_operList=new LinkedList<IOperation>();
    /**
     * Cursor into m_operList, where -1 means before the first operation; setCurrentPos accepts
     * only -1 through size-1.
     */
    int     m_curLocation=-1;
    
    @Override
    public void addOperation( IOperation operation) {
        // Trims the redo tail: with 4 operations and the cursor at 1, indices 3 and 2 are removed,
        // the new operation lands at index 2 and the cursor moves to 2.
        if(m_curLocation!=-1 || m_curLocation != m_operList.size()-1 )
            while(m_curLocation != m_operList.size()-1)
                m_operList.removeLast();
        m_operList.add(operation);
        m_curLocation++;
    }

    @Override
    public int getOperationsCount() {
        return m_operList.size();
    }

    @Override
    public IOperation getOperation(int position) {
        // Moves the cursor to position as a side effect, so the next getPrevOperation returns this
        // same operation.
        m_curLocation=position;
        return m_operList.get(position);
    }

    @Override
    public IOperation getLastOperation() {
        return m_operList.getLast();
    }

    @Override
    public IOperation getPrevOperation() {
        IOperation operation;
        if(m_curLocation==-1)    
            operation= null; // its impossible to go back 
        else {
            // Undo order: returns the operation at the cursor, then steps back; from cursor 2 it
            // returns operation 2 and leaves the cursor at 1.
            operation=m_operList.get(m_curLocation);
            m_curLocation--;
        }
        return operation;
    }

    @Override
    public IOperation getNextOperation() {
        IOperation operation;
        if(m_curLocation == m_operList.size()-1)    
            operation= null; // its impossible to go forward 
        else {
            // Redo order is the reverse: step forward first, then return the newly current
            // operation.
            m_curLocation++;
            operation=m_operList.get(m_curLocation);
        }
        return operation;
    }

    @Override
    public int getCurrentPos() {
        return m_curLocation;
    }

    @Override
    public void clear() {
        m_curLocation=-1;
        m_operList.clear();        
    }

    @Override
    public void setCurrentPos(int pos) {
        // Values outside -1..size-1 are ignored, leaving the cursor unchanged.
        if( pos>=-1 && pos<=(m_operList.size()-1)  )
            m_curLocation=pos;

    }
    
    @Override
    public IOperation  createOperation(int operationType) {
        IOperation resOper=null;
        switch(operationType) {
        case IOperation.TYPE_ROTATION:
            resOper=new RotationOperation();
            break;
        case IOperation.TYPE_VERT_FLIP:
            resOper=new VertFlipOperation();
            break;
        case IOperation.TYPE_HORIZ_FLIP:
            resOper=new HorizFlipOperation();
            break;
        case IOperation.TYPE_CROP:
            resOper=new CropOperation();
            break;
        case IOperation.TYPE_FILTER:
            resOper=new FilterOperation();
            break;
        case IOperation.TYPE_FRAME:
            resOper=new FrameOperation();
            break;
        case IOperation.TYPE_ENHANCE:
            resOper=new EnhanceOperation();
            break;
        case IOperation.TYPE_STICKER:
            resOper=new StickerOperation();
            break;
            
        }
        // Null for any type not listed; the new operation is not added to the queue.
        return resOper;
    }
    
    @Override
    public IActionQueue clone() {
        ActionQueue  r = new ActionQueue();
        r.m_curLocation=m_curLocation;
      
        // LinkedList.clone is shallow, so both queues share the same operation objects while their
        // lists and cursors stay independent.
        r.m_operList=(LinkedList<IOperation>) m_operList.clone();
  
        return r;
    }

    @Override
    public void delLastOperation() {
        // Does nothing while the cursor is -1, even if the list holds operations; otherwise the
        // last element goes and the cursor drops by one wherever it was.
        if( m_curLocation != -1){
            m_curLocation--;
            m_operList.removeLast();
        }
        
    }

    @Override
    public void delOperation(IOperation operation) {
        int pos = m_operList.indexOf(operation);
        if (pos != -1) {
            m_operList.remove(pos);
            // Removal at or before the cursor shifts it left: with the cursor at 3, removing index
            // 1 gives cursor 2, still on the same operation.
            if (pos <= m_curLocation)
                m_curLocation--;
        }
    }

    @Override
    public String toString() {
        String listString="";
  
        for (IOperation operation : m_operList)
        {
            listString += operation + "; ";
        }
        
        return "ActionQueue [m_operList=" + listString + ", m_curLocation=" + m_curLocation + "]";
    }

    /**
     * Readable label used by the operations' toString methods; any unlisted type gets a fixed
     * fallback label.
     */
    public static final String getTypeName( int type) {
     
        final String s;
        switch(type) {
            case IOperation.TYPE_CROP : 
                s="Crop"; 
                break;
            case IOperation.TYPE_ENHANCE: 
                s="Enhance"; 
                break;
            case IOperation.TYPE_FILTER: 
                s="Filter"; 
                break;
            case IOperation.TYPE_FRAME: 
                s="Frame"; 
                break;
            case IOperation.TYPE_HORIZ_FLIP: 
                s="Hor Flip"; 
                break;
            case IOperation.TYPE_ROTATION: 
                s="Rotation"; 
                break;
            case IOperation.TYPE_STICKER: 
                s="Sticker"; 
                break;
            case IOperation.TYPE_VERT_FLIP: 
                s="Vert Flip"; 
                break;
            default:
                s="Inknown"; 
                break;
        }
        return s;
    }
}
