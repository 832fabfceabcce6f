/*
 * Rebuilds an editing history from JSON into an IActionQueue. The input is an "operations" array
 * of named steps: crop, flip, rotation, frame2, and anything else, which is treated as a filter
 * name. The queue is cleared and the steps are appended in array order. Crop rectangles and frame
 * placement are computed relative to the result of the previous crop, which starts as the full
 * picture in normalized coordinates. A parse error in any step stops the loop and returns false,
 * and the steps queued up to that point remain in the queue.
 */
package com.caltefen.photoeditor;

import android.graphics.PointF;
import android.graphics.RectF;

import com.caltefen.photoeditor.filters.IPicturesFiltersCollection;
import com.caltefen.photoeditor.renderer.IActionQueue;
import com.caltefen.photoeditor.renderer.ICropPicture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to compile operations executed on picture in editor and for fill up application operations sequence.
 * 
 *
 */
public class EditorActionQueueFiller extends JsonParsers {
	
	/**
	 * Fill up the operations queue by the operations applied on picture in editor.
	 * @param queue - operations sequence.
	 * @param strData - string with operations data.
	 * @param filtersCollect - filters collection.
	 * @param pictureRatio - picture ratio (width/height).
	 * @return true if the queue was filled successfully.
	 */
	public static boolean fillActionQueue(IActionQueue queue,String strData,IPicturesFiltersCollection filtersCollect,float pictureRatio){
		// Malformed JSON returns false before the queue is cleared, so an existing queue is left
		// untouched.
		JSONObject data;
		try {
			data = new JSONObject(strData);
		} catch (JSONException err) {
			err.printStackTrace();
			return false;
		}

		return fillActionQueue(queue, data, filtersCollect, pictureRatio);
	}

	/**
	 * Fill up the operations queue by the operations applied on picture in editor.
	 * @param queue - operations sequence.
	 * @param data - json object with operations data.
	 * @param filtersCollect - filters collection.
	 * @param pictureRatio - picture ratio (width/height).
	 * @return true if the queue was filled successfully.
	 */
	public static boolean fillActionQueue(IActionQueue queue,JSONObject data,IPicturesFiltersCollection filtersCollect,float pictureRatio){
		 // The queue is cleared before parsing. Any failure after this point leaves the queue
		 // partly filled.
		 queue.clear();
		 ICropPicture.CropRect prevRect = new ICropPicture.CropRect();
		 // The starting rectangle is the full picture: x runs from -1 to 1, and y runs from
		 // -1/ratio to 1/ratio. For example, ratio 2 gives top 0.5 and bottom -0.5.
		 prevRect.bottomBorder = -1.0f / pictureRatio;
		 prevRect.leftBorder = -1.0f;
		 prevRect.rightBorder = 1.0f;
		 prevRect.topBorder = 1.0f / pictureRatio;
			JSONObject operation;
			boolean ok = false;
			 
			try {
				// A missing or non-array "operations" field throws here, which is caught below,
				// and the method returns false.
				JSONArray actionArray = (JSONArray)data.get("operations");
				
				for (int i = 0; i < actionArray.length(); ++i){
					operation = actionArray.getJSONObject(i);
					String operName = operation.getString("name");
					if (operName.equals("crop")){
						IActionQueue.ICropOperation oper = (IActionQueue.ICropOperation)queue.createOperation(IActionQueue.IOperation.TYPE_CROP);
						ICropPicture.CropRect rect = new ICropPicture.CropRect();
						float w = prevRect.rightBorder - prevRect.leftBorder;
						float h = prevRect.topBorder - prevRect.bottomBorder;
						float X0 = prevRect.leftBorder;
						float Y0 = prevRect.topBorder;
						// The crop fields are fractions of the previous rectangle, with y measured
						// down from its top edge. Example: for the rectangle left -1, right 1, top
						// 0.5, bottom -0.5 and the fields x1 0.25, x2 0.75, y1 0, y2 0.5, the
						// result is left -0.5, right 0.5, top 0.5, bottom 0.
						rect.bottomBorder = Y0 - Float.parseFloat(operation.getString("y2")) * h;
						rect.topBorder = Y0 - Float.parseFloat(operation.getString("y1")) * h;
						rect.leftBorder = X0 + Float.parseFloat(operation.getString("x1")) * w;
						rect.rightBorder = X0 + Float.parseFloat(operation.getString("x2")) * w;
						oper.setCurCropRect(rect);
						// Later crops and frames are measured inside this rectangle, so crops
						// nest.
						prevRect = rect;
						queue.addOperation(oper);
					}
					else if (operName.equals("flip")){
						String flipType = operation.getString("orientation");
						// Only "h" gives a horizontal flip. Any other orientation string is
						// treated as vertical.
						if (flipType.equals("h")){
							IActionQueue.IHorizFlipOperation oper = (IActionQueue.IHorizFlipOperation)queue.createOperation(IActionQueue.IOperation.TYPE_HORIZ_FLIP);
							queue.addOperation(oper);
						}
						else {
							IActionQueue.IVertFlipOperation oper = (IActionQueue.IVertFlipOperation)queue.createOperation(IActionQueue.IOperation.TYPE_VERT_FLIP);
							queue.addOperation(oper);
						}
					}
					else if (operName.equals("rotation")){
						IActionQueue.IRotationOperation oper = (IActionQueue.IRotationOperation)queue.createOperation(IActionQueue.IOperation.TYPE_ROTATION);
						// The stored angle is the negated input, moved into range when it exceeds
						// 180. Example: an input of -270 becomes 270, then -90. An input of 30
						// becomes -30.
						float angle = 0.0f - Float.parseFloat(operation.getString("angle"));
						if (angle > 180.0f){
							angle -= 360.0f; //To provide correct roatation when angle more 180
						}
						oper.setAngle(angle);
						queue.addOperation(oper);
					}
					else if (operName.equals("frame2")){
						int frameID = Integer.parseInt(operation.getString("num"));
						float angle = Float.parseFloat(operation.getString("angle"));
						float scale = Float.parseFloat(operation.getString("scale"));
						float centerX = Float.parseFloat(operation.getString("x"));
						float centerY = Float.parseFloat(operation.getString("y"));
						
						IActionQueue.IFrameOperation frmOper = (IActionQueue.IFrameOperation)queue.createOperation(IActionQueue.IOperation.TYPE_FRAME);
						frmOper.setFrameID(frameID);
						frmOper.setAngle(angle);
						frmOper.setScale(scale);
						
						float w = prevRect.rightBorder - prevRect.leftBorder;
						float h = prevRect.topBorder - prevRect.bottomBorder;
						float ratio = w / h;
						float frameCenterX = (prevRect.rightBorder + prevRect.leftBorder) / 2.0f;
						float frameCenterY = (prevRect.topBorder + prevRect.bottomBorder) / 2.0f;
						float frameW;
						float frameH;
						// For these frame IDs the frame is a square whose side is the shorter side
						// of the previous rectangle. Other IDs use the full rectangle.
						if (frameID == 3 || frameID == 8 || frameID == 9 || frameID == 10 || frameID == 11 || frameID == 13 || frameID == 14){
							if (ratio > 1.0f){
								frameW = h;
								frameH = h;
								}
							else {
								frameW = w;
								frameH = w;
								}
							}
						else {
							frameW = w;
							frameH = h;
						}
						
						// These expressions reduce to offsetX = frameW*(centerX-0.5) and offsetY =
						// frameH*(centerY+0.5). Example: frameW 2 and centerX 0.5 give offsetX 0.
						float offsetX = centerX * frameW - frameCenterX + (frameCenterX - frameW / 2.0f);
						float offsetY = frameCenterY + frameH / 2.0f - frameCenterY + centerY * frameH;
						frmOper.setPictureOffset(new PointF(offsetX, offsetY));
						// The RectF is built in the order left, top, right, bottom. In these
						// coordinates top is greater than bottom.
						frmOper.setPrevPictureSize(new RectF(prevRect.leftBorder, prevRect.topBorder, prevRect.rightBorder, prevRect.bottomBorder));	
						queue.addOperation(frmOper);
					}
					else {
						IActionQueue.IFilterOperation oper = (IActionQueue.IFilterOperation)queue.createOperation(IActionQueue.IOperation.TYPE_FILTER);
						String filterName = operation.getString("name");
						oper.setFilterName(filterName);
						queue.addOperation(oper);
					}
				}
				// Reached only when every operation parsed. Any exception, including a failed cast
				// or a number that cannot be parsed, skips this line.
				ok = true;
			} catch (Exception e)
			{
			}
			 
		return ok;
	}
}
