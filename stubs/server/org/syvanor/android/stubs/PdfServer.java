// Stands in for the site's https://cycleapp.example/code/gen-pdf.php?c=<cycle>&s=<first day>&e=<last
// day>&v=<sync id> (the app's HelperUtil.getCyclePdfLink, PDFUtil): a one-page PDF listing that
// cycle's synced days, written in plain PDF syntax.
package org.syvanor.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PdfServer implements HttpHandler {

	private final SyncServer sync;

	PdfServer(SyncServer sync) {
		this.sync = sync;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = LocalServers.params(exchange.getRequestURI().getRawQuery());
		List<String> lines = new ArrayList<String>();
		lines.add("Cycle " + query.get("c"));
		short first = Short.parseShort(query.get("s"));
		short last = Short.parseShort(query.get("e"));
		for (Map.Entry<Short, SyncServer.Day> entry : sync.days(query.get("v"), first, last).entrySet()) {
			byte[] in = entry.getValue().input;
			// Day positions count days from 2000-01-01; temperature codes are 0.05 degree steps
			// above 35.75.
			String temp = in[2] > 0 ? String.format(Locale.US, "%.2f", 35.75 + in[2] * 0.05) : "-";
			lines.add(LocalDate.of(2000, 1, 1).plusDays(entry.getKey()) + "  day " + (entry.getKey() - first + 1)
					+ "  bleeding " + in[0] + "  mucus " + in[1] + "  temp " + temp + "  time " + in[3] + "  feel " + in[4]
					+ "  sex " + in[5] + "  breastfeeding " + in[6] + "  " + new String(entry.getValue().remark, StandardCharsets.UTF_8));
		}
		LocalServers.reply(exchange, "application/pdf", pdf(lines));
	}

	/**
	 * One A4 page with the lines in Helvetica (WinAnsi, so Latin-1 letters show).
	 */
	static byte[] pdf(List<String> lines) {
		StringBuilder text = new StringBuilder("BT /F1 9 Tf 40 800 Td 12 TL\n");
		for (String line : lines) {
			text.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
		}
		text.append("ET");
		byte[] content = text.toString().getBytes(StandardCharsets.ISO_8859_1);
		String[] objects = {
				"<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + content.length + " >>\nstream\n" + new String(content, StandardCharsets.ISO_8859_1) + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[objects.length];
		for (int i = 0; i < objects.length; i++) {
			offsets[i] = pdf.length();
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int xref = pdf.length();
		pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets) {
			pdf.append(String.format("%010d 00000 n \n", offset));
		}
		pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}
}
