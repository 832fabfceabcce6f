/*
 * Turns an action queue into a JSON object with request fields and an "operations" array. Each
 * array entry describes one operation by type, such as filter, rotation, flip, crop or frame. Crop
 * coordinates are written relative to the area left by earlier crops. Numbers are rounded and
 * written as strings. createJSONString turns the same object into indented text. Both return null
 * when there is nothing to write or building fails.
 */
package com.caltefen.photoeditor;

import android.graphics.RectF;

import com.caltefen.photoeditor.renderer.IActionQueue;
import com.caltefen.photoeditor.renderer.ICropPicture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JSONFileBuilder extends JsonParsers {

    /**
     * Scales by 10^decimalPlace, rounds and scales back. Example: round(0.123456f, 4) gives
     * 1234.56, which rounds to 1235 and becomes 0.1235.
     */
    protected static float round(float d, int decimalPlace) {
        return ((float) Math.round(d * Math.pow(10, decimalPlace)))/(float)Math.pow(10, decimalPlace);
    }


    static JSONObject createJSONSObject(String uid, String hash, IActionQueue actionQueue, String token, String time, int frameID, boolean full) {
        try {
            JSONObject mainObject = null;
            int size;
            // size is the last index included. A full export takes every operation, and an empty
            // queue gives -1. Otherwise the export stops at the queue's current position.
            if (full) {
                size = actionQueue.getOperationsCount() - 1;
            } else {
                size = actionQueue.getCurrentPos();
            }


            // No object is built, and null is returned, when there are no operations and frameID
            // is 0. A nonzero frameID with no operations gives an empty operations array.
            if (size >= 0 || frameID!= 0) {
                mainObject = new JSONObject();
                mainObject.put("proc", "offline");
                mainObject.put("uid", uid);
                mainObject.put("hash", hash);
                mainObject.put("token", token);
                mainObject.put("time", time);


                JSONArray operationList = new JSONArray();

                // current visible area in GL coordinates, updated after each crop
                float picWidth = 2, picHeight = 2;
                // The visible area starts as the whole picture in GL coordinates: x from -1 and y
                // from 1 downward, both spanning 2.
                float X0 = -1, Y0 = 1;

                for (int i = 0; i <= size; ++i) {
                    JSONObject jOper = new JSONObject();

                    IActionQueue.IOperation op = actionQueue.getOperation(i);

                    switch (op.getType()) {
                        case IActionQueue.IOperation.TYPE_FILTER:
                        {
                            IActionQueue.IFilterOperation fop = (IActionQueue.IFilterOperation) op;
                            jOper.put("name", fop.getFilterName());
                            break;
                        }
                        case IActionQueue.IOperation.TYPE_ROTATION:
                        {
                            jOper.put("name", "rotation");

                            // The angle is negated, and results that are not above zero get 360
                            // added. Example: getAngle 90 becomes -90, then 270. An angle of 0
                            // becomes 360.
                            float angle = 0 - ((IActionQueue.IRotationOperation) op).getAngle();
                            if (!(angle>0)) angle += 360;
                            jOper.put("angle", Integer.toString(Math.round(angle)));

                            break;
                        }
                        case IActionQueue.IOperation.TYPE_VERT_FLIP:
                            jOper.put("name", "flip");
                            jOper.put("orientation", "v");
                            break;
                        case IActionQueue.IOperation.TYPE_HORIZ_FLIP:
                            jOper.put("name", "flip");
                            jOper.put("orientation", "h");
                            break;
                        case IActionQueue.IOperation.TYPE_CROP: {

                            ICropPicture.CropRect rect = ((IActionQueue.ICropOperation) op).getCurCropRect();

                            jOper.put("name", "crop");
                            // Borders become fractions of the current area, with y measured down
                            // from its top. Example: on the full picture, left -0.5, right 0.5,
                            // top 0.5, bottom -0.5 give x1 0.25, x2 0.75, y1 0.25 and y2 0.75.
                            jOper.put("x1", Float.toString(round((rect.leftBorder - X0) / picWidth, 4)));
                            jOper.put("x2", Float.toString(round((rect.rightBorder - X0) / picWidth, 4)));
                            jOper.put("y2", Float.toString(round((Y0 - rect.bottomBorder) / picHeight, 4)));
                            jOper.put("y1", Float.toString(round((Y0 - rect.topBorder) / picHeight, 4)));

                            // This crop becomes the reference for any later crop. The example
                            // above leaves width 1, height 1, X0 -0.5 and Y0 0.5.
                            picWidth = rect.rightBorder - rect.leftBorder;
                            picHeight = rect.topBorder - rect.bottomBorder;

                            X0 = rect.leftBorder;
                            Y0 = rect.topBorder;

                            break;
                        }
                        case IActionQueue.IOperation.TYPE_FRAME:
                            IActionQueue.IFrameOperation frmop = (IActionQueue.IFrameOperation) op;
                            jOper.put("name", "frame2");
                            jOper.put("num", Integer.toString(frmop.getFrameID()));

                            float pic_angle = 0 - frmop.getAngle();
                            // Unlike rotation, zero stays 0 here. Example: getAngle 30 becomes
                            // -30, then 330.
                            if (!(pic_angle >= 0)) pic_angle += 360;
                            jOper.put("angle", Integer.toString(Math.round(pic_angle)));
                            jOper.put("scale", Float.toString(round(frmop.getScale(), 2)));

                            RectF frame = frmop.getCurPictureSize();
                            RectF picture = frmop.getPrevPictureSize();

                            // The picture centre, moved by the user offset, is measured from the
                            // frame's left and top edges.
                            float centerX = (picture.right + picture.left)/2 + frmop.getPictureOffset().x - frame.left;
                            float centerY = frame.top - ((picture.top + picture.bottom)/2 + frmop.getPictureOffset().y);

                            jOper.put("x", Float.toString(round(centerX/frame.width(), 4)));
                            // RectF.height() is bottom minus top, so dividing by its negation
                            // divides by top minus bottom.
                            jOper.put("y", Float.toString(round(centerY /-frame.height(), 4)));

                            break;

                        default:
                            break;
                    }

                    // Unknown types still add an empty object, so array indices match queue
                    // indices.
                    operationList.put(i, jOper);
                }
                mainObject.put("operations", operationList);
            }

            return mainObject;

        } catch (JSONException e) {
            // Any JSON failure makes the method return null.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses a 4-space indent. The result is null when no object was built or it could not be turned
     * into text.
     */
    static String createJSONString(String uid, String hash, IActionQueue actionQueue, String token, String time, int frameID, boolean full) {
        String result = null;
        try {
            JSONObject resObj = createJSONSObject(uid, hash, actionQueue, token, time, frameID, full);
            if (resObj != null) {
                result = resObj.toString(4);
            }
        } catch (JSONException e) {
        }

        return result;
    }
}
