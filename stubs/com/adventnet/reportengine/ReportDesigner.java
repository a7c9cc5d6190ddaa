package com.adventnet.reportengine;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for the report engine's designer: renders the report data it was given (a title and
 * labelled values) as a plain HTML page. Only the HTML format is rendered.
 */
public class ReportDesigner {

    private final String title;
    private final Map<String, ?> values;

    public ReportDesigner(String title, Map<String, ?> values) {
        this.title = title;
        this.values = values;
    }

    public ByteArrayOutputStream export(String format) {
        StringBuilder html = new StringBuilder("<html><head><title>").append(title).append("</title></head><body><h1>")
                .append(title).append("</h1><table>");
        values.forEach((label, value) -> html.append("<tr><th>").append(label).append("</th><td>").append(value).append("</td></tr>"));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.writeBytes(html.append("</table></body></html>").toString().getBytes(StandardCharsets.UTF_8));
        return stream;
    }
}
