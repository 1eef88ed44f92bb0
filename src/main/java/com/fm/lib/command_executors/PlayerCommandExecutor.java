/*
 * Groups the executors for the play, stop and next player commands. Each one gets the app's player
 * through checkAppPlayer, which sends STATUS_FAILED itself when the player is missing, so execute
 * just returns. Otherwise play and stop act on the player directly, reporting STATUS_DONE or the
 * thrown error as STATUS_FAILED, while next queues an action and reports DONE.
 */
package com.fm.lib.command_executors;

import com.fm.core.CustomPlayerAction;
import com.fm.core.enums.CustomPlayerActionSource;
import com.fm.core.enums.CustomPlayerActionType;
import com.fm.core.enums.ServerCommandStatus;
import com.fm.lib.app.Provider;
import com.fm.lib.communication.json.FxJsonObject;
import com.fm.lib.player.CustomPlayer;
import com.fm.lib.tasks.CustomPlayerOperationsThread;

public class PlayerCommandExecutor {

    protected static abstract class PlayerExecutor extends CommandExecutor{

        public PlayerExecutor(String commandType, long commandId, FxJsonObject params) {
            super(commandType, commandId, params);
        }

        protected String getTAG(){
            return getClass().getName();
        }

        /**
         * Returns null after the failure has already been sent. Callers must return at once so
         * that no second status follows.
         */
        protected CustomPlayer checkAppPlayer(){
            CustomPlayer player = Provider.getAppWrapper().getPlayer();
            if ( player == null ) {
                final String error = "Provider.getAppWrapper().getPlayer() is null";
                sendStatusAsSafe(ServerCommandStatus.STATUS_FAILED, error);
            }
            return player;
        }
    }

    public static class PlayExecutor extends PlayerExecutor {

        public PlayExecutor(String commandType, long commandId, FxJsonObject params) {
            super(commandType, commandId, params);
        }

        @Override
        public void execute() {


            final CustomPlayer player = checkAppPlayer();
            if ( player == null ) {
                return;
            }

            try {
                // start runs before playAsync(true). A throw from either skips the DONE report and
                // sends the error as STATUS_FAILED.
                player.start();
                player.playAsync(true);
                this.sendStatusAsSafe(ServerCommandStatus.STATUS_DONE, "");
            } catch (Throwable e) {
                this.sendErrorStatus(e);
            }
        }
    }

    public static class PauseExecutor extends PlayerExecutor {

        public PauseExecutor(String commandType, long commandId, FxJsonObject params) {
            super(commandType, commandId, params);
        }

        @Override
        public void execute() {
            final CustomPlayer player = checkAppPlayer();
            if ( player == null ) {
                return;
            }
            try {
                // A throw from stop is reported through sendErrorStatus instead of DONE.
                player.stop();
                this.sendStatusAsSafe(ServerCommandStatus.STATUS_DONE, "");
            } catch (Throwable e) {
                this.sendErrorStatus(e);
            }
        }
    }

    public static class NextExecutor extends PlayerExecutor {

        public NextExecutor(String commandType, long commandId, FxJsonObject params) {
            super(commandType, commandId, params);
        }

        @Override
        public void execute() {
            final CustomPlayer player = checkAppPlayer();
            if ( player == null ) {
                return;
            }
            // Next is queued on CustomPlayerOperationsThread rather than run on the player, so
            // DONE means the action was queued. The player lookup serves only as a presence check.
            CustomPlayerAction customPlayerAction = new CustomPlayerAction(CustomPlayerActionType.PLAY_NEXT, CustomPlayerActionSource.PLAYER_COMMAND_EXECUTOR_NextExecutor_execute);
            CustomPlayerOperationsThread.getInstance().addEvent(customPlayerAction);
            this.sendStatusAsSafe(ServerCommandStatus.STATUS_DONE, "");
        }
    }

}
