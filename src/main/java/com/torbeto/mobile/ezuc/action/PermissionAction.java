/*
 * Deferred step with one method for the granted path and one for refusal.
 */
package com.torbeto.mobile.ezuc.action;

public interface PermissionAction {

    void execute();

    void reject();

}
