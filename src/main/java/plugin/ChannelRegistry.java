/*
 * A process-wide map from name to channel. Registering a name again replaces the earlier channel,
 * a lookup of an unknown name returns null, and callers must cast the Object they get back.
 */
package plugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Channels by name, one registry for the process, so that a screen started by a plugin can find
 * the plugin's channel.
 */
public class ChannelRegistry {
    private static final ChannelRegistry instance = new ChannelRegistry();
    private final Map<String, Object> channels = new HashMap<>();

    public static ChannelRegistry getInstance() {
        return instance;
    }

    public void register(String name, Object channel) {
        channels.put(name, channel);
    }

    public Object getChannel(String name) {
        return channels.get(name);
    }
}
