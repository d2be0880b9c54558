// Stand-in of Paper/Bukkit for the console server: options of a YAML configuration.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.List;

public class YamlConfigurationOptions {
    private List<String> header = new ArrayList<>();

    public List<String> getHeader() { return header; }
    public YamlConfigurationOptions setHeader(List<String> header) { this.header = header == null ? new ArrayList<>() : List.copyOf(header); return this; }
}
