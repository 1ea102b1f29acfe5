/*
 * Mutable holder for how SQL errors should be handled: which action to take, a
 * NONE/COMMIT/ROLLBACK parameter for each action, an exit code, whether to exit with the SQL code,
 * and a flag for a setup error. It has no logic beyond plain getters and setters, so all behaviour
 * comes from the field defaults and whatever callers set.
 */
package com.aliyun.polardb2.events;

public class SQLErrorEvent {
    public static enum ACTION_TYPE {
        EXIT,
        CONTINUE;
    }

    public static enum PARAMETER_TYPES {
        NONE,
        COMMIT,
        ROLLBACK;
    }

    public ACTION_TYPE getAction() {
        return action;
    }

    public void setAction(ACTION_TYPE action) {
        this.action = action;
    }

    public PARAMETER_TYPES getContinueParameter() {
        return continueParameter;
    }

    public void setContinueParameter(PARAMETER_TYPES continueParameter) {
        this.continueParameter = continueParameter;
    }

    public PARAMETER_TYPES getExitParameter() {
        return exitParameter;
    }

    public void setExitParameter(PARAMETER_TYPES exitParameter) {
        this.exitParameter = exitParameter;
    }

    public int getExitCode() {
        return exitCode;
    }

    public void setExitCode(int exitCode) {
        this.exitCode = exitCode;
    }

    public boolean isExitSQLCode() {
        return exitSQLCode;
    }

    public void setExitSQLCode(boolean exitSQLCode) {
        this.exitSQLCode = exitSQLCode;
    }

    /**
     * A fresh instance means continue on error with no commit or rollback, exit code 0, and
     * neither flag set.
     */
    private ACTION_TYPE action = ACTION_TYPE.CONTINUE;
    private PARAMETER_TYPES continueParameter = PARAMETER_TYPES.NONE;
    private PARAMETER_TYPES exitParameter = PARAMETER_TYPES.NONE;
    private boolean exitSQLCode = false;
    private boolean hasSetupError = false;
    
    public boolean isHasSetupError()
    {
        return hasSetupError;
    }
    
    public void setHasSetupError(boolean hasSetupError)
    {
        this.hasSetupError = hasSetupError;
    }

    private int exitCode = 0;
}
