/*
 * Part of the backend stand-in (see BackendStub): reads multipart/form-data bodies, as sent by
 * the app's image upload (part "image") and the legacy DB upload.
 */
package obvetra.backend.stub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

class Multipart {
    static class Part {
        String name;
        String fileName;
        String contentType;
        byte[] data;
    }

    /** The part with the given form name, or null. */
    static Part find(String contentType, byte[] body, String name) {
        for (Part p : parse(contentType, body)) {
            if (name.equals(p.name)) {
                return p;
            }
        }
        return null;
    }

    /** The first part that carries a file name (else the first part), or null. */
    static Part firstFile(String contentType, byte[] body) {
        List<Part> parts = parse(contentType, body);
        for (Part p : parts) {
            if (p.fileName != null) {
                return p;
            }
        }
        return parts.isEmpty() ? null : parts.get(0);
    }

    static List<Part> parse(String contentType, byte[] body) {
        List<Part> parts = new ArrayList<>();
        if (contentType == null || !contentType.toLowerCase(Locale.US).startsWith("multipart/")) {
            return parts;
        }
        String boundary = null;
        for (String item : contentType.split(";")) {
            String t = item.trim();
            if (t.toLowerCase(Locale.US).startsWith("boundary=")) {
                boundary = t.substring("boundary=".length());
                if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
                    boundary = boundary.substring(1, boundary.length() - 1);
                }
            }
        }
        if (boundary == null) {
            return parts;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;  // closing delimiter
            }
            start = skipLineEnd(body, start);
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int end = next;
            // The CRLF before the delimiter belongs to the delimiter.
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            } else if (end >= 1 && body[end - 1] == '\n') {
                end -= 1;
            }
            byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            int h = indexOf(body, headerEnd, start);
            int dataStart;
            if (h >= 0 && h < end) {
                dataStart = h + 4;
            } else {
                h = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (h < 0 || h >= end) {
                    pos = next;
                    continue;
                }
                dataStart = h + 2;
            }
            Part part = new Part();
            String headers = new String(body, start, h - start, StandardCharsets.UTF_8);
            for (String line : headers.split("\r?\n")) {
                String lower = line.toLowerCase(Locale.US);
                if (lower.startsWith("content-disposition:")) {
                    part.name = param(line, "name");
                    part.fileName = param(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = line.substring("content-type:".length()).trim();
                }
            }
            part.data = Arrays.copyOfRange(body, dataStart, Math.max(dataStart, end));
            parts.add(part);
            pos = next;
        }
        return parts;
    }

    private static String param(String header, String key) {
        for (String item : header.split(";")) {
            String t = item.trim();
            if (t.toLowerCase(Locale.US).startsWith(key + "=")) {
                String v = t.substring(key.length() + 1);
                if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) {
                    v = v.substring(1, v.length() - 1);
                }
                return v;
            }
        }
        return null;
    }

    private static int skipLineEnd(byte[] b, int i) {
        if (i < b.length && b[i] == '\r') {
            i++;
        }
        if (i < b.length && b[i] == '\n') {
            i++;
        }
        return i;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
