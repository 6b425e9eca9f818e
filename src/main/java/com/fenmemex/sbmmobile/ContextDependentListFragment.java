/*
 * Abstract list-fragment base that keeps a ServerApp, handed in through setLocalContext, in a
 * protected field for its subclasses.
 */
package com.fenmemex.sbmmobile;

import com.fenmemex.mobilecore.homescreen.CommonListFragment;

public abstract class ContextDependentListFragment extends CommonListFragment {

    protected ServerApp localContext;

    public void setLocalContext(ServerApp localContext) {
        this.localContext = localContext;
    }

}
