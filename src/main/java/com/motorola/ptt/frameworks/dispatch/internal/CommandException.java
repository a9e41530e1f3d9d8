/*
 * Unchecked exception carrying one of a fixed set of command error kinds, plus an extended error
 * code used by the EXTENDED_ERROR and CMS_ERROR kinds. fromRilErrno turns an integer error number
 * and an extended code into an instance, and callers read the kind and code back through the
 * getters.
 */
package com.motorola.ptt.frameworks.dispatch.internal;

import com.motorola.ptt.frameworks.logger.OLog;

public class CommandException extends RuntimeException {

    public enum Error {
        INVALID_RESPONSE, 
          RADIO_NOT_AVAILABLE, 
          GENERIC_FAILURE, 
          PASSWORD_INCORRECT, 
          SIM_PIN2, 
          SIM_PUK2, 
          REQUEST_NOT_SUPPORTED, 
          OP_NOT_ALLOWED_DURING_VOICE_CALL, 
          OP_NOT_ALLOWED_BEFORE_REG_NW, 
          SMS_FAIL_RETRY, 
          EXTENDED_ERROR,
          CMS_ERROR
    }

    /**
     * Extended code stored by the single-argument constructor, and so by every kind fromRilErrno
     * creates except EXTENDED_ERROR and CMS_ERROR.
     */
    public static final int INVALID_EXT_ERROR = -1;
    private final Error e;
    private final int ext_error;

    public CommandException(final Error e) {
        // The exception message is the enum constant's name.
        super(e.toString());
        this.e = e;
        ext_error = INVALID_EXT_ERROR;
    }

    public CommandException(final Error e, final int ext_error) {
        super(e.toString());
        this.e = e;
        this.ext_error = ext_error;
    }

    /**
     * Maps -1 and 1 through 9 to their fixed kinds, and 100 and 101 to the two kinds that keep
     * ril_ext_err; otherwise ril_ext_err is ignored. Zero returns null, so callers must null-check
     * before throwing. Any other value, such as 42, is logged and reported as INVALID_RESPONSE.
     */
    public static CommandException fromRilErrno(int ril_errno, int ril_ext_err) {
        switch (ril_errno) {
            case -1:
                return new CommandException(Error.INVALID_RESPONSE);
            case 1:
                return new CommandException(Error.RADIO_NOT_AVAILABLE);
            case 2:
                return new CommandException(Error.GENERIC_FAILURE);
            case 3:
                return new CommandException(Error.PASSWORD_INCORRECT);
            case 4:
                return new CommandException(Error.SIM_PIN2);
            case 5:
                return new CommandException(Error.SIM_PUK2);
            case 6:
                return new CommandException(Error.REQUEST_NOT_SUPPORTED);
            case 7:
                return new CommandException(Error.OP_NOT_ALLOWED_DURING_VOICE_CALL);
            case 8:
                return new CommandException(Error.OP_NOT_ALLOWED_BEFORE_REG_NW);
            case 9:
                return new CommandException(Error.SMS_FAIL_RETRY);
            case 100:
                return new CommandException(Error.EXTENDED_ERROR, ril_ext_err);
            case 101:
                return new CommandException(Error.CMS_ERROR, ril_ext_err);
            case  0:
                return null;
        }

        OLog.e("IDEN", "Unrecognized RIL errno " + ril_errno);
        return new CommandException(Error.INVALID_RESPONSE);
    }

    public Error getCommandError() {
        return e;
    }

    public int getExtendedError() {
        return ext_error;
    }

}
