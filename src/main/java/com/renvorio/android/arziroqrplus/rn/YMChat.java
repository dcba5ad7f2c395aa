/*
 * Holds one lazily created wrapper around the YMBotPlugin singleton. On first access it builds a
 * settings map, turns it into a string with YMBotPlugin.mapToString and passes it to init along
 * with an event listener. It then attaches a payload that tags the platform. startYMChat opens the
 * bot for a given context, but only when a plugin reference is present.
 */
package com.renvorio.android.arziroqrplus.rn;

import android.content.Context;
import android.util.Log;

import com.example.ymwebview.BotEventListener;
import com.example.ymwebview.YMBotPlugin;
import com.example.ymwebview.models.BotEventsModel;

import java.util.HashMap;

public class YMChat {
    private static YMChat instance;
    YMBotPlugin botPlugin;

    public static YMChat getInstance() {
        if (instance == null) {
            synchronized (YMChat.class) {
                // This second check, made while holding the lock, stops two threads that both
                // passed the first check from each creating an instance.
                if (instance == null) {
                    instance = new YMChat();
                    instance.initYMChat();
                }
            }
        }
        return instance;
    }

    /**
     * A direct constructor call only fetches the plugin and skips initYMChat. Only getInstance
     * does both steps.
     */
    public YMChat() {
        botPlugin = YMBotPlugin.getInstance();
    }

    public  void initYMChat() {
        HashMap<String, Object> botSettings = new HashMap<>();
        HashMap<String, String> payloadValue = new HashMap<>();
        payloadValue.put("platform", "Android-App");
        botSettings.put("botID", "x1611737555209");
        // The plugin settings are given as strings, so these booleans are written as "false" and
        // "true".
        botSettings.put("enableSpeech", "false");
        botSettings.put("enableHistory", "true");

        String mapData = YMBotPlugin.mapToString(botSettings);

        botPlugin.init(mapData, new BotEventListener() {
            @Override
            public void onSuccess(BotEventsModel model) {
                // The code of every event the bot reports is logged under the "EventListener" tag
                // before the switch.
                Log.d("EventListener", "Event Recieved: " + model.getCode());
                switch (model.getCode()) {
                    case "even-name-1":

                        break;
                    case "even-name-2":

                        break;
                    case "even-name-3":

                        break;
                }
            }

            @Override
            public void onFailure(String failure) {

            }
        });

        // The payload is set after init, so it goes to a plugin that has already been configured.
        botPlugin.setPayload(payloadValue);
    }

    public void startYMChat(Context context) {
        if (botPlugin != null)
            botPlugin.startChatBot(context);
    }
}
