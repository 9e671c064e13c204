/*
 * Declares the Java entry points into the native game engine: lifecycle control, the per-frame
 * step and exit check, and notifications for input, sensors, audio and data paths. Every method is
 * static native, so a call links only after a library exporting it has been loaded, as
 * NuoApplication.onCreate attempts. When NuoApplication.LoadedLibraries() is false, a call may
 * throw UnsatisfiedLinkError.
 */
package com.ralrovan.nuogameentry;

public class NuoApplicationJNI {

    public static native void initJVM();
    
    public static native void startup(int width, int height);
    
    public static native void shutdown();
    
    public static native void suspend();
    
    public static native void resume();
    
    public static native boolean shouldExitMainLoop();
    
    public static native void resize(int width, int height);
    
    public static native void step();

    public static native float getContentScale();

    public static native void setAccelerometerData(float gravityX,
                                                   float gravityY,
                                                   float gravityZ,
                                                   float accelX,
                                                   float accelY,
                                                   float accelZ);
    
    public static native void notifyHeadsetState(boolean connected);

    /**
     * The native side reads arguments by position, so this order, with bAltDown ahead of the
     * coordinates and the other modifiers after them, must stay exactly as the native function
     * expects.
     */
    public static native void mouseEvent(int buttonId,
                                         int eventType,
                                         boolean bAltDown,
                                         float x,
                                         float y,
                                         boolean bOptDown,
                                         boolean bShiftDown,
                                         boolean bCtrlDown);
    
    public static native void touchEvent(int fingerId,
                                         int eventType,
                                         boolean hasFocus,
                                         float x,
                                         float y);
    
    public static native void scrollWheelEvent(float x, float y);

    public static native void backEvent();

    public static native void muteAudio(boolean mute);

    /**
     * Both strings cross into native code as Java strings; any conversion happens on the native
     * side.
     */
    public static native void mountDataPath(String path, String abi);

    public static native void keyDownEvent(int keyCode);

    public static native void keyUpEvent(int keyCode);

    public static native void keyboardChanged(boolean shown);

    public static native void gamepadButtonDownEvent(int deviceId, int buttonCode);

    public static native void gamepadButtonUpEvent(int deviceId, int buttonCode);

    public static native void gamepadAnalogChanged(int deviceId, int keyCode, float value);
}
