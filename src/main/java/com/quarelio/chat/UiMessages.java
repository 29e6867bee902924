package com.quarelio.chat;

import java.io.IOException;

/** The text a person sees for a failure. */
final class UiMessages {
    private UiMessages() {}

    static String message(Exception error) {
        // The service's own message, and plain IOExceptions, which this code writes for people.
        if (error instanceof ApiClient.ApiException) return error.getMessage();
        // Exact class only: subclasses such as timeouts, and a plain IOException without a
        // message, get the connection text below.
        if (error.getClass() == IOException.class && error.getMessage() != null) return error.getMessage();
        // No route, timeouts, unknown hosts, broken connections.
        if (error instanceof IOException) return "Check your connection and try again.";
        String message = error.getMessage();
        // Other failures show their own message. A null or empty one gets the generic text.
        return message == null || message.isEmpty() ? "Something went wrong. Please try again." : message;
    }
}
