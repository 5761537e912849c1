/*
 * Stand-in for the multitouch gesture detector library that Funwalk's MapView uses
 * (not served by any registry here). Only the members MapView calls, written from its calls.
 */
package com.almeros.android.multitouch.gesturedetectors;

import android.content.Context;
import android.view.MotionEvent;

public class RotateGestureDetector {

	public interface OnRotateGestureListener {
		boolean onRotate(RotateGestureDetector detector);

		boolean onRotateBegin(RotateGestureDetector detector);

		void onRotateEnd(RotateGestureDetector detector);
	}

	public static class SimpleOnRotateGestureListener implements OnRotateGestureListener {
		public boolean onRotate(RotateGestureDetector detector) {
			return false;
		}

		public boolean onRotateBegin(RotateGestureDetector detector) {
			return true;
		}

		public void onRotateEnd(RotateGestureDetector detector) {
		}
	}

	private final OnRotateGestureListener listener;
	private boolean inProgress;
	private double prevAngle;
	private double currAngle;

	public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
		this.listener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		if (event.getPointerCount() < 2) {
			return false;
		}
		double angle = Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0));
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_POINTER_DOWN:
			prevAngle = currAngle = angle;
			inProgress = listener.onRotateBegin(this);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!inProgress) {
				prevAngle = currAngle = angle;
				inProgress = listener.onRotateBegin(this);
				break;
			}
			currAngle = angle;
			if (listener.onRotate(this)) {
				prevAngle = currAngle;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (inProgress) {
				listener.onRotateEnd(this);
				inProgress = false;
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * @return 上一事件与当前事件两指连线间的夹角(弧度)
	 */
	public float getRotationDegreesDelta() {
		return (float) (prevAngle - currAngle);
	}
}
