/*
 * Carries the parameters for sending logs: a send type, a description and the
 * GetLogCommandExecutor involved. The getters replace a null type with USER and pass the
 * description through ConvertUtils.convertNullToEmptyString. They write the resulting values back
 * into the fields.
 */
package com.fm.lib.core;

import com.fm.core.enums.SendLogsType;
import com.fm.lib.command_executors.GetLogCommandExecutor;
import com.fm.libcore4all.utils.ConvertUtils;

import java.util.Objects;

public class LogsSenderParams {
    private SendLogsType type = SendLogsType.USER;
    private String description = "";
    private GetLogCommandExecutor getLogCommandExecutor;

    public SendLogsType getType() {
        if(type == null)
            type = SendLogsType.USER;

        return type;
    }
    public String getDescription() {
        description = ConvertUtils.getInstance().convertNullToEmptyString(description);
        return description;
    }
    public GetLogCommandExecutor getGetLogCommandExecutor() {
        return getLogCommandExecutor;
    }
    /**
     * Stores the arguments as given, including nulls; the defaults apply only when the getters are
     * read.
     */
    public LogsSenderParams(SendLogsType type, String description, GetLogCommandExecutor getLogCommandExecutor) {
        this.type = type;
        this.description = description;
        this.getLogCommandExecutor = getLogCommandExecutor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LogsSenderParams)) return false;
        LogsSenderParams that = (LogsSenderParams) o;
        // The comparison goes through the getters, so a parameter built with a null type equals
        // one built with USER when the other fields match. Because the getters write back, calling
        // equals or hashCode can change the fields.
        return getType() == that.getType() &&
                Objects.equals(getDescription(), that.getDescription()) &&
                Objects.equals(getGetLogCommandExecutor(), that.getGetLogCommandExecutor());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getType(), getDescription(), getGetLogCommandExecutor());
    }
}
