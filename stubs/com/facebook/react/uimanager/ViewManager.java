package com.facebook.react.uimanager;

/** Stand-in for React Native's ViewManager (a native view JS can place); no package here has one. */
public abstract class ViewManager {
}
