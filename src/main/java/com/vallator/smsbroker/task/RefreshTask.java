/*
 * Runnable that, each time it runs, asks the SBEventManager supplied at construction to refresh,
 * and holds no other state.
 */
package com.vallator.smsbroker.task;

import com.vallator.smsbroker.manager.SBEventManager;
import com.vallator.smsbroker.model.AbstractSms;

import org.springframework.beans.factory.annotation.Autowired;

public class RefreshTask<C, S extends AbstractSms> implements Runnable{
    
    private final SBEventManager<C, S> sBEventManager;
    
    /**
     * <p>
     * Constructor for RefreshTask.</p>
     */
    @Autowired
    public RefreshTask(final SBEventManager<C, S> sBEventManager) {
        this.sBEventManager      = sBEventManager;
    }

    /**
     * Declared final, so subclasses cannot replace this single call to refresh.
     */
    @Override
    public final void run() {
        //start refresh operation
        sBEventManager.refresh();
    }
}
