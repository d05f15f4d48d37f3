// Stand-in for Minecraft's net.minecraft.ReportedException (not the real class): only what ZalveNo calls.
package net.minecraft;

public class ReportedException extends RuntimeException {
    public ReportedException(CrashReport report) {
        super(report.toString(), report.getException());
    }
}
