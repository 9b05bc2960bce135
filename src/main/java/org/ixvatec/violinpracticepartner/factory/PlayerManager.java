package org.ixvatec.violinpracticepartner.factory;

import android.content.Context;

import org.ixvatec.violinpracticepartner.player.Player;
import org.ixvatec.violinpracticepartner.player.ServicePlayer;

public class PlayerManager {
    private static PlayerManager instance;
    private Player player;
    public static PlayerManager getInstance(){
        if(instance==null)
            instance = new PlayerManager();
        return instance;
    }
    /**
     * Must run before getPlayer, which returns null until then. Calling it again replaces the
     * previous player.
     */
    public void init(Context context) {
        player = new ServicePlayer(context);
    }
    public Player getPlayer(){
        return player;
    }
}
