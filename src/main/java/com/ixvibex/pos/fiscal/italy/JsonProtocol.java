package com.ixvibex.pos.fiscal.italy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * JSON requests of the printer firmware and the app's replies, carried in ENQ frames.
 *
 * Request (the bytes between ENQ and ETX): 'J', length (4 hex digits), checksum (4 hex digits), then the
 * request's uid followed by its JSON object (from the first '{').
 * Reply: ENQ, 'J', length and checksum of the payload (4 hex digits each, checksum = sum of the bytes modulo
 * 0x10000), payload, ETX; the payload is the uid, a result letter ('O' answered, 'K' not answered), the
 * three-digit HTTP code and the answer's body.
 */
public class JsonProtocol {

	public static final byte JSON_CMD = 'J';
	private static final int HEADER = 9;

	private static String payload(ArrayList<Byte> msg) {
		byte[] b = new byte[Math.max(0, msg.size() - HEADER)];
		for (int i = 0; i < b.length; i++)
			b[i] = msg.get(HEADER + i);
		return new String(b, StandardCharsets.UTF_8);
	}

	public static String ExtractUidFromMessage(ArrayList<Byte> msg) {
		String p = payload(msg);
		int i = p.indexOf('{');
		return i < 0 ? p : p.substring(0, i);
	}

	public static String ExtractJsonFromMessage(ArrayList<Byte> msg) {
		String p = payload(msg);
		int i = p.indexOf('{');
		return i < 0 ? "" : p.substring(i);
	}

	public static byte[] BuildFirmwareResponse(String uid, String result, String code, String body) {
		String c = code;
		while (c.length() < 3)
			c = "0" + c;
		byte[] p = (uid + result + c + (body == null ? "" : body)).getBytes(StandardCharsets.UTF_8);
		int sum = 0;
		for (byte x : p)
			sum += (x & 0xFF);
		String head = String.format("%04x%04x", p.length, sum & 0xFFFF);
		byte[] out = new byte[2 + head.length() + p.length + 1];
		out[0] = RCHFiscalPrinterConst.ENQ;
		out[1] = JSON_CMD;
		System.arraycopy(head.getBytes(StandardCharsets.US_ASCII), 0, out, 2, head.length());
		System.arraycopy(p, 0, out, 2 + head.length(), p.length);
		out[out.length - 1] = RCHFiscalPrinterConst.ETX;
		return out;
	}

	public static byte[] loadFile(File file) throws IOException {
		byte[] b = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			int off = 0;
			while (off < b.length) {
				int r = in.read(b, off, b.length - off);
				if (r < 0)
					break;
				off += r;
			}
		} finally {
			in.close();
		}
		return b;
	}
}
