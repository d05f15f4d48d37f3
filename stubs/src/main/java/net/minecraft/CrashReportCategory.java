// Stand-in for Minecraft's net.minecraft.CrashReportCategory (not the real class): only what ZalveNo calls.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public class CrashReportCategory {
    private final String title;
    private final Map<String, String> details = new LinkedHashMap<>();

    public CrashReportCategory(String title) {
        this.title = title;
    }

    // The detail is read at once; a failing supplier is written as its error.
    public CrashReportCategory setDetail(String name, Supplier<String> detail) {
        String value;
        try {
            value = detail.get();
        } catch (Throwable t) {
            value = "~~ERROR~~ " + t;
        }
        details.put(name, value);
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("-- ").append(title).append(" --");
        details.forEach((k, v) -> sb.append("\n  ").append(k).append(": ").append(v));
        return sb.toString();
    }
}
