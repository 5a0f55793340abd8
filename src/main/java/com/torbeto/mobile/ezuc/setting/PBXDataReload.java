/*
 * Callback contract with a single method, reloadData, for reloading data.
 */
package com.torbeto.mobile.ezuc.setting;

public interface PBXDataReload {

	void reloadData();
}
