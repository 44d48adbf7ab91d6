/*
 * Holds one static flag, isRun, shared across the process and false by default.
 */
package com.gartavik.ScreenCapture.Others;

public class ServiceCheck {
    public static boolean isRun=false;
    public ServiceCheck(){
    }
}
