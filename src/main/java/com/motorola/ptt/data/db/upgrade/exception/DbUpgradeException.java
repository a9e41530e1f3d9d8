/*
 * Checked exception for database upgrade failures; each of its four constructors only passes an
 * optional message and cause on to Exception.
 */
package com.motorola.ptt.data.db.upgrade.exception;

public class DbUpgradeException extends Exception {

    private static final long serialVersionUID = -1986434022982349014L;

    public DbUpgradeException() {
        super();
    }

    public DbUpgradeException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public DbUpgradeException(String detailMessage) {
        super(detailMessage);
    }

    public DbUpgradeException(Throwable throwable) {
        super(throwable);
    }

}
