package com.fm.lib.communication.eventbus;

import java.util.HashMap;

/**
 * Keyed values handed to a background task when it is started.
 */
public class Params extends HashMap<String, Object> {
}
