package com.example.ymwebview.models;

/** Stand-in for the chat plugin's event (see YMBotPlugin): what happened, as a code. */
public class BotEventsModel {
    private final String code;

    public BotEventsModel(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
