package com.draletix.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Small helpers for hashing, shell commands, log prefixes and text.
 */
public class Utils {

    /**
     * MD5 of the UTF-8 bytes as 32 lower-case hex digits.
     */
    public static String getMD5OfString(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the command and waits for it. A null directory runs it in the process's current one.
     * True when it exits with 0.
     */
    public static boolean executeTerminalCommand(String command, File directory) {
        try {
            Process process = Runtime.getRuntime().exec(command, null, directory);
            Thread errorDrainer = new Thread(() -> drain(process.getErrorStream()));
            errorDrainer.start();
            drain(process.getInputStream());
            return process.waitFor() == 0;
        } catch (Exception e) {
            AppLog.warn(e);
            return false;
        }
    }

    private static void drain(InputStream in) {
        try (InputStream stream = in) {
            byte[] buffer = new byte[4096];
            while (stream.read(buffer) != -1) {
                // discard
            }
        } catch (IOException ignored) {
            // stream closed
        }
    }

    /**
     * The first stack frame outside the logging classes, i.e. the code that called AppLog.
     */
    public static StackTraceElement getCaller() {
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            String className = element.getClassName();
            if (!className.equals(Thread.class.getName())
                    && !className.equals("dalvik.system.VMStack")
                    && !className.equals(Utils.class.getName())
                    && !className.startsWith(AppLog.class.getName())) {
                return element;
            }
        }
        return new StackTraceElement("", "", null, -1);
    }

    /**
     * Counts runs of non-whitespace; "" and "  " give 0.
     */
    public static int countWords(String text) {
        String trimmed = text.trim();
        return trimmed.isEmpty() ? 0 : trimmed.split("\\s+").length;
    }
}
