// Stand-in for the OpenVPN core's .ovpn parser: reads the directives, one a line, and makes a
// profile of the first "remote host [port]".
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

public class ConfigParser {
    private final Map<String, String[]> directives = new LinkedHashMap<>();

    public void parseConfig(Reader reader) throws IOException {
        BufferedReader br = new BufferedReader(reader);
        String inlineEnd = null;
        for (String line; (line = br.readLine()) != null; ) {
            line = line.trim();
            if (inlineEnd != null) {
                if (line.equals(inlineEnd)) inlineEnd = null;
                continue;
            }
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
            if (line.startsWith("<") && line.endsWith(">")) {
                // inline file such as <ca>...</ca>
                inlineEnd = "</" + line.substring(1);
                continue;
            }
            String[] words = line.split("\\s+");
            // Keeps only the first occurrence of each directive and splits on bare whitespace,
            // whereas the real parser keeps every occurrence and honours quotes.
            directives.putIfAbsent(words[0], words);
        }
    }

    public VpnProfile convertProfile() {
        String[] remote = directives.get("remote");
        if (remote == null || remote.length < 2) return null;
        VpnProfile p = new VpnProfile();
        p.mServerName = remote[1];
        p.mServerPort = remote.length > 2 ? remote[2] : "1194";
        return p;
    }
}
