package com.melrelio.command;

/** Stops a command; its message is the key of the text sent to the sender. */
public final class CommandException extends Exception {

    private static final long serialVersionUID = 1L;

    public CommandException(String messageKey) {
        super(messageKey);
    }
}
