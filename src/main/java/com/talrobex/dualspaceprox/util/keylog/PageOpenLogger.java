package com.talrobex.dualspaceprox.util.keylog;

/**
 * Puts the opening of the calling screen into the key log.
 */
public final class PageOpenLogger {
    private PageOpenLogger() {
    }

    public static void log() {
        // The caller is the frame right after this class's own frame (ART adds VM frames on top).
        String page = "unknown";
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for (int i = 0; i < stack.length - 1; i++) {
            if (stack[i].getClassName().equals(PageOpenLogger.class.getName())) {
                page = stack[i + 1].getClassName();
                break;
            }
        }
        KeyLogger.log("page open", page.substring(page.lastIndexOf('.') + 1));
    }
}
