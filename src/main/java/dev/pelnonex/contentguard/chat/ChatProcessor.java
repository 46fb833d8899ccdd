/*
 * Passes a chat or private message text straight to the content guard API and returns its filter
 * result.
 */
package dev.pelnonex.contentguard.chat;

import dev.pelnonex.contentguard.api.ContentGuardApi;
import dev.pelnonex.contentguard.filter.WordFilter;

final class ChatProcessor {
    private final ContentGuardApi api;
    ChatProcessor(ContentGuardApi api) { this.api = api; }
    WordFilter.Result process(String message) { return api.inspect(message); }
}
