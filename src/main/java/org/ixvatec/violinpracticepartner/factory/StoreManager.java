package org.ixvatec.violinpracticepartner.factory;

import android.content.Context;

import org.ixvatec.violinpracticepartner.player.Player;
import org.ixvatec.violinpracticepartner.player.ServicePlayer;

public class StoreManager {
    private static StoreManager instance;
    private Player store;
    public static StoreManager getInstance(){
        if(instance==null)
            instance = new StoreManager();
        return instance;
    }
    /**
     * Must run before getStore, which returns null until then. Calling it again replaces the
     * previous player.
     */
    public void init(Context context) {
        store = new ServicePlayer(context);
    }
    public Player getStore(){
        return store;
    }
}
