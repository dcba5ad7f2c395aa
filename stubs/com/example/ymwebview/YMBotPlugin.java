package com.example.ymwebview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.example.ymwebview.models.BotEventsModel;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;

/**
 * Stand-in for the Yellow Messenger chat-bot web-view plugin (not served; its bot lives on the
 * vendor's cloud): init reads the bot settings, startChatBot opens the bot's chat page for that
 * bot id and payload in the browser and reports the event to the listener.
 */
public class YMBotPlugin {
    static final String CHAT_PAGE = "https://chat.example/bot/";
    private static YMBotPlugin instance;
    private JsonObject config;
    private BotEventListener listener;
    private HashMap<String, String> payload = new HashMap<>();

    public static synchronized YMBotPlugin getInstance() {
        if (instance == null) instance = new YMBotPlugin();
        return instance;
    }

    public static String mapToString(HashMap<String, Object> map) {
        return new Gson().toJson(map);
    }

    public void init(String configJson, BotEventListener listener) {
        this.config = new Gson().fromJson(configJson, JsonObject.class);
        this.listener = listener;
    }

    public void setPayload(HashMap<String, String> payload) {
        this.payload = payload;
    }

    public void startChatBot(Context context) {
        if (config == null || !config.has("botID")) {
            if (listener != null) listener.onFailure("bot not initialised");
            return;
        }
        Uri.Builder uri = Uri.parse(CHAT_PAGE + config.get("botID").getAsString()).buildUpon()
                .appendQueryParameter("payload", new Gson().toJson(payload));
        for (String key : new String[]{"enableSpeech", "enableHistory"}) {
            if (config.has(key)) uri.appendQueryParameter(key, config.get(key).getAsString());
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri.build());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        if (listener != null) listener.onSuccess(new BotEventsModel("bot-opened"));
    }
}
