// Stand-in for Minecraft's net.minecraft.CrashReport (not the real class): only what ZalveNo calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class CrashReport {
    private final String title;
    private final Throwable exception;
    private final List<CrashReportCategory> categories = new ArrayList<>();

    public CrashReport(String title, Throwable exception) {
        this.title = title;
        this.exception = exception;
    }

    public static CrashReport forThrowable(Throwable exception, String title) {
        return new CrashReport(title, exception);
    }

    public CrashReportCategory addCategory(String name) {
        CrashReportCategory category = new CrashReportCategory(name);
        categories.add(category);
        return category;
    }

    public Throwable getException() {
        return exception;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Crash report: ").append(title).append(" (").append(exception).append(')');
        for (CrashReportCategory category : categories) sb.append('\n').append(category);
        return sb.toString();
    }
}
