package com.calvovia.calvovia.interfaces;

public interface RegisterAsyncHandlerInterface {
    /**
     * resp is the user-facing message, also when the server reply could not be parsed.
     */
    void registerHandler(String resp);
}
