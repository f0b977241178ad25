package org.melvono.gesture.core;

/**
 * Callbacks for finding, selecting, moving and scaling objects by touch.
 */

public interface ObjectTransformer {

    Object getDraggableObjectAtPoint(TouchState touchState);

    /**
     * Writes into objPosAndScaleOut instead of returning a new state.
     */
    void getPositionAndScale(Object obj, PositionAndScaleState objPosAndScaleOut);

    boolean setPositionAndScale(Object obj,
            PositionAndScaleState newObjPosAndScale, TouchState touchState);

    void selectObject(Object obj, TouchState touchState);

}
