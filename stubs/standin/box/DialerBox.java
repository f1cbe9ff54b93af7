/*
 * Stands in for the landline dialer box, the Bluetooth serial (SPP) device that the app talks to
 * through bluetooth.ManageBluetooth. It is a plain device stand-in: it reads the frames that the
 * app writes and answers them the way BlueToothService expects, and it can raise the events that a
 * box raises by itself (an incoming call, missed calls, keep-alive, PC relay frames). The start
 * runner and the tests wire it to Robolectric's shadow Bluetooth socket: fromApp is the socket's
 * getOutputStreamSink(), toApp its getInputStreamFeeder().
 *
 * Frames (worked out from BlueToothService and MainActivity):
 *   A5 CMD LEN data... 55, LEN = the whole frame's length; a request N is answered N+1 (done) or
 *   N+2 (failed). Data digits are ASCII ('0'..'9', '*' = 0x0B, '#' = 0x0C).
 *   app -> box                                     box -> app
 *   A5 40 10 <12 ASCII hex of the phone's MAC> 55   A5 41 04 55 bound / A5 42 04 55 bound to another
 *   A5 FF LEN <0x30+prefix length> digits 55        A5 FE 04 55 dialling / A5 FC 04 55 failed
 *   A5 10 04 55 hang up                            A5 11 04 55 / A5 12 04 55
 *   A5 60 LEN area code 55 (set)                   A5 61 04 55 / A5 62 04 55
 *   A5 63 04 55 read area code                     A5 64 LEN area code 55 / A5 65 04 55 (none)
 *   A5 50 LEN prefix 55 (set)                      A5 51 04 55 / A5 52 04 55
 *   A5 53 04 55 read prefix                        A5 54 LEN prefix 55 / A5 55 04 55 (none)
 *   A5 31 04 55 read missed calls                  A5 32 frames, one per call / A5 33 04 55 (none)
 *   A5 81 04 55 keep-alive answer                  (box sends A5 80 04 55)
 *   box -> app on its own:
 *   A5 30 LEN <8 ASCII digits MMddHHmm> number 55   incoming call (A5 32 frames are laid out alike)
 *   A6 01 LAST LEN <text> 55    SMS recipient from the PC, LEN = bytes before the 55 (OnPCSms
 *   A6 02 LAST LEN <text> 55    SMS text from the PC    reads bytes 4..LEN-1), LAST 02 = last part
 *                               of that recipient or text, 01 = more follows; text as \\uXXXX
 *   A6 03 LEN number 55         dial request from the PC (the phone places a mobile call)
 */
package standin.box;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class DialerBox {
	/** Bytes of text (escaped) carried by one A6 01/02 frame; LEN must stay below 0x80. */
	private static final int RELAY_CHUNK = 60;

	private final InputStream fromApp;
	private final OutputStream toApp;
	/** Every write to the app goes out from this one long-lived thread. */
	private final ExecutorService sender;

	// the box's memory
	private String boundMac;
	private byte[] areaCode;
	private byte[] prefix;
	private final List<String> missedCalls = new ArrayList<String>();
	private boolean calling;
	private String dialled;
	private int dialledPrefixLength;
	private int keepLinkAnswers;

	private final List<byte[]> framesFromApp = new ArrayList<byte[]>();

	public DialerBox(InputStream fromApp, OutputStream toApp) {
		this.fromApp = fromApp;
		this.toApp = toApp;
		this.sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "DialerBox-send");
				t.setDaemon(true);
				return t;
			}
		});
	}

	/** Starts the thread that reads and answers what the app writes. */
	public void start() {
		Thread reader = new Thread(new Runnable() {
			public void run() {
				readLoop();
			}
		}, "DialerBox-read");
		reader.setDaemon(true);
		reader.start();
	}

	// ---- settings kept in the box ----

	public synchronized void setAreaCode(String code) {
		areaCode = code == null ? null : digits(code);
	}

	/** The area code kept in the box, null if none. */
	public synchronized String getAreaCode() {
		return areaCode == null ? null : text(areaCode, 0, areaCode.length);
	}

	public synchronized void setPrefix(String code) {
		prefix = code == null ? null : digits(code);
	}

	/** The extension prefix kept in the box, null if none. */
	public synchronized String getPrefix() {
		return prefix == null ? null : text(prefix, 0, prefix.length);
	}

	/** Binds the box to a phone address (12 hex digits, no colons), as an earlier pairing would. */
	public synchronized void setBoundMac(String mac) {
		boundMac = mac;
	}

	/** The phone address bound to the box (12 hex digits, no colons), null if none. */
	public synchronized String getBoundMac() {
		return boundMac;
	}

	public synchronized boolean isCalling() {
		return calling;
	}

	/** The digits of the last dial frame (prefixes included), null if none yet. */
	public synchronized String getDialledNumber() {
		return dialled;
	}

	/** The prefix length the last dial frame declared. */
	public synchronized int getDialledPrefixLength() {
		return dialledPrefixLength;
	}

	public synchronized int getKeepLinkAnswers() {
		return keepLinkAnswers;
	}

	/** Keeps a missed call; the app reads them with A5 31 after binding. */
	public synchronized void addMissedCall(String number) {
		missedCalls.add(number);
	}

	// ---- events the box raises by itself ----

	/** The landline rings: A5 30 with the time and the caller's number. */
	public void sendIncomingCall(String number) {
		send(callFrame(0x30, number));
	}

	/** Pushes missed calls now, all A5 32 frames in one write. */
	public void sendMissedCalls(String... numbers) {
		List<byte[]> frames = new ArrayList<byte[]>();
		for (String number : numbers) {
			frames.add(callFrame(0x32, number));
		}
		send(concat(frames));
	}

	/** The PC asks the phone to send an SMS: A6 01 frames for each recipient, then A6 02 frames. */
	public void sendSms(List<String> recipients, String text) {
		for (String recipient : recipients) {
			sendRelay(0x01, escape(recipient));
		}
		sendRelay(0x02, escape(text));
	}

	/** The PC asks the phone to call a number: A6 03. */
	public void sendPcDial(String number) {
		byte[] num = ascii(number);
		byte[] frame = new byte[num.length + 4];
		frame[0] = (byte) 0xa6;
		frame[1] = 0x03;
		frame[2] = (byte) frame.length;
		System.arraycopy(num, 0, frame, 3, num.length);
		frame[frame.length - 1] = 0x55;
		send(frame);
	}

	/** Keep-alive: A5 80, which the app answers A5 81. */
	public void sendKeepLink() {
		send(shortFrame(0x80));
	}

	// ---- what the app wrote ----

	/** Every frame the app has written, in order. */
	public synchronized List<byte[]> getFramesFromApp() {
		return new ArrayList<byte[]>(framesFromApp);
	}

	public synchronized void clearFramesFromApp() {
		framesFromApp.clear();
	}

	/**
	 * Waits until the app has written a frame A5 cmd (since the start or the last clear) and
	 * returns the latest such frame, or null after timeoutMs.
	 */
	public synchronized byte[] awaitFrame(int cmd, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			for (int i = framesFromApp.size() - 1; i >= 0; i--) {
				if ((framesFromApp.get(i)[1] & 0xFF) == cmd) {
					return framesFromApp.get(i);
				}
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return null;
			}
			wait(left);
		}
	}

	// ---- reading and answering ----

	private void readLoop() {
		byte[] buf = new byte[256];
		byte[] pending = new byte[0];
		while (true) {
			int n;
			try {
				n = fromApp.read(buf);
			} catch (IOException e) {
				// A java.io pipe reports "write end dead" when the app thread that wrote last has
				// ended; the link itself is still up, so wait for the next write.
				if (e.getMessage() != null && (e.getMessage().contains("dead")
						|| e.getMessage().contains("broken"))) {
					sleep(20);
					continue;
				}
				return;
			}
			if (n < 0) {
				return;
			}
			byte[] joined = new byte[pending.length + n];
			System.arraycopy(pending, 0, joined, 0, pending.length);
			System.arraycopy(buf, 0, joined, pending.length, n);
			int pos = 0;
			while (pos < joined.length) {
				if (joined[pos] != (byte) 0xa5) {
					pos++;
					continue;
				}
				if (joined.length - pos < 3) {
					break;
				}
				int len = joined[pos + 2] & 0xFF;
				if (len < 4) {
					pos++;
					continue;
				}
				if (joined.length - pos < len) {
					break;
				}
				if (joined[pos + len - 1] != 0x55) {
					pos++;
					continue;
				}
				byte[] frame = new byte[len];
				System.arraycopy(joined, pos, frame, 0, len);
				pos += len;
				onFrame(frame);
			}
			pending = new byte[joined.length - pos];
			System.arraycopy(joined, pos, pending, 0, pending.length);
		}
	}

	private void onFrame(byte[] f) {
		byte[] reply = null;
		synchronized (this) {
			framesFromApp.add(f);
			notifyAll();
			int end = f.length - 1; // index of the 55
			switch (f[1] & 0xFF) {
			case 0x40: { // bind the phone
				String mac = text(f, 3, end);
				if (boundMac == null || boundMac.equals(mac)) {
					boundMac = mac;
					reply = shortFrame(0x41);
				} else {
					reply = shortFrame(0x42);
				}
				break;
			}
			case 0xFF: { // dial
				String number = f.length > 4 ? text(f, 4, end) : "";
				if (number.length() == 0) {
					reply = shortFrame(0xFC);
				} else {
					dialled = number;
					dialledPrefixLength = (f[3] & 0xFF) - 0x30;
					calling = true;
					reply = shortFrame(0xFE);
				}
				break;
			}
			case 0x10: // hang up
				calling = false;
				reply = shortFrame(0x11);
				break;
			case 0x60: // set the area code
				if (end > 3) {
					areaCode = copy(f, 3, end);
					reply = shortFrame(0x61);
				} else {
					reply = shortFrame(0x62);
				}
				break;
			case 0x63: // read the area code
				reply = areaCode == null ? shortFrame(0x65) : dataFrame(0x64, areaCode);
				break;
			case 0x50: // set the prefix
				prefix = copy(f, 3, end);
				reply = shortFrame(0x51);
				break;
			case 0x53: // read the prefix
				reply = prefix == null ? shortFrame(0x55) : dataFrame(0x54, prefix);
				break;
			case 0x31: { // read the missed calls
				if (missedCalls.isEmpty()) {
					reply = shortFrame(0x33);
				} else {
					List<byte[]> frames = new ArrayList<byte[]>();
					for (String number : missedCalls) {
						frames.add(callFrame(0x32, number));
					}
					missedCalls.clear();
					reply = concat(frames);
				}
				break;
			}
			case 0x81: // keep-alive answered
				keepLinkAnswers++;
				break;
			default:
				break;
			}
		}
		if (reply != null) {
			send(reply);
		}
	}

	private void sendRelay(int cmd, String text) {
		byte[] data = ascii(text);
		int pos = 0;
		do {
			int n = Math.min(RELAY_CHUNK, data.length - pos);
			byte[] frame = new byte[n + 5];
			frame[0] = (byte) 0xa6;
			frame[1] = (byte) cmd;
			frame[2] = (byte) (pos + n >= data.length ? 0x02 : 0x01);
			frame[3] = (byte) (n + 4);
			System.arraycopy(data, pos, frame, 4, n);
			frame[frame.length - 1] = 0x55;
			send(frame);
			pos += n;
		} while (pos < data.length);
	}

	private void send(final byte[] bytes) {
		sender.execute(new Runnable() {
			public void run() {
				try {
					toApp.write(bytes);
					toApp.flush();
				} catch (IOException e) {
					// the app is not connected
				}
			}
		});
	}

	// ---- frame building ----

	private static byte[] shortFrame(int cmd) {
		return new byte[] { (byte) 0xa5, (byte) cmd, 0x04, 0x55 };
	}

	private static byte[] dataFrame(int cmd, byte[] data) {
		byte[] frame = new byte[data.length + 4];
		frame[0] = (byte) 0xa5;
		frame[1] = (byte) cmd;
		frame[2] = (byte) frame.length;
		System.arraycopy(data, 0, frame, 3, data.length);
		frame[frame.length - 1] = 0x55;
		return frame;
	}

	/** A5 30 / A5 32: the time as MMddHHmm, then the number. */
	private static byte[] callFrame(int cmd, String number) {
		String time = new SimpleDateFormat("MMddHHmm", Locale.US).format(new Date());
		return dataFrame(cmd, digits(time + number));
	}

	private static byte[] concat(List<byte[]> frames) {
		int total = 0;
		for (byte[] f : frames) {
			total += f.length;
		}
		byte[] all = new byte[total];
		int pos = 0;
		for (byte[] f : frames) {
			System.arraycopy(f, 0, all, pos, f.length);
			pos += f.length;
		}
		return all;
	}

	/** Digits as the box keeps them: ASCII, '*' = 0x0B, '#' = 0x0C. */
	private static byte[] digits(String s) {
		byte[] b = new byte[s.length()];
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			b[i] = (byte) (c == '*' ? 0x0b : c == '#' ? 0x0c : c);
		}
		return b;
	}

	private static String text(byte[] b, int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++) {
			sb.append(b[i] == 0x0b ? '*' : b[i] == 0x0c ? '#' : (char) (b[i] & 0xFF));
		}
		return sb.toString();
	}

	private static byte[] copy(byte[] b, int from, int to) {
		byte[] c = new byte[Math.max(0, to - from)];
		System.arraycopy(b, from, c, 0, c.length);
		return c;
	}

	private static byte[] ascii(String s) {
		byte[] b = new byte[s.length()];
		for (int i = 0; i < s.length(); i++) {
			b[i] = (byte) s.charAt(i);
		}
		return b;
	}

	/** Text as the PC relays it: every character as \\uXXXX. */
	private static String escape(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			sb.append(String.format("\\u%04x", (int) s.charAt(i)));
		}
		return sb.toString();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
