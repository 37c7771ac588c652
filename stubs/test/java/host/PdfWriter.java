/*
 * Writes each finished page as a PDF 1.4 page holding only the text drawn on its canvas, set in
 * Helvetica at the drawn position. Unlike the platform's writer, shapes, lines and images drawn on
 * the page never reach the file.
 */
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the platform's native PDF writer behind android.graphics.pdf.PdfDocument, which
 * Robolectric does not have (test scope, a shadow: use with @Config(shadows = PdfWriter.class)).
 * Each finished page keeps the text drawn on its canvas; writeTo writes a plain PDF 1.4 file with
 * one page of the page's size per finished page and that text at its place in Helvetica.
 */
@Implements(PdfDocument.class)
public class PdfWriter {
    @RealObject
    private PdfDocument real;
    private final List<ShadowCanvas> pages = new ArrayList<>();

    /**
     * A fixed handle of 1 stands in for a native document, and the native page-finish and close
     * calls below do nothing.
     */
    @Implementation
    protected long nativeCreateDocument() {
        return 1;
    }

    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
        return 1;
    }

    @Implementation
    protected void nativeFinishPage(long document) {
    }

    @Implementation
    protected void nativeClose(long document) {
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        pages.add(Shadow.extract(page.getCanvas()));
        reflector(DocumentReflector.class, real).finishPage(page);
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        write(pdf, "%PDF-1.4\n", offsets, null);
        write(pdf, "<</Type/Catalog/Pages 2 0 R>>", offsets, 1);
        write(pdf, "<</Type/Pages/Count " + pages.size() + "/Kids[" + kids + "]>>", offsets, 2);
        write(pdf, "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>", offsets, 3);
        for (int i = 0; i < pages.size(); i++) {
            PdfDocument.PageInfo info = real.getPages().get(i);
            StringBuilder text = new StringBuilder();
            for (int t = 0; t < pages.get(i).getTextHistoryCount(); t++) {
                ShadowCanvas.TextHistoryEvent e = pages.get(i).getDrawnTextEvent(t);
                text.append("BT /F1 ").append(e.paint.getTextSize()).append(" Tf ").append(e.x).append(' ')
                        .append(info.getPageHeight() - e.y).append(" Td (")
                        .append(e.text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj ET\n");
            }
            write(pdf, "<</Type/Page/Parent 2 0 R/MediaBox[0 0 " + info.getPageWidth() + " " + info.getPageHeight()
                    + "]/Resources<</Font<</F1 3 0 R>>>>/Contents " + (5 + 2 * i) + " 0 R>>", offsets, 4 + 2 * i);
            write(pdf, "<</Length " + text.length() + ">>\nstream\n" + text + "endstream", offsets, 5 + 2 * i);
        }
        int xref = pdf.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            table.append(String.format("%010d 00000 n \n", offset));
        }
        table.append("trailer\n<</Size ").append(offsets.size() + 1).append("/Root 1 0 R>>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(pdf, table.toString(), offsets, null);
        pdf.writeTo(out);
    }

    /** Appends an object numbered number (its offset noted), or plain text when number is null. */
    private static void write(ByteArrayOutputStream pdf, String body, List<Integer> offsets, Integer number) {
        if (number != null) {
            offsets.add(pdf.size());
            body = number + " 0 obj\n" + body + "\nendobj\n";
        }
        pdf.writeBytes(body.getBytes(StandardCharsets.ISO_8859_1));
    }

    @ForType(PdfDocument.class)
    interface DocumentReflector {
        @Direct
        void finishPage(PdfDocument.Page page);
    }
}
