/*
 * Marker interface with no methods; implementing it adds no behavior.
 */
package com.torbeto.mobile.ezuc.bean;

public interface PhotoLoadTask {
}
