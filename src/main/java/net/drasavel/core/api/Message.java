package net.drasavel.core.api;

/**
 * Holds the message service that DefaultMessageService hands over on start.
 */
public final class Message {

    private static MessageService messageService;

    public static void setMessageService(MessageService messageService) {
        Message.messageService = messageService;
    }

    private Message() {
        throw new UnsupportedOperationException();
    }
}
