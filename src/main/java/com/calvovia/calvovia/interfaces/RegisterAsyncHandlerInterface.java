package com.calvovia.calvovia.interfaces;

public interface RegisterAsyncHandlerInterface {
    /**
     * resp is the user-facing message. It is null when the server reply could not be parsed.
     */
    void registerHandler(String resp);
}
