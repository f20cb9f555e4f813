/*
 * Posts a JSON message naming the server and the queue size to the configured Discord webhook, and
 * does nothing when the URL is empty. One shared HttpClient sends it with sendAsync, so the caller
 * never waits. Transport errors and replies with status 300 or above are only logged as warnings.
 */
package com.talbevan.olaqueue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Posts queue-size alerts to the configured Discord webhook.
 */
public class WebhookManager {

    private final OlaQueueVelocity plugin;
    private final HttpClient client = HttpClient.newHttpClient();

    public WebhookManager(OlaQueueVelocity plugin) { this.plugin = plugin; }

    /**
     * Sends in the background, since the queue tick calls it, and only logs a failure.
     */
    public void sendAlert(String serverName, int size) {
        String url = plugin.getDiscordWebhookUrl();
        if (url.isEmpty()) return;

        String body = "{\"content\":\"The " + serverName + " queue has reached " + size + " players.\"}";
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build();
            client.sendAsync(request, HttpResponse.BodyHandlers.discarding()).whenComplete((response, error) -> {
                if (error != null) plugin.getLogger().warning("Discord alert failed: " + error);
                else if (response.statusCode() >= 300) plugin.getLogger().warning("Discord alert failed: HTTP " + response.statusCode());
            });
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Discord alert failed: " + e.getMessage());
        }
    }
}
