/*
 * Keeps a state history as a stack whose top is the current state, changed only through
 * performTransition.
 */
package com.melletra.mobile.android_sdk.util;

import java.util.EmptyStackException;
import java.util.Stack;

public class StackFSM<T> {

    public enum StackAction {
        REPLACE,
        PUSH,
        POP,
        NOTHING
    }

    private Stack<T> mStack;

    public StackFSM(final T initState) {
        mStack = new Stack<>();
        mStack.push(initState);
    }

    /**
     * Returns null once pops have emptied the stack.
     */
    public T getCurrentState() {
        T top;
        try {
            top = mStack.peek();
        } catch (EmptyStackException e) {
            top = null;
        }
        return top;
    }

    /**
     * The state argument is used only by PUSH and REPLACE. POP or REPLACE on an empty stack throws
     * EmptyStackException, and REPLACE pops before pushing, so it never grows the stack.
     */
    public void performTransition(final StackAction action, final T state) {
        switch (action) {
            case POP:
                mStack.pop();
                break;
            case PUSH:
                mStack.push(state);
                break;
            case REPLACE:
                mStack.pop();
                mStack.push(state);
                break;
            case NOTHING:
                break;
            default:
                throw new IllegalArgumentException("Illegal transition: this state cannot receive this event!");
        }
    }
}
