// Stand-in for the Paper server's API (see README): settings kept under dotted paths and saved as YAML. Items and locations are written
// as maps tagged "==" and come back as ItemStack and Location objects.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private Map<String, Object> root = new LinkedHashMap<>();

    public Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            // A path to a group gives a plain Map here, where Bukkit returns a
            // ConfigurationSection.
            if (!(node instanceof Map<?, ?> map)) return null;
            node = map.get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> node = root;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(node.get(keys[i]) instanceof Map)) node.put(keys[i], new LinkedHashMap<String, Object>());
            node = (Map<String, Object>) node.get(keys[i]);
        }
        if (value == null) node.remove(keys[keys.length - 1]);
        else node.put(keys[keys.length - 1], value);
    }

    public boolean contains(String path) { return get(path) != null; }
    public String getString(String path) { return getString(path, null); }
    /**
     * A non-string value gives the default here, while Bukkit's getString returns its toString.
     */
    public String getString(String path, String def) { return get(path) instanceof String s ? s : def; }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    public List<?> getList(String path) { return get(path) instanceof List<?> list ? list : null; }
    public Location getLocation(String path) { return get(path) instanceof Location location ? location : null; }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(file.toPath(), new Yaml(options).dump(toYaml(root)));
    }

    @SuppressWarnings("unchecked")
    void load(File file) throws IOException {
        // A top level that is not a map keeps the old settings here, where Bukkit throws
        // InvalidConfigurationException.
        if (fromYaml(new Yaml().load(Files.readString(file.toPath()))) instanceof Map<?, ?> map) root = (Map<String, Object>) map;
    }

    private static Object toYaml(Object value) {
        if (value instanceof ItemStack item) return item.serialize();
        if (value instanceof Location location) return location.serialize();
        // A new list each time, so that equal lists are not written as one anchored list.
        if (value instanceof List<?> list) return list.stream().map(FileConfiguration::toYaml).collect(Collectors.toList());
        if (!(value instanceof Map<?, ?> map)) return value;
        Map<Object, Object> copy = new LinkedHashMap<>();
        map.forEach((key, child) -> copy.put(key, toYaml(child)));
        return copy;
    }

    private static Object fromYaml(Object value) {
        if (value instanceof List<?> list) return list.stream().map(FileConfiguration::fromYaml).collect(Collectors.toList());
        if (!(value instanceof Map<?, ?> map)) return value;
        if ("ItemStack".equals(map.get("=="))) return ItemStack.deserialize(map);
        if ("Location".equals(map.get("=="))) return Location.deserialize(map);
        Map<String, Object> copy = new LinkedHashMap<>();
        map.forEach((key, child) -> copy.put(String.valueOf(key), fromYaml(child)));
        return copy;
    }
}
