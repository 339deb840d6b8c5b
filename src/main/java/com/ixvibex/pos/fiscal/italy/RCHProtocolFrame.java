package com.ixvibex.pos.fiscal.italy;

import android.util.Log;

import java.nio.charset.StandardCharsets;

/**
 * Frame of the RCH printer protocol.
 *
 * Request (buildRequest):
 *   STX, address "01", LEN (3 digits, length of DATA), PROT_ID_N 'N', DATA, packet counter (1 digit),
 *   checksum (2 digits), ETX.
 * Answer (parseBytes), same envelope; its DATA is:
 *   result ('O' EXECUTION_OK_CODE or 'E' EXECUTION_ERROR_CODE), error family (NO_ERROR 'N', GENERIC_ERROR 'G',
 *   BLOCKING_ERROR 'S', WARNING_ERROR 'W', OPEN_COVER_ERROR 'C', END_OF_PAPER_ERROR 'P'), error code (4 digits),
 *   follow flag ('1' when more frames of the same answer follow), payload (the rest).
 * The checksum is the sum of the bytes from the address to the packet counter, modulo 100.
 * Text lines outside a frame (printer output ended by LF) are data answers: they are appended to the payload.
 */
public class RCHProtocolFrame implements RCHFiscalPrinterConst {

	public static final int RESULT_OK = 0;
	public static final int RESULT_NO_ANSWER = 1;
	public static final int RESULT_ERROR = 2;

	/** Request bytes built by buildRequest. */
	public byte[] buffer;

	/** RESULT_OK for an executed command, RESULT_ERROR for an error answer, RESULT_NO_ANSWER until a valid answer is parsed. */
	public int cmdResult = RESULT_NO_ANSWER;
	/** DATA_ANSW_OK, DATA_ANSW_ERROR, DATA_ANSW_DATA (text lines), -1 before any answer. */
	public int dataAnswerType = -1;
	public char errorFamily = 0;
	public String errorCode = "";
	public String payload = null;
	/** DATA field of the last frame parsed. */
	public String data = null;
	public int flagSegue = 0;
	public boolean isFollow = false;

	public void buildRequest(String data, int counter) {
		byte[] d = data.getBytes(StandardCharsets.ISO_8859_1);
		StringBuilder sb = new StringBuilder();
		sb.append(DEFAULT_ADDRESS);
		sb.append(String.format("%03d", d.length));
		sb.append(PROT_ID_N);
		String head = sb.toString();
		String cnt = Integer.toString(counter % 10);

		byte[] body = new byte[head.length() + d.length + 1];
		System.arraycopy(head.getBytes(StandardCharsets.ISO_8859_1), 0, body, 0, head.length());
		System.arraycopy(d, 0, body, head.length(), d.length);
		body[body.length - 1] = (byte) cnt.charAt(0);

		String chk = checksum(body, 0, body.length);
		buffer = new byte[body.length + 4];
		buffer[0] = STX;
		System.arraycopy(body, 0, buffer, 1, body.length);
		buffer[body.length + 1] = (byte) chk.charAt(0);
		buffer[body.length + 2] = (byte) chk.charAt(1);
		buffer[body.length + 3] = ETX;
	}

	public static String checksum(byte[] b, int from, int to) {
		int sum = 0;
		for (int i = from; i < to; i++)
			sum += (b[i] & 0xFF);
		return String.format("%02d", sum % 100);
	}

	public void parseBytes(byte[] b) {
		if (b == null || b.length == 0)
			return;
		if (b[0] != STX) {
			// printer text line
			String line = new String(b, StandardCharsets.ISO_8859_1);
			payload = (payload == null) ? line : payload + line;
			dataAnswerType = DATA_ANSW_DATA;
			return;
		}
		int end = b.length;
		if (b[end - 1] == ETX)
			end--;
		// STX + address(2) + len(3) + id(1) ... counter(1) + checksum(2)
		if (end < 10) {
			cmdResult = RESULT_NO_ANSWER;
			return;
		}
		String s = new String(b, 0, end, StandardCharsets.ISO_8859_1);
		int len;
		try {
			len = Integer.parseInt(s.substring(3, 6));
		} catch (NumberFormatException e) {
			cmdResult = RESULT_NO_ANSWER;
			return;
		}
		if (7 + len + 3 != end || !checksum(b, 1, end - 2).equals(s.substring(end - 2, end))) {
			Log.w("RCHProtocolFrame", "bad frame " + s);
			cmdResult = RESULT_NO_ANSWER;
			return;
		}
		data = s.substring(7, 7 + len);
		if (data.length() < 7) {
			cmdResult = RESULT_NO_ANSWER;
			return;
		}
		errorFamily = data.charAt(1);
		errorCode = data.substring(2, 6);
		flagSegue = data.charAt(6) - '0';
		String text = data.substring(7);
		if (text.length() > 0)
			payload = (payload == null) ? text : payload + text;
		if (data.charAt(0) == EXECUTION_OK_CODE) {
			cmdResult = RESULT_OK;
			dataAnswerType = DATA_ANSW_OK;
		} else {
			cmdResult = RESULT_ERROR;
			dataAnswerType = DATA_ANSW_ERROR;
		}
	}

	public static void debugBuffer(String tag, byte[] buf) {
		if (buf == null)
			return;
		StringBuilder sb = new StringBuilder();
		for (byte c : buf) {
			if (c >= 0x20 && c <= 0x7E)
				sb.append((char) c);
			else
				sb.append('<').append(c & 0xFF).append('>');
		}
		Log.d(tag, sb.toString());
	}
}
