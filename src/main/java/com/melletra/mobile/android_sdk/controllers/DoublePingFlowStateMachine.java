/*
 * Tracks the double ping flow as a table-driven state machine. Each trigger method maps to a fixed
 * event id, and applyEvent looks up the next state in transitions, using the current state's id as
 * the row and the event id as the column. A null cell marks a forbidden transition: the trigger
 * throws IllegalArgumentException and the state stays unchanged. Reads and transitions share one
 * static lock, so a read never sees a half-applied transition. Both constructors build the same
 * table and differ only in the starting state.
 */
package com.melletra.mobile.android_sdk.controllers;

import com.melletra.mobile.android_sdk.def.DoublePingState;

public class DoublePingFlowStateMachine {
    
    private DoublePingState currentState;
    
    /**
     * The row index is the state's getStateId() and the column index is the event id. Each row has
     * seven columns, for events 0 to 6 in this order: codeNotCentered, zoomFinished,
     * lightButUnusableCode, lightAndUsableCode, differentUnusableCode, differentUsableCode,
     * gotParams.
     */
    private final DoublePingState[][] transitions;
    
    /**
     * Static, so every instance uses the same monitor, and reads and transitions of all machines
     * are serialised against each other.
     */
    private static final Object lock = new Object();
    
    public DoublePingFlowStateMachine() {
        this.currentState = DoublePingState.CONTENT;
        
        
        // Example: in FIT_QR, event 3 selects AUTH, while event 1 hits null and throws. The
        // WAITING_FOR_PARAMS and AUTH rows are identical, so gotParams from WAITING_FOR_PARAMS
        // leads to AUTH.
        transitions = new DoublePingState[][]{
                // Transitions from Content:
                new DoublePingState[]{
                        DoublePingState.CENTER_QR,
                        DoublePingState.FIT_QR,
                        DoublePingState.CONTENT,
                        DoublePingState.CONTENT,
                        DoublePingState.CONTENT,
                        DoublePingState.CONTENT,
                        DoublePingState.CONTENT
                },
                // Transitions from centering
                new DoublePingState[]{
                        DoublePingState.CENTER_QR,
                        DoublePingState.FIT_QR,
                        // lightButUnusableCode
                        DoublePingState.CENTER_QR,
                        // lightAndUsableCode
                        DoublePingState.CENTER_QR,
                        // differentUnusableCode
                        DoublePingState.CENTER_QR,
                        // differentUsableCode
                        DoublePingState.CENTER_QR,
                        // gotParams
                        DoublePingState.CENTER_QR
                },
                // Transitions from fitting
                new DoublePingState[]{
                        null, null,
                        DoublePingState.WAITING_FOR_PARAMS,
                        DoublePingState.AUTH,
                        // differentUnusableCode
                        DoublePingState.FIT_QR,
                        DoublePingState.FIT_QR,
                        DoublePingState.FIT_QR
                },
                // Transitions from waiting params
                new DoublePingState[]{
                        null, null, null, null,
                        DoublePingState.WAITING_FOR_PARAMS,
                        DoublePingState.AUTH,
                        DoublePingState.AUTH
                },
                // Transitions from auth
                new DoublePingState[]{
                        null, null, null, null,
                        DoublePingState.WAITING_FOR_PARAMS,
                        DoublePingState.AUTH,
                        DoublePingState.AUTH
                }
        };
    }

    /**
     * Builds the same table as the default constructor but starts in state, which must be non-null
     * because applyEvent calls getStateId on it.
     */
    public DoublePingFlowStateMachine(DoublePingState state) {
        this.currentState = state;

        transitions = new DoublePingState[][]{
                // Transitions from Content:
                new DoublePingState[]{
                        DoublePingState.CENTER_QR,
                        DoublePingState.FIT_QR,
                        DoublePingState.CONTENT,
                        DoublePingState.CONTENT,
                        DoublePingState.CONTENT,
                        DoublePingState.CONTENT,
                        DoublePingState.CONTENT
                },
                // Transitions from centering
                new DoublePingState[]{
                        DoublePingState.CENTER_QR,
                        DoublePingState.FIT_QR,
                        // lightButUnusableCode
                        DoublePingState.CENTER_QR,
                        // lightAndUsableCode
                        DoublePingState.CENTER_QR,
                        // differentUnusableCode
                        DoublePingState.CENTER_QR,
                        // differentUsableCode
                        DoublePingState.CENTER_QR,
                        // gotParams
                        DoublePingState.CENTER_QR
                },
                // Transitions from fitting
                new DoublePingState[]{
                        null, null,
                        DoublePingState.WAITING_FOR_PARAMS,
                        DoublePingState.AUTH,
                        // differentUnusableCode
                        DoublePingState.FIT_QR,
                        DoublePingState.FIT_QR,
                        DoublePingState.FIT_QR
                },
                // Transitions from waiting params
                new DoublePingState[]{
                        null, null, null, null,
                        DoublePingState.WAITING_FOR_PARAMS,
                        DoublePingState.AUTH,
                        DoublePingState.AUTH
                },
                // Transitions from auth
                new DoublePingState[]{
                        null, null, null, null,
                        DoublePingState.WAITING_FOR_PARAMS,
                        DoublePingState.AUTH,
                        DoublePingState.AUTH
                }
        };
    }
    
    /**
     * The new state is committed only when the cell is non-null, so a rejected event leaves
     * currentState as it was. An event id outside 0 to 6, or a state id outside 0 to 4, indexes
     * past the table and throws ArrayIndexOutOfBoundsException instead.
     */
    private void applyEvent(int event) {
        synchronized (lock) {
            DoublePingState newState = transitions[currentState.getStateId()][event];
            
            if(newState != null) {
                currentState = newState;
            } else {
                throw new IllegalArgumentException("Illegal transition: this state cannot receive this "+
                        "event! Current state: " + currentState.name() + " event id: " + event );
            }
        }
    }
    
    
    /**
     * Taken under the same lock as applyEvent, so callers see the state only after a whole
     * transition.
     */
    public DoublePingState getCurrentState() {
        synchronized (lock) {
            return currentState;
        }
    }
    
    /**
     * Event 0. Only CONTENT and CENTER_QR accept it, and both move to CENTER_QR.
     */
    public void triggerCodeNotCentered() {
        applyEvent(0);
    }
    
    /**
     * Event 4. Every state accepts it, and only AUTH changes, dropping back to WAITING_FOR_PARAMS.
     */
    public void triggerDifferentUnusableCode() {
        applyEvent(4);
    }
    
    /**
     * Event 5. Every state accepts it; WAITING_FOR_PARAMS moves to AUTH and the others stay where
     * they are.
     */
    public void triggerDifferentUsableCode() {
        applyEvent(5);
    }
    
    /**
     * Event 6. It has the same targets as event 5.
     */
    public void triggerGotParams() {
        applyEvent(6);
    }
    
    /**
     * Event 3. It leaves CONTENT and CENTER_QR in place, moves FIT_QR to AUTH, and throws in
     * WAITING_FOR_PARAMS or AUTH.
     */
    public void triggerLightAndUsableCode() {
        applyEvent(3);
    }
    
    /**
     * Event 2. It works like event 3, except that FIT_QR goes to WAITING_FOR_PARAMS.
     */
    public void triggerLightButUnusableCode() {
        applyEvent(2);
    }
    
    /**
     * Event 1. Only CONTENT and CENTER_QR accept it, and both move to FIT_QR; any later state
     * throws.
     */
    public void triggerZoomFinished() {
        applyEvent(1);
    }
}
