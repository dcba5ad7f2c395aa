/*
 * Holds the current step of the scan flow and moves it through a fixed transition table, throwing
 * on any event the current state does not accept.
 */
package com.melletra.mobile.android_sdk.controllers;

import com.melletra.mobile.android_sdk.def.ThreeStepsState;

/**
 * State machine to manage the 3-steps flow of centering, zoomin and scanning the code
 */

public class ThreeStepsFlowStateMachine {

	/**
	 * Static, so every instance shares one lock.
	 */
	private static final Object lock = new Object();
	
	/**
	 * Rows are indexed by the state's getStateId() and columns by event: 0 code not centered, 1
	 * zoom finished, 2 light on. A null entry rejects that pair, so the state with id 3 accepts no
	 * event.
	 */
	private final ThreeStepsState[][] transitions = {
			{ThreeStepsState.CENTER_QR, ThreeStepsState.FIT_QR, ThreeStepsState.CONTENT},
			{ThreeStepsState.CENTER_QR, ThreeStepsState.FIT_QR, ThreeStepsState.CENTER_QR},
			{null, null, ThreeStepsState.AUTH},
			{null, null, null}
	};
	
	private ThreeStepsState currentState;
	
	public ThreeStepsFlowStateMachine(){
		currentState = ThreeStepsState.CONTENT;
	}
	
	public ThreeStepsFlowStateMachine(ThreeStepsState state){
		currentState = state;
	}
	
	private void applyEvent(int event){
		synchronized (lock) {
			ThreeStepsState nextState = transitions[currentState.getStateId()][event];
			if (nextState != null) {
				currentState = nextState;
			} else {
				throw new IllegalArgumentException("Illegal transition: this state cannot receive this event! Current state: " + currentState.name() + " event id: " + event);
			}
		}
	}
	
	public ThreeStepsState getCurrentState(){
        synchronized (lock) {
            return currentState;
        }
    }

	public void triggerCodeNotCentered(){
		applyEvent(0);
	}

	public void triggerLightIsOn(){
		applyEvent(2);
	}

	public void triggerZoomFinished(){
		applyEvent(1);
	}
	
}
