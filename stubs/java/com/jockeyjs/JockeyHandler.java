// Stand-in for the Jockey bridge's JockeyHandler, written from this app's callers
// (MasterPassWebViewFragment): what runs, on the main thread, when the page sends its event.
package com.jockeyjs;

import java.util.Map;

public abstract class JockeyHandler {
    /** The payload is the event's JSON object as a map: objects become maps, arrays lists. */
    protected abstract void doPerform(Map<Object, Object> payload);
}
