/*
 * Gives each agent the application context and registers it with the default EventBus when it is
 * built. onAgentDestroy must be called to unregister it, or the bus keeps the agent reachable.
 */
package com.torbeto.mobile.ezuc.agent;

import android.content.Context;

import com.torbeto.mobile.ezuc.event.EventBusMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseAgent {
    protected final Context context;
    
    public BaseAgent(Context context) {
        this.context = context.getApplicationContext();
        EventBus.getDefault().register(this);
    }
    
    /**
     * Agent 一定要在自己物件被刪除時將自己unregister掉
     */
    public void onAgentDestroy() {
        EventBus.getDefault().unregister(this);
    }

    protected WebAgent getWebAgent() {
        return WebAgent.getInstance(context);
    }

    /**
     * An empty subscriber of a fixed event type, so register succeeds even for subclasses that
     * declare no handler of their own.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageBase(EventBusMessage eventBusMessage) {
    }
}
