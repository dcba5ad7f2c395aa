package com.example.ymwebview;

import com.example.ymwebview.models.BotEventsModel;

/** Stand-in for the chat plugin's event listener (see YMBotPlugin). */
public interface BotEventListener {
    void onSuccess(BotEventsModel model);

    void onFailure(String failure);
}
