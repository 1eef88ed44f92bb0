/*
 * Base for server command executors. It holds the command id, type and params. Every status report
 * goes through the three-argument sendStatusAsSafe, which records the status and error, sends them
 * through the API client, and logs the outcome. Subclasses implement execute and call the shorter
 * overloads, which chain Throwable to String to the full form with null jsonData. Static helpers
 * build the JSON-RPC object used to report a status over websockets.
 */
package com.fm.lib.command_executors;

import com.fm.core.enums.ServerCommandStatus;
import com.fm.jdbc.DbApi;
import com.fm.jdbc.DbApiRead;
import com.fm.jdbc.DbApiWrite;
import org.json.JSONObject;
import com.fm.lib.api.service.FmServiceAdapterHolder;
import com.fm.lib.app.Provider;
import com.fm.lib.communication.json.FxJsonObject;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.JsonUtils;
import com.fm.libcore4all.utils.StringUtils;

public abstract class CommandExecutor {
    private static final String TAG = CommandExecutor.class.getName();
    protected final long commandId;
    protected final String commandType;
    protected final FxJsonObject params;
    /**
     * Starts empty and changes only when a STATUS_FAILED is sent or a subclass sets it.
     */
    protected String lastError = "";
    protected ServerCommandStatus serverCommandStatus;

    public CommandExecutor(String commandType, long commandId, FxJsonObject params) {
        this.commandId = commandId;
        this.commandType = commandType;
        // Null params become an empty FxJsonObject, so subclasses can call opt methods without a
        // null check.
        if (params == null) {
            this.params = new FxJsonObject();
        } else {
            this.params = params;
        }
    }

    public abstract void execute();

    public String getLastError() {
        return lastError;
    }

    public String getStatusName(ServerCommandStatus status){
        String result = ServerCommandStatus.getStatusName(status);
        return result;
    }

    public boolean sendErrorStatus(Throwable e) {
        boolean success = sendStatusAsSafe(ServerCommandStatus.STATUS_FAILED, e);
        return success;
    }

    public boolean sendStatusAsSafe(ServerCommandStatus status, Throwable e){
        // A null throwable or a null message both become "", so the error passed on is never null
        // here.
        String error = e == null ? "" : e.getMessage() == null ? "" : e.getMessage();
        boolean success = sendStatusAsSafe(status, error);
        return success;
    }

    public boolean sendStatusAsSafe(ServerCommandStatus status, String error){
        boolean success = sendStatusAsSafe(status, null, error);
        return success;
    }

    public boolean sendStatusAsSafe(ServerCommandStatus serverCommandStatus, String jsonData, String error) {
        boolean success = false;
        StringBuilder sb = new StringBuilder("sendStatusAsSafe: ");
        try{
            ThreadType.checkNoVisualThread();
            // The status is recorded before sending, so it stays set even when the send throws.
            this.serverCommandStatus = serverCommandStatus;
            // Other statuses leave the previous lastError in place.
            if(serverCommandStatus == ServerCommandStatus.STATUS_FAILED){
                lastError = error;
            }
            String message = String.format("Command: id = %s, commandType = %s , status = %s,  getStatusName() = %s, formatErr = %s",
                    commandId, commandType, serverCommandStatus, getStatusName(serverCommandStatus), formatErr(error));
            sb.append("\n").append(message);
            // Ids of zero or below are not sent and count as success. For example, commandId 0
            // returns true with no network call.
            if(commandId > 0) {
                success = Provider.getAppWrapper().getApiClient().sendCommandStatusAtBackThread(commandId, serverCommandStatus, jsonData, error);
            }else{
                success = true;
            }
        }catch(Throwable ex){
            sb.append("\n").append(getConvertUtils().convertThrowableToString(ex));
            Provider.getAppLogger().logError(TAG,"", ex);
        }finally {
            // The finally block logs every attempt, failed ones included, with the final success
            // flag.
            sb.append("\n").append("success = " + success);
            getAppLogger().info(TAG, sb.toString());

            // send info to audio order log
            boolean needToAddToAudioOrderLog = isNeedToAddInfoToAudioOrderLog();
            // Also copies the log to the audio order log for the two audio order executor types;
            // instanceof includes their subclasses.
            if(needToAddToAudioOrderLog){
                getAppLogger().infoForAudioOrderLog(TAG, sb.toString(), null);
            }
        }
        return success;
    }

    protected boolean isNeedToAddInfoToAudioOrderLog() {
        boolean needToAdd = false;
        if(this  instanceof AudioOrderAnswerCommandExecutor){
            needToAdd = true;
        } else if(this instanceof AudioOrderCommandExecutor){
            needToAdd = true;
        }
        return needToAdd;
    }

    /**
     * An error of "timeout" gives ", error: timeout"; null or empty gives "".
     */
    private String formatErr(String error) {
        if(!StringUtils.isEmpty(error)){
            return ", error: " + error;
        }
        return "";
    }

    public DbApi getDbApi(){
        return Provider.getAppWrapper().getDbApi();
    }

    public DbApiRead getDbApiRead() {
        return getDbApi().getDbApiRead();
    }

    public DbApiWrite getDbApiWrite() {
        return getDbApi().getDbApiWrite();
    }

    /**
     * Builds {"jsonrpc":"2.0","id":commandId,"result":{...}}, where the result part comes from the
     * helper below.
     */
    public static JSONObject createJsonToSendStatusAtWebSockets(long commandId, ServerCommandStatus serverCommandStatus, String errorMsg) throws Throwable {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("jsonrpc", "2.0");
        jsonObject.put("id", commandId);

        JSONObject resultAsJson = createJsonObjResultByStatusFtErrMsg(serverCommandStatus, errorMsg);
        jsonObject.put("result", resultAsJson);
        return jsonObject;
    }

    /**
     * The result holds the status id, an empty data object, the build version, and errmess with a
     * null message turned into "".
     */
    protected static JSONObject createJsonObjResultByStatusFtErrMsg(ServerCommandStatus serverCommandStatus, String errorMsg) throws Throwable {
        JSONObject result = new JSONObject();
        result.put("status", serverCommandStatus.getId());
        result.put("data", JsonUtils.EMPTY_JSON_OBJECT);
        result.put("version", FmServiceAdapterHolder.osFtBuildVersion());
        result.put("errmess", ConvertUtils.getInstance().convertNullToEmptyString(errorMsg));
        return result;
    }

    protected IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }

    protected ConvertUtils getConvertUtils() {
        return ConvertUtils.getInstance();
    }
}
